package com.caltefen.lovecollage.main.activity

import com.caltefen.fitpix.Launch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The launch routes of SplashActivity, from the launcher. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun aLaterStartGoesToTheHomeScreen() {
        Launch.home()
    }
}
