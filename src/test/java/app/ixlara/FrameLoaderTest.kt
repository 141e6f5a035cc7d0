package app.ixlara

import android.app.Application
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.Message
import devserver.DevServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files

/** A frame mask that is not on the device is downloaded from the frame server, with progress, then decoded. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FrameLoaderTest {
    @After
    fun tearDown() {
        DevServer.stop()
    }

    @Test
    fun downloadsMissingFrameWithProgress() {
        val folder = Files.createTempDirectory("frames")
        Files.createDirectories(folder.resolve("a-frames"))
        val png = ByteArrayOutputStream()
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png)
        Files.write(folder.resolve("a-frames/frame3_mask_pic.jpg"), png.toByteArray())
        val server = DevServer.start(folder)

        val steps = mutableListOf<Pair<String?, Int>>()
        val handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                assertEquals(44556, msg.what)
                steps.add(Pair(msg.data.getString("step"), msg.data.getInt("percent")))
            }
        }
        val context = RuntimeEnvironment.getApplication()
        val frame = FrameLoader(context, handler, 1).loadFrame("frame3_mask_pic.jpg")
        ShadowLooper.idleMainLooper()

        assertNotNull(frame)
        assertEquals(8, frame!!.width)
        assertEquals("GET https://downloads.example/a-frames/frame3_mask_pic.jpg", server.requests()[0].toString())
        assertTrue(File(context.getExternalFilesDir(null), "frames/frame3_mask_pic.jpg").exists())
        assertEquals(Pair("Downloading frame", 100), steps[steps.size - 2])
        assertEquals(Pair("Frame ready", -1), steps.last())
    }
}
