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
import rating.RateDialogFragment
import android.preference.PreferenceManager
import android.view.View
import android.widget.RatingBar
import com.caltefen.fitpix.R
import com.caltefen.lovecollage.main.activity.FeedbackActivity
import org.junit.Assert.assertNotNull

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RatingTest {
    private fun rate(stars: Float): Pair<FragmentActivity, MutableList<String>> {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val heard = mutableListOf<String>()
        val dialog = RateDialogFragment()
        dialog.show(activity.supportFragmentManager, "RatingDialogFragment")
        ShadowLooper.idleMainLooper()
        dialog.setListener(object : RateDialogFragment.OnRateListener {
            override fun onRated() { heard.add("rated") }
            override fun onDismissed() { heard.add("dismissed") }
        })
        dialog.requireView().findViewById<RatingBar>(R.id.rating_bar)!!.rating = stars
        dialog.requireView().findViewById<View>(R.id.rateNow)!!.performClick()
        ShadowLooper.idleMainLooper()
        return activity to heard
    }

    @Test
    fun fourOrMoreStarsAskToRateInTheStoreAndFewerOpenFeedback() {
        val (liked, heardLiked) = rate(4f)
        assertEquals(listOf("rated"), heardLiked)
        assertNotNull(liked.supportFragmentManager.findFragmentByTag("ConfirmDialogFragment"))
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(liked).getInt("rate_count", 0))

        val (disliked, heardDisliked) = rate(3f)
        assertEquals(listOf("dismissed"), heardDisliked)
        assertEquals(FeedbackActivity::class.java.name, shadowOf(disliked).nextStartedActivity.component!!.className)
    }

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
