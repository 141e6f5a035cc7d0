package com.caltefen.lovecollage.home

import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import com.caltefen.fitpix.Launch
import com.caltefen.fitpix.R
import com.caltefen.lovecollage.main.activity.FeedbackActivity
import devserver.DevServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import rating.RateDialogFragment

/** Feedback, reached as the user does: home, settings, rate us, fewer than four stars. */
@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    @After
    fun tearDown() = DevServer.stop()

    @Test
    fun sendsTheTypedTextToTheServerThenThanksAndCloses() {
        val settings = settings()
        settings.click(R.id.rate_us)
        val prompt = settings.supportFragmentManager.findFragmentByTag("RatingDialogFragment") as RateDialogFragment
        prompt.requireView().findViewById<RatingBar>(R.id.rating_bar).rating = 2f
        prompt.requireView().findViewById<View>(R.id.rateNow).performClick()
        val feedback = Launch.start(started()!!, FeedbackActivity::class.java)

        feedback.findViewById<EditText>(R.id.editText).setText("a b&c")
        feedback.findViewById<View>(R.id.button2).performClick()
        val deadline = System.currentTimeMillis() + 10_000
        while (!feedback.isFinishing && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }

        val sent = DevServer.start(null).requests().last { it.url.contains("feed-b.php") }
        assertEquals("https://feedback.example/feed-b.php?feedback=a+b%26c", sent.url)
        assertEquals(feedback.getString(R.string.feedback__toast_wo_confirm), ShadowToast.getTextOfLatestToast())
        assertTrue(feedback.isFinishing)
    }
}
