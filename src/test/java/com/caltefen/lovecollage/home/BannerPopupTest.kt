package com.caltefen.lovecollage.home

import android.app.Application
import android.os.Bundle
import android.widget.Button
import androidx.fragment.app.FragmentActivity
import app.resources2.BannerPopupFragment
import app.resources2.ResourceManager
import devserver.DevServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BannerPopupTest {
    @After
    fun tearDown() = DevServer.stop()

    @Test
    fun downloadButtonFetchesThePushedFramesAndEndsWithOk() {
        val root = Files.createTempDirectory("content")
        Files.createDirectories(root.resolve("frames"))
        for (name in listOf("7.jpg", "7_mask.jpg", "7_m.png")) Files.write(root.resolve("frames/$name"), ByteArray(5))
        DevServer.start(root)
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        ResourceManager.initialize(activity)
        // the extras a resource push puts on its notification's intent
        val args = Bundle().apply {
            putString("frames", "[[\"7\"]]"); putInt("size", 15); putString("domain", "content.example")
            putString("pushTitle", "New frames")
        }

        BannerPopupFragment.newInstance(args, true).show(activity.supportFragmentManager, "banner")
        ShadowLooper.idleMainLooper()
        val popup = activity.supportFragmentManager.findFragmentByTag("banner") as BannerPopupFragment
        val action = popup.requireView().findViewById<Button>(com.caltefen.fitpix.R.id.bannerBtn)
        action.performClick()
        val deadline = System.currentTimeMillis() + 10_000
        while (action.tag != 3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }

        assertEquals(3, action.tag)
        assertTrue(File(activity.getExternalFilesDir(null), "frames/7_mask.jpg").exists())
        action.performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(popup.isRemoving || !popup.isAdded)
    }
}
