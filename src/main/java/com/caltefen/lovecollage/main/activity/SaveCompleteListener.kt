/*
 * Ad-close callback that opens the editor's save dialog for filePath.
 */
package com.caltefen.lovecollage.main.activity

import app.ads2.AdManager

class SaveCompleteListener(
    private val activity: EditImageActivity,
    private val filePath: String
) :
    AdManager.AdCloseCallback {
    override fun onClosed() {
        EditImageActivity.showSaveDialogFor(activity, filePath)
    }
}
