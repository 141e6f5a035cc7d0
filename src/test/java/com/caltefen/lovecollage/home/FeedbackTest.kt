package com.caltefen.lovecollage.home

import android.widget.EditText
import com.caltefen.fitpix.R
import com.caltefen.lovecollage.main.activity.FeedbackActivity
import devserver.DevServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    @Before
    fun setUp() = startManifestProviders()

    @After
    fun tearDown() = DevServer.stop()

    @Test
    fun sendsTheTypedTextThenThanksAndCloses() {
        val server = DevServer.start(Files.createTempDirectory("feedback"))
        val activity = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.editText)!!.setText("a b&c")

        activity.findViewById<android.view.View>(R.id.button2)!!.performClick()
        val deadline = System.currentTimeMillis() + 10_000
        while (!activity.isFinishing && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }

        assertEquals("https://feedback.example/feed-b.php?feedback=a+b%26c", server.requests().single().url)
        assertEquals(activity.getString(R.string.feedback__toast_wo_confirm), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }
}
