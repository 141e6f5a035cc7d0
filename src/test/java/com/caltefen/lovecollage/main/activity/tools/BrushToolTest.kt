package com.caltefen.lovecollage.main.activity.tools

import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import com.caltefen.fitpix.Launch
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


/** Brush from the editor's strip: a magic-brush stroke is applied to the photo in its shape and saved; a blur stroke is erased; closing keeps the photo. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BrushToolTest {
    /** The photo with the strokes drawn so far, as the editor would apply it. */
    private fun composed(editor: android.app.Activity): android.graphics.Bitmap {
        var out: android.graphics.Bitmap? = null
        photoView(editor as com.caltefen.lovecollage.main.activity.EditImageActivity).saveAsBitmap { out = it }
        return out!!
    }

    @Test
    fun paintedStrokeIsAppliedEraserTakesOffAndClosingKeepsThePhoto() {
        val editor = Editor.open()
        val before = shown(editor)

        tool(editor, R.string.label_brush)
        // The magic brush's first stamp, then a stroke across the photo.
        Editor.pick(editor.window.decorView, R.id.rvToolbar, 0)
        Editor.stroke(photoView(editor))
        editor.findViewById<View>(R.id.imgSaveBrush).performClick()
        assertTrue(waitFor { !shown(editor).sameAs(before) })
        val painted = shown(editor)
        assertEquals("the 300x200 photo keeps its shape", 1.5f, painted.width / painted.height.toFloat(), 0.02f)

        tool(editor, R.string.label_brush)
        // The blur brush, with a colour and a size, across the red and blue seam in the upper part.
        editor.findViewById<View>(R.id.brush_blur).performClick()
        Editor.pick(editor.window.decorView, R.id.rvToolbar, 3)
        editor.findViewById<android.widget.SeekBar>(R.id.brushSize).progress = 60
        Editor.stroke(photoView(editor), 0.25f)
        val seam = { c: android.graphics.Bitmap -> c.getPixel(c.width / 2, c.height / 4) }
        assertTrue(seam(composed(editor)) != seam(painted))
        // The eraser takes the stroke off again.
        editor.findViewById<View>(R.id.eraseButton).performClick()
        Editor.stroke(photoView(editor), 0.25f)
        assertEquals(seam(painted), seam(composed(editor)))
        editor.findViewById<View>(R.id.imgCloseBrush).performClick()
        Editor.idle()
        assertTrue(shown(editor).sameAs(painted))
    }

    @Test
    fun afterInvertTheEraserCoversTheStrokeAgain() {
        val editor = Editor.open()
        tool(editor, R.string.label_brush)
        editor.findViewById<View>(R.id.invertButton).performClick()
        Editor.stroke(photoView(editor), 0.25f)
        editor.findViewById<View>(R.id.eraseButton).performClick()
        Editor.stroke(photoView(editor), 0.25f)
        val c = composed(editor)
        assertEquals(c.getPixel(c.width / 4, c.height * 3 / 4), c.getPixel(c.width / 4, c.height / 4))
    }

    @Test
    fun theOpenedBrushStampsAndAfterEraseTheStrokeIsSavedWhereDrawnOnTheSquarePhoto() {
        Launch.process()
        Launch.startedBefore()
        val photo = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
        photo.eraseColor(Color.BLUE)
        val editor = Launch.editor(photo)
        tool(editor, R.string.label_brush)
        // A stroke with the brush that opens (the highlighted magic tab's red and yellow stamps), then the Erase tab.
        Editor.stroke(photoView(editor), 0.25f)
        editor.findViewById<View>(R.id.eraseButton).performClick()
        Editor.idle()
        editor.findViewById<View>(R.id.imgSaveBrush).performClick()
        Editor.idle()
        val saved = Editor.saved(editor)
        assertEquals("the saved photo is square", saved.width.toFloat(), saved.height.toFloat(), 2f)
        val stroke = (saved.width / 10 until saved.width * 9 / 10).map { saved.getPixel(it, saved.height / 4) }
        assertTrue("red and yellow stamps where drawn", stroke.count { Color.red(it) > 200 && Color.blue(it) < 100 } > stroke.size * 3 / 4)
        assertTrue("no stroke below", Color.blue(saved.getPixel(saved.width / 2, saved.height / 2)) > 200)
    }
}
