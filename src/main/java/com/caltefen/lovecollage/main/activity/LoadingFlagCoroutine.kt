package com.caltefen.lovecollage.main.activity

/**
 * The flag must be non-null. A null flag throws NullPointerException before loading changes.
 */
internal fun LoadingFlagCoroutine(egitImageActivity: EditImageActivity, flag: Boolean?) {
    egitImageActivity.showLoading(egitImageActivity, flag!!)
}
