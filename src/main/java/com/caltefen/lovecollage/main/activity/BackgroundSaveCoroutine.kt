/*
 * Hides the editor's loading indicator once background bitmap work ends.
 */
package com.caltefen.lovecollage.main.activity

internal fun BackgroundSaveCoroutine(editImageActivity: EditImageActivity) {
    editImageActivity.setLoadingVisible(false)
}
