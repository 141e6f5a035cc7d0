package com.caltefen.lovecollage.home

import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import rating.RateConfirmDialogFragment

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RatingTest {
    @Test
    fun confirmOpensTheStorePageOfThisApp() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val confirm = RateConfirmDialogFragment()
        confirm.show(activity.supportFragmentManager, "ConfirmDialogFragment")
        ShadowLooper.idleMainLooper()

        (confirm.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("market://details?id=com.caltefen.fitpix", started.dataString)
    }
}
