/*
 * Ends loading and opens the mosaic dialog with the splash and mosaic previews and the purchase
 * state.
 */
package com.caltefen.lovecollage.main.activity

import android.graphics.Bitmap
import com.caltefen.lovecollage.editor.featuresfoto.mosaic.MosaicDialogFragment

internal fun MosaicDialogCoroutine(instance: EditImageActivity, previewBitmaps: List<Bitmap>) {
    instance.setLoadingVisible(false)
    if (previewBitmaps.isNotEmpty()) {
        // Index 1 is the mosaic preview and index 0 the splash one, so the list must hold at least
        // two entries; a one-element list passes the emptiness check and then throws here.
        val previewMosaic = previewBitmaps[1]
        val previewSplash = previewBitmaps[0]
        MosaicDialogFragment.newInstance(
            instance,
            previewSplash,
            previewMosaic,
            instance,
            EditImageActivity.isPurchased(instance)
        )
    }
}
