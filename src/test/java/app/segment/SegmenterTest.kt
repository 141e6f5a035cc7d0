package app.segment

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import app.image.BitmapParams
import app.image.FacePart
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * The segmentation models run through the TFLite stand-in, which marks the pixels brighter than the
 * median: on a photo with a white left half, the masks cover the left half.
 */
@RunWith(RobolectricTestRunner::class)
class SegmenterTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var photo: Bitmap

    @Before
    fun setUp() {
        for (name in listOf("ps2.tflite", "ps2_256.tflite", "f2_256.tflite")) {
            File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name).writeBytes(ByteArray(16))
        }
        photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
        for (x in 0 until 64) for (y in 0 until 64) {
            photo.setPixel(x, y, if (x < 32) Color.WHITE else Color.DKGRAY)
        }
    }

    @Test
    fun maskGeneratorMarksPerson() {
        val generator = TfliteMaskGenerator(context)
        val mask = generator.process(photo, 513, FacePart.BOKEH, DoubleArray(3), BitmapParams(0, 0, 513, 513), null)!!

        assertEquals(64, mask.width)
        assertEquals(255, Color.alpha(mask.getPixel(10, 10)))
        assertEquals(0, Color.alpha(mask.getPixel(50, 10)))
        val bytes = generator.getMask(FacePart.BOKEH)
        assertEquals(0xFF.toByte(), bytes[100 * 512 + 100])
        assertEquals(0.toByte(), bytes[100 * 512 + 400])
    }

    @Test
    fun faceModelGivesSkinMask() {
        val recolor = FaceMakeupRecolor(context)
        val result = recolor.process(photo, 512, FacePart.FACE_SKIN, DoubleArray(3), BitmapParams(0, 0, 64, 64), null)

        assertEquals(photo, result)
        val bytes = recolor.getMask(FacePart.FACE_SKIN)
        assertEquals(0xFF.toByte(), bytes[300 * 512 + 100])
        assertEquals(0.toByte(), bytes[300 * 512 + 400])
    }
}
