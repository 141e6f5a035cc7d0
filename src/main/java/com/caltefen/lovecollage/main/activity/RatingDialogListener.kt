/*
 * Closes the rating dialog it was created with, whether the user rated or dismissed it.
 */
package com.caltefen.lovecollage.main.activity

import rating.RateDialogFragment

class RatingDialogListener(private val dialog: RateDialogFragment) :
    RateDialogFragment.OnRateListener {
    override fun onRated() {
        dialog.dismiss()
    }

    override fun onDismissed() {
        dialog.dismiss()
    }
}
