package com.caltefen.lovecollage.home

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.RatingBar
import androidx.appcompat.app.AlertDialog
import com.caltefen.fitpix.R
import com.caltefen.lovecollage.main.activity.FeedbackActivity
import com.caltefen.lovecollage.main.activity.SettingsActivity
import devserver.DevServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rating.RateConfirmDialogFragment
import rating.RateDialogFragment

/** The rating prompt, opened from settings (home, settings, rate us). */
@RunWith(RobolectricTestRunner::class)
class RatingTest {
    @After
    fun tearDown() = DevServer.stop()

    private fun SettingsActivity.prompt(): RateDialogFragment {
        click(R.id.rate_us)
        return supportFragmentManager.findFragmentByTag("RatingDialogFragment") as RateDialogFragment
    }

    /** Chooses [stars] and taps rate now; gives the activity that this started. */
    private fun SettingsActivity.rate(stars: Float): Intent? {
        val prompt = prompt()
        prompt.requireView().findViewById<RatingBar>(R.id.rating_bar).rating = stars
        prompt.requireView().findViewById<View>(R.id.rateNow).performClick()
        return started()
    }

    @Test
    fun fourOrFiveStarsAskToConfirmThenOpenTheStorePage() {
        val settings = settings()
        assertNull(settings.rate(4f))
        assertNull(settings.supportFragmentManager.findFragmentByTag("RatingDialogFragment"))
        val confirm = settings.supportFragmentManager.findFragmentByTag("ConfirmDialogFragment") as RateConfirmDialogFragment

        (confirm.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val store = started()!!
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=com.caltefen.fitpix", store.dataString)
    }

    @Test
    fun withoutAStoreTheConfirmOpensNothing() {
        val settings = settings()
        settings.rate(5f)
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val confirm = settings.supportFragmentManager.findFragmentByTag("ConfirmDialogFragment") as RateConfirmDialogFragment
        (confirm.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertNull(started())
    }

    @Test
    fun fewerStarsOpenFeedbackAndLaterDismisses() {
        val settings = settings()
        assertEquals(FeedbackActivity::class.java.name, settings.rate(3f)!!.component!!.className)
        assertNull(settings.supportFragmentManager.findFragmentByTag("ConfirmDialogFragment"))

        settings.prompt().requireView().findViewById<View>(R.id.maybeLater).performClick()
        started()
        assertNull(settings.supportFragmentManager.findFragmentByTag("RatingDialogFragment"))
    }
}
