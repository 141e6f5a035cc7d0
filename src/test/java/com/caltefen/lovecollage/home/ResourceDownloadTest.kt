package com.caltefen.lovecollage.home

import android.app.Application
import androidx.fragment.app.FragmentActivity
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
class ResourceDownloadTest {
    @After
    fun tearDown() = DevServer.stop()

    @Test
    fun downloadedFramesAreRecordedAndListedFromResourcesDb() {
        val root = Files.createTempDirectory("content")
        Files.createDirectories(root.resolve("frames"))
        for (name in listOf("101.jpg", "101_mask.jpg", "101_m.png")) Files.write(root.resolve("frames/$name"), ByteArray(5))
        DevServer.start(root)
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        var done = false
        val progress = mutableListOf<Int>()

        ResourceManager.initialize(activity)
        ResourceManager.getInstance().setCompletionListener { done = true }
        ResourceManager.getInstance().startIxlaRa("[[\"101\"]]", 15, "content.example") { _, p -> progress.add(p) }
        val deadline = System.currentTimeMillis() + 10_000
        while (!done && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }

        assertTrue(done)
        assertEquals(100, progress.last())
        assertTrue(File(activity.getExternalFilesDir(null), "frames/101_mask.jpg").exists())
        val frames = app.resources3.ResourceManager.getInstance().loadFrames()
        assertEquals(1, frames.count)
    }
}
