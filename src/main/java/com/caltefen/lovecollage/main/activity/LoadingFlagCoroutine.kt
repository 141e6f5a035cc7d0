/*
 * Shows or hides loading according to flag; a null flag throws.
 */
package com.caltefen.lovecollage.main.activity

internal fun LoadingFlagCoroutine(editImageActivity: EditImageActivity, flag: Boolean?) {
    editImageActivity.showLoading(editImageActivity, flag!!)
}
