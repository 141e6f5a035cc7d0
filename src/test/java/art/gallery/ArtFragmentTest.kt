package art.gallery

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.imageeditor.ImageEditViewModel
import com.caltefen.fitpix.R
import editing.EditMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** The art dialog styles the photo and hands it to the editor; a premium style asks to unlock; close leaves the photo. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ArtFragmentTest {

    private fun <T> await(read: () -> T?): T? {
        for (i in 0 until 300) {
            shadowOf(Looper.getMainLooper()).idle()
            read()?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    private fun clickStyle(dialog: ArtFragment, position: Int) {
        // The style tiles ignore a second tap within 2.5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val list = dialog.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        await { list.adapter?.itemCount?.takeIf { it > 0 } }
        list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 2000, 100)
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.art).performClick()
    }

    @Test
    fun appliesStyleAsksToUnlockPremiumAndClosesWithoutResult() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val shared = ViewModelProvider(activity).get(ImageEditViewModel::class.java)
        shared.stickerBitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val model = "kandinsky_exp1_default_512_512.tflite"
        File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), model).writeBytes(ByteArray(16))
        activity.getSharedPreferences(activity.getString(R.string.app_name), Context.MODE_PRIVATE).edit().putString(model, "16").commit()

        val art = ArtFragment()
        art.show(activity.supportFragmentManager, "ArtDialog")
        clickStyle(art, 1)
        await { art.requireView().findViewById<View>(R.id.imgSave).takeIf { it.visibility == View.VISIBLE } }
        art.requireView().findViewById<View>(R.id.imgSave).performClick()
        val styled = await { shared.stickerBitmapData.value }
        assertNotNull(styled)
        assertEquals(64, styled!!.width)
        assertFalse(art.isAdded)

        val premium = ArtFragment()
        premium.show(activity.supportFragmentManager, "ArtDialog")
        // Every fifth style after the first is premium; its model is not downloaded yet.
        clickStyle(premium, 5)
        assertEquals("art/fire_exp1_default_512_512.tflite", shared.bannerIdData.value)
        premium.requireView().findViewById<View>(R.id.imgSave).performClick()
        val request = shared.unlockRequest.value!!
        assertEquals("Art", request.name)
        assertEquals(EditMode.ART, request.mode)

        shared.stickerBitmapData.value = null
        premium.requireView().findViewById<View>(R.id.imgClose).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(premium.isAdded)
        assertEquals(null, shared.stickerBitmapData.value)
    }
}
