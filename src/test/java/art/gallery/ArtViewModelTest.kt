package art.gallery

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import app.segment.TfliteModelRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** The art styles are listed with their models; a style runs through its model and is blended with the photo by its weight. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ArtViewModelTest {

    private fun <T> await(read: () -> T?): T? {
        for (i in 0 until 200) {
            ShadowLooper.idleMainLooper()
            read()?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    @Test
    fun listsStylesAndBlendsStyledPhoto() {
        val context = RuntimeEnvironment.getApplication()
        val viewModel = ArtViewModel()
        viewModel.initData(context)
        val styles = await { viewModel.artList.value }!!
        assertEquals(15, styles.size)
        assertEquals("delaunay_exp1_default_512_512.tflite", styles[0].modelName)

        File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "fire_exp1_default_512_512.tflite").writeBytes(ByteArray(16))
        val photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
        photo.eraseColor(Color.WHITE)
        viewModel.applyFilter(TfliteModelRunner(context), photo, "fire_exp1_default_512_512.tflite")
        val blended = await { viewModel.blendedBitmap.value }

        assertNotNull(blended)
        // The stand-in model gives back its 0..1 input, nearly black as colours; with weight 0.8
        // the photo keeps about a fifth of its brightness.
        val red = Color.red(blended!!.getPixel(32, 32))
        assertTrue("red $red", red in 30..80)
    }
}
