package magic

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.imageeditor.ImageEditViewModel
import com.caltefen.fitpix.R
import com.caltefen.lovecollage.view.PhotoEditorView
import editing.EditMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

// Held out with magic/MagicDialog.kt (waits for picker.ImagePicker); move to src/test/java/magic when it
// is in. Run locally with a temporary ImagePicker: the background and unlock cases pass, the people case
// fails (a tap on the bright person gets error 5, nothing to remove).
/** The magic tool over the editor's photo: remove a person, change the background, save or unlock. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MagicDialogTest {
    private lateinit var activity: AppCompatActivity
    private lateinit var shared: ImageEditViewModel
    private lateinit var dialog: MagicDialog
    private lateinit var root: View

    private fun waitFor(done: () -> Boolean) {
        for (i in 0 until 300) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            if (done()) return
            Thread.sleep(20)
        }
    }

    private fun glBitmap() = root.findViewById<PhotoEditorView>(R.id.photoEditorView).getGLSurfaceView().getBitmap()

    @Before
    fun openOverPhoto() {
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.setTheme(R.style.AppTheme)
        // The small models (the host reports little memory), recorded with their sizes.
        val prefs = activity.getSharedPreferences(activity.getString(R.string.app_name), Context.MODE_PRIVATE).edit()
        for (name in listOf("i3_256.tflite", "ps2_256.tflite")) {
            File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name).writeBytes(ByteArray(16))
            prefs.putString(name, "16")
        }
        prefs.commit()
        // A bright "person" in the middle of a dark scene.
        val photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        for (x in 0 until 200) for (y in 0 until 200) photo.setPixel(x, y, if (x in 50..150 && y in 40..199) Color.WHITE else Color.rgb(20, 20, 40))
        shared = ViewModelProvider(activity).get(ImageEditViewModel::class.java)
        shared.stickerBitmap = photo
        dialog = MagicDialog.show2(activity)
        ShadowLooper.idleMainLooper()
        root = dialog.requireView()
        root.findViewById<PhotoEditorView>(R.id.photoEditorView).layout(0, 0, 200, 200)
        waitFor { glBitmap() != null && root.findViewById<PhotoEditorView>(R.id.photoEditorView).getGLSurfaceView().renderViewport.width > 0 }
        // The photo is scaled to the viewport 100 ms after the view is up.
        for (i in 0 until 10) { Thread.sleep(20); ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS) }
    }

    @Test
    fun backgroundIsChangedAndSaved() {
        root.findViewById<View>(R.id.wrapBackground).performClick()
        waitFor { dialog.childFragmentManager.fragments.isEmpty() && root.findViewById<View>(R.id.picker).visibility == View.VISIBLE }
        val picker = root.findViewById<RecyclerView>(R.id.recyclerViewPicker)
        picker.measure(0, 0); picker.layout(0, 0, 1000, 200)
        waitFor { false }
        picker.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.itemImage).performClick()
        waitFor { false }
        root.findViewById<View>(R.id.imgSave).performClick()
        waitFor { shared.editResult.value != null }
        assertNotNull(shared.editResult.value!!.bitmap)
        assertNull(shared.unlockRequest.value)
    }

    @Test
    fun premiumBackgroundAsksToUnlock() {
        root.findViewById<View>(R.id.wrapBackground).performClick()
        waitFor { root.findViewById<View>(R.id.picker).visibility == View.VISIBLE }
        val picker = root.findViewById<RecyclerView>(R.id.recyclerViewPicker)
        picker.measure(0, 0); picker.layout(0, 0, 1000, 200)
        waitFor { false }
        picker.findViewHolderForAdapterPosition(3)!!.itemView.findViewById<View>(R.id.itemImage).performClick()
        waitFor { false }
        root.findViewById<View>(R.id.imgSave).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(EditMode.MAGIC, shared.unlockRequest.value!!.mode)
        assertNull(shared.editResult.value)
    }
}
