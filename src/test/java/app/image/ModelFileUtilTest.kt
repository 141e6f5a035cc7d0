package app.image

import android.os.Environment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** A downloaded model counts only with the size it was announced with; a wrong one is deleted. */
@RunWith(RobolectricTestRunner::class)
class ModelFileUtilTest {

    @Test
    fun checksModelBySizeAndMapsIt() {
        val context = RuntimeEnvironment.getApplication()
        val file = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "ps2.tflite")
        file.writeBytes(ByteArray(10) { it.toByte() })

        assertTrue(ModelFileUtil.isDownloadValid(context, "ps2.tflite", "10"))
        assertEquals(10, ModelFileUtil.loadMappedFile(context, "ps2.tflite").capacity())

        assertFalse(ModelFileUtil.isDownloadValid(context, "ps2.tflite", "11"))
        assertFalse(file.exists())
        assertFalse(ModelFileUtil.isDownloadValid(context, "i3_512.tflite", "0"))
    }
}
