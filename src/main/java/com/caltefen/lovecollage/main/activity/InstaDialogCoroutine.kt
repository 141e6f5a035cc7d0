/*
 * Ends loading, then opens the Insta dialog only when a bitmap was produced; a null bitmap just
 * hides loading.
 */
package com.caltefen.lovecollage.main.activity

import android.graphics.Bitmap
import com.caltefen.fitpix.R.id as Ids
import com.caltefen.lovecollage.view.PhotoEditorView
import instagram.InstaDialogFragment

internal fun InstaDialogCoroutine(instance: EditImageActivity, instaBitmap: Bitmap?) {
    instance.setLoadingVisible(false)
    if (instaBitmap != null) {
        // The non-null assertion throws if the layout lacks photoEditorView; its current bitmap
        // becomes the dialog background.
        val bgBitmap = instance.findViewById<PhotoEditorView>(Ids.photoEditorView)!!.currentBitmap
        InstaDialogFragment.newInstance(
            instance,
            instance,
            bgBitmap,
            instaBitmap,
            EditImageActivity.isPurchased(instance)
        )
    }
}
