package com.caltefen.lovecollage.home

import android.app.Application
import android.content.Context
import com.caltefen.lovecollage.fcm.FcmHelper
import devserver.DevServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FcmHelperTest {
    @After
    fun tearDown() = DevServer.stop()

    @Test
    fun registersTheTokenWithTheServerAndKeepsIt() {
        val server = DevServer.start(Files.createTempDirectory("fcm"))
        val context: Context = RuntimeEnvironment.getApplication()

        FcmHelper.registerToken(context, "token-1", null)
        val saved = context.getSharedPreferences("gcmsp", Context.MODE_PRIVATE)
        val deadline = System.currentTimeMillis() + 10_000
        while (saved.getString("gcmtoken", "") != "token-1" && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }

        assertEquals("https://app.example/reg_gcm?regId=token-1&ver=1&bundle=com.caltefen.fitpix",
            server.requests().single().url)
        assertEquals("token-1", saved.getString("gcmtoken", ""))
    }
}
