/*
 * A no-argument callback that logs the "closed_our_app_dialog" event and then hides the activity's
 * controls.
 */
package com.caltefen.lovecollage.main.activity

internal class ClosedAppDialogAction(private val instance: EditImageActivity) : () -> Unit {
    override fun invoke() {
        closeApp()
    }

    fun closeApp() {
        instance.logEvent("closed_our_app_dialog")
        EditImageActivity.hideControlsFor(instance)
    }
}
