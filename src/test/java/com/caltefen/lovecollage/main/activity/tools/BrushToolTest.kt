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


/** Brush from the editor's strip: a magic-brush stroke is applied to the photo; closing keeps it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BrushToolTest {
    @Test
    fun paintedStrokeIsAppliedAndClosingKeepsThePhoto() {
        val editor = Editor.open()
        val before = shown(editor)

        tool(editor, R.string.label_brush)
        // The magic brush's first stamp, then a stroke across the photo.
        Editor.pick(editor.window.decorView, R.id.rvToolbar, 0)
        Editor.stroke(photoView(editor))
        editor.findViewById<View>(R.id.imgSaveBrush).performClick()
        assertTrue(waitFor { !shown(editor).sameAs(before) })
        val painted = shown(editor)

        tool(editor, R.string.label_brush)
        // The colour brush: a swatch and a size, then a stroke.
        editor.findViewById<View>(R.id.brush_blur).performClick()
        Editor.pick(editor.window.decorView, R.id.rvToolbar, 3)
        editor.findViewById<android.widget.SeekBar>(R.id.brushSize).progress = 60
        Editor.stroke(photoView(editor))
        assertTrue(photoView(editor).hasChanges())
        editor.findViewById<View>(R.id.imgCloseBrush).performClick()
        Editor.idle()
        assertTrue(shown(editor).sameAs(painted))
    }
}
