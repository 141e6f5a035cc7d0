/*
 * Finishes a save on the activity. It ends loading, records save state 2, counts the save and logs
 * it, then shows the save dialog or shares the saved image.
 */
package com.caltefen.lovecollage.main.activity

import android.widget.Toast

internal fun SaveBitmapCoroutine(editImageActivity: EditImageActivity) {
    editImageActivity.showLoading(editImageActivity, false)
    EditImageActivity.setSaveState(editImageActivity, 2)
    // A null output name marks a failed save: a toast and an error event follow, but the save
    // count and "editor_save" event still run afterwards.
    if (EditImageActivity.getOutputName(editImageActivity) == null) {
        Toast.makeText(
            editImageActivity,
            "Oop! Something went wrong",
            Toast.LENGTH_LONG
        ).show()
        editImageActivity.logEvent("editor_save_error", null)
    }
    editImageActivity.incrementSaveCount(EditImageActivity.getPreferences(editImageActivity))
    editImageActivity.logEvent("editor_save", null)
    // Purchased users get the save dialog even when the name is null. Others share the image only
    // when a name exists.
    if (EditImageActivity.isPurchased(editImageActivity)) {
        EditImageActivity.showSaveDialogFor(editImageActivity, EditImageActivity.getOutputName(editImageActivity))
    } else {
        // Nothing to share when saving failed
        EditImageActivity.getOutputName(editImageActivity)?.let {
            EditImageActivity.shareSavedImage(
                editImageActivity,
                it
            )
        }
    }
}
