package com.caltefen.lovecollage.main.activity.tools

import android.view.View
import com.caltefen.fitpix.R
import com.caltefen.lovecollage.main.activity.tools.Editor.dialog
import com.caltefen.lovecollage.main.activity.tools.Editor.photoView
import com.caltefen.lovecollage.main.activity.tools.Editor.shown
import com.caltefen.lovecollage.main.activity.tools.Editor.tool
import com.caltefen.lovecollage.main.activity.tools.Editor.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

import android.graphics.Bitmap
import android.graphics.Color
import androidx.recyclerview.widget.RecyclerView
import com.caltefen.lovecollage.view.PhotoEditorView
import editor.frames.FramesToolbarFragment
import java.io.File

/** Frames from the editor's strip: a downloadable frame is fetched on first use and applied; a premium one asks to unlock; closing keeps the photo. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FramesToolTest {
    /** Frame 0 of the catalogue (index 200000) on the downloads server: a green border and a mask open in the middle. */
    private fun serveFrame() {
        val dir = File("target/server/a-frames").apply { mkdirs() }
        val frame = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
        frame.eraseColor(Color.GREEN)
        val mask = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
        mask.eraseColor(Color.BLACK)
        for (x in 30 until 270) for (y in 30 until 170) mask.setPixel(x, y, Color.WHITE)
        File(dir, "frame200000_pic.jpg").outputStream().use { frame.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File(dir, "frame200000_mask_pic.jpg").outputStream().use { mask.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun downloadedFrameIsAppliedPremiumAsksToUnlockAndClosingKeepsThePhoto() {
        serveFrame()
        val editor = Editor.open()
        val before = shown(editor)

        tool(editor, R.string.frames_title)
        val frames = dialog(editor, FramesToolbarFragment::class.java)
        Editor.idle(500)
        Editor.pick(frames.requireView(), R.id.recyclerView, 0)
        assertTrue(waitFor { File(editor.getExternalFilesDir(null), "frames/frame200000_mask_pic.jpg").exists() })
        // The tool shows the photo in the frame once both files are in.
        val preview = frames.requireView().findViewById<PhotoEditorView>(R.id.photoEditorView).glSurfaceView
        assertTrue(waitFor { preview.bitmap?.getPixel(2, 2) == Color.GREEN })
        // The applied frame stays highlighted in the list.
        assertTrue(frames.requireView().findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(0)!!.itemView.isSelected)
        frames.requireView().findViewById<View>(R.id.imgSave).performClick()
        assertTrue(waitFor { !shown(editor).sameAs(before) })
        assertFalse(frames.isAdded)
        val framed = shown(editor)
        assertEquals(Color.GREEN, framed.getPixel(2, 2))
        assertEquals(Color.RED, framed.getPixel(framed.width / 4, framed.height / 2))

        tool(editor, R.string.frames_title)
        val second = dialog(editor, FramesToolbarFragment::class.java)
        Editor.idle(500)
        // Every fifth frame, from entry 5, is premium.
        Editor.pick(second.requireView(), R.id.recyclerView, 5)
        second.requireView().findViewById<View>(R.id.imgSave).performClick()
        assertTrue(Editor.askedToUnlock(editor))
        second.requireView().findViewById<View>(R.id.imgClose).performClick()
        Editor.idle()
        assertFalse(second.isAdded)
        assertTrue(shown(editor).sameAs(framed))
    }
}
