package com.caltefen.lovecollage.main.activity.modeltools

import android.graphics.Bitmap
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.caltefen.billinglib.ui.PaywallActivity
import com.caltefen.fitpix.R
import com.caltefen.lovecollage.main.activity.EditImageActivity
import com.caltefen.lovecollage.main.activity.modeltools.Editor.await
import com.caltefen.lovecollage.main.activity.modeltools.Editor.shown
import com.caltefen.lovecollage.main.activity.modeltools.Editor.tool
import com.caltefen.lovecollage.view.PhotoEditorView
import androidx.lifecycle.ViewModelProvider
import magic.MagicDialog
import magic.MagicViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** Magic from the tool strip: remove a person with a tap, an object with the brush, change the background; a premium background asks to unlock. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MagicToolTest {
    private fun open(): Pair<EditImageActivity, MagicDialog> {
        for (name in listOf("i3_256.tflite", "ps2_256.tflite", "i3_512.tflite", "ps2.tflite")) Editor.serveModel(name)
        // A bright person standing in a dark scene.
        val photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
        for (x in 0 until 300) for (y in 0 until 200) photo.setPixel(x, y, if (x in 110..190 && y >= 40) Color.WHITE else Color.rgb(20, 20, 40))
        val editor = Editor.open(photo)
        val magic = editor.tool("Magic", MagicDialog::class.java)
        val surface = magic.requireView().findViewById<PhotoEditorView>(R.id.photoEditorView).glSurfaceView
        await { surface.renderViewport.width.takeIf { it > 0 } }
        Editor.pass(500)
        return editor to magic
    }

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    /** Taps Done on the hint that a tool shows on first use. */
    private fun dismissHint() {
        await { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View>(R.id.btnDone) }!!.performClick()
    }

    private fun save(editor: EditImageActivity, root: View) {
        val before = editor.shown()
        await { root.findViewById<View>(R.id.imgSave).takeIf { it.visibility == View.VISIBLE } }!!.performClick()
        assertNotNull(await { editor.shown()?.takeIf { it !== before } })
    }

    @Test
    fun removesPersonAndObjectAndSaves() {
        val (editor, magic) = open()
        val root = magic.requireView()
        val view = root.findViewById<PhotoEditorView>(R.id.photoEditorView)
        val surface = view.glSurfaceView

        root.findViewById<View>(R.id.wrapRemove).performClick()
        // The models are downloaded, the people marked; then the user taps the person.
        assertNotNull(await { ViewModelProvider(magic).get(MagicViewModel::class.java).previewBitmap.value })
        Editor.pass(200)
        val x = surface.renderViewport.width * 0.5f
        val y = surface.renderViewport.height * 0.7f
        touch(surface, MotionEvent.ACTION_DOWN, x, y)
        touch(surface, MotionEvent.ACTION_UP, x, y)
        save(editor, root)
        assertTrue(magic.isAdded)

        root.findViewById<View>(R.id.wrapRemoveObject).performClick()
        dismissHint()
        val brush = view.brushDrawingView
        touch(brush, MotionEvent.ACTION_DOWN, 20f, 20f)
        touch(brush, MotionEvent.ACTION_MOVE, 60f, 40f)
        touch(brush, MotionEvent.ACTION_UP, 80f, 40f)
        val model = ViewModelProvider(magic).get(MagicViewModel::class.java)
        val source = surface.bitmap
        val removedPerson = model.previewBitmap.value
        root.findViewById<View>(R.id.resetWaist).performClick()
        // The painted strokes make the mask: the object is filled in, not the photo handed back.
        assertNotSame(source, await { model.previewBitmap.value?.takeIf { it !== removedPerson } })
        await { root.findViewById<View>(R.id.imgSave).takeIf { it.visibility == View.VISIBLE } }
        val compare = root.findViewById<View>(R.id.compare)
        touch(compare, MotionEvent.ACTION_DOWN, 5f, 5f)
        assertEquals(0f, surface.alpha)
        touch(compare, MotionEvent.ACTION_UP, 5f, 5f)
        assertEquals(1f, surface.alpha)
        save(editor, root)

        root.findViewById<View>(R.id.imgClose).performClick()
        Editor.pass(200)
        assertFalse(magic.isAdded)
    }

    @Test
    fun tapWhileModelsDownloadStillDetectsAndCancelledCompareShowsImage() {
        val (_, magic) = open()
        val root = magic.requireView()
        val surface = root.findViewById<PhotoEditorView>(R.id.photoEditorView).glSurfaceView
        root.findViewById<View>(R.id.wrapRemove).performClick()
        // A tap while the models still download is dropped; detection runs once they are in.
        touch(surface, MotionEvent.ACTION_DOWN, 5f, 5f)
        assertNotNull(await { ViewModelProvider(magic).get(MagicViewModel::class.java).previewBitmap.value })
        val compare = root.findViewById<View>(R.id.compare)
        touch(compare, MotionEvent.ACTION_DOWN, 5f, 5f)
        touch(compare, MotionEvent.ACTION_CANCEL, 5f, 5f)
        assertEquals(1f, surface.alpha)
    }

    @Test
    fun changesBackgroundPremiumAsksToUnlock() {
        val (editor, magic) = open()
        val root = magic.requireView()
        root.findViewById<View>(R.id.wrapBackground).performClick()
        dismissHint()
        val picker = await { root.findViewById<RecyclerView>(R.id.recyclerViewPicker).takeIf { root.findViewById<View>(R.id.picker).visibility == View.VISIBLE } }!!
        Editor.tapRow(picker, 2, R.id.itemImage)
        Editor.pass(500)
        save(editor, root)
        // The person is kept (as a sticker centred at half size) and the dark ground is replaced.
        val saved = editor.shown()!!
        assertEquals(Color.WHITE, saved.getPixel(saved.width / 2, saved.height * 55 / 100))
        assertNotEquals(Color.rgb(20, 20, 40), saved.getPixel(saved.width / 10, saved.height / 2))

        root.findViewById<View>(R.id.wrapBackground).performClick()
        Editor.tapRow(picker, 3, R.id.itemImage)
        Editor.pass(500)
        root.findViewById<View>(R.id.imgSave).performClick()
        Editor.pass(100)
        val paywall = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(PaywallActivity::class.java.name, paywall.component!!.className)
        root.findViewById<View>(R.id.imgClose).performClick()
        root.findViewById<View>(R.id.imgClose).performClick()
        Editor.pass(200)
        assertFalse(magic.isAdded)
    }
}
