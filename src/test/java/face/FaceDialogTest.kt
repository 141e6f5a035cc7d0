package face

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import app.imageeditor.ImageEditViewModel
import com.caltefen.fitpix.R
import com.caltefen.lovecollage.view.PhotoEditorView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** The face tool over the editor's photo: hair colour and smoothing change it, save hands it back. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FaceDialogTest {

    private fun waitFor(done: () -> Boolean) {
        for (i in 0 until 300) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            Thread.sleep(20)
        }
    }

    @Test
    fun hairColourSmoothingAndSave() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.setTheme(R.style.AppTheme)
        val downloads = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        File(downloads, "f2_256.tflite").writeBytes(ByteArray(16))
        File(downloads, "bh_512.tflite").writeBytes(ByteArray(16))
        val photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        for (x in 0 until 200) for (y in 0 until 200) photo.setPixel(x, y, if (x < 100) Color.WHITE else Color.DKGRAY)
        val shared = ViewModelProvider(activity).get(ImageEditViewModel::class.java)
        shared.stickerBitmap = photo

        val dialog = FaceDialog.show(activity)
        ShadowLooper.idleMainLooper()
        val root = dialog.requireView()
        root.findViewById<PhotoEditorView>(R.id.photoEditorView).layout(0, 0, 200, 200)
        waitFor { dialog.cachedBitmap != null && dialog.viewModel!!.processing.value == false }
        val before = dialog.cachedBitmap!!.getPixel(60, 160)

        root.findViewById<View>(R.id.btnHair).performClick()
        waitFor { dialog.storedBitmap !== photo }
        val coloured = dialog.storedBitmap!!
        assertNotEquals(before, coloured.getPixel(60, 160))

        root.findViewById<View>(R.id.btnSmooth).performClick()
        waitFor { dialog.storedBitmap !== coloured }
        assertNotEquals(coloured, dialog.storedBitmap)

        root.findViewById<View>(R.id.imgSave).performClick()
        waitFor { shared.editResult.value != null }
        val saved = shared.editResult.value!!.bitmap
        assertNotNull(saved)
        assertEquals(dialog.storedBitmap!!.getPixel(60, 160), saved!!.getPixel(60, 160))
    }
}
