/*
 * Ends loading and opens the splash dialog, taking index 0 as the original preview and index 1 as
 * the splash one. The list therefore needs at least two bitmaps. Black-and-white mode decides
 * which slot gets the splash preview and which flag is passed.
 */
package com.caltefen.lovecollage.main.activity

import android.graphics.Bitmap
import com.caltefen.lovecollage.editor.featuresfoto.splash.SplashDialogFragment

internal fun SplashDialogCoroutine(instance: EditImageActivity, previewBitmaps: List<Bitmap>) {
    instance.setLoadingVisible(false)
    if (EditImageActivity.isBlackAndWhiteMode(instance)) {
        val previewOriginal = previewBitmaps[0]
        val previewSplash = previewBitmaps[1]
        // In black-and-white mode the splash preview fills the fourth argument, the third is null
        // and the flag is true; the else branch swaps the slots and passes false.
        SplashDialogFragment.newInstance(
            instance,
            previewOriginal,
            null,
            previewSplash,
            instance,
            true,
            EditImageActivity.isPurchased(instance)
        )
    } else {
        val previewOriginal = previewBitmaps[0]
        val previewSplash = previewBitmaps[1]
        SplashDialogFragment.newInstance(
            instance,
            previewOriginal,
            previewSplash,
            null,
            instance,
            false,
            EditImageActivity.isPurchased(instance)
        )
    }
}
