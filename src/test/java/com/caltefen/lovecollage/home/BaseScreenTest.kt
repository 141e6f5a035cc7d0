package com.caltefen.lovecollage.home

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** What every screen gets from its base MainActivity2. */
@RunWith(RobolectricTestRunner::class)
class BaseScreenTest {
    @Before
    fun setUp() = startManifestProviders()

    @Test
    fun rewardedAdStartsAfterTheCountdown() {
        var started = 0
        val screen = Robolectric.buildActivity(CountingScreen::class.java).setup().get()
        screen.onAdStart = { started++ }

        screen.showRewardedAd("Unlock", com.caltefen.fitpix.R.drawable.watermark)
        ShadowLooper.idleMainLooper()
        assertTrue(screen.supportFragmentManager.findFragmentByTag("AdDialogFragment") != null)
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS)

        assertEquals(1, started)
        assertNull(screen.supportFragmentManager.findFragmentByTag("AdDialogFragment"))
    }

    class CountingScreen : floatingwidget.MainActivity2() {
        var onAdStart: () -> Unit = {}
        override fun onRewardedAdStart() = onAdStart()
    }
}
