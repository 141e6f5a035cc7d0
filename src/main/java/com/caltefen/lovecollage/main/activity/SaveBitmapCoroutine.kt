package com.caltefen.lovecollage.main.activity

import android.widget.Toast

internal fun SaveBitmapCoroutine(egitImageActivity: EditImageActivity) {
    egitImageActivity.showLoading(egitImageActivity, false)
    // State 2 is set before the output check, so it is set even when saving failed.
    EditImageActivity.setSaveState(egitImageActivity, 2)
    // A null output name means the save failed. The toast and error event fire, yet the save count
    // and "editor_save" still run below.
    if (EditImageActivity.getOutputName(egitImageActivity) == null) {
        Toast.makeText(
            egitImageActivity,
            "Oop! Something went wrong",
            Toast.LENGTH_LONG
        ).show()
        egitImageActivity.logEvent("editor_save_error", null)
    }
    egitImageActivity.incrementSaveCount(EditImageActivity.getPreferences(egitImageActivity))
    egitImageActivity.logEvent("editor_save", null)
    if (EditImageActivity.isPurchased(egitImageActivity)) {
        // Purchased users get the save dialog even when the name is null.
        EditImageActivity.showSaveDialogFor(egitImageActivity, EditImageActivity.getOutputName(egitImageActivity))
    } else {
        // Nothing to share when saving failed
        EditImageActivity.getOutputName(egitImageActivity)?.let {
            EditImageActivity.shareSavedImage(
                egitImageActivity,
                it
            )
        }
    }
}
