package com.caltefen.lovecollage.main.activity.tools

import com.caltefen.fitpix.R
import com.caltefen.lovecollage.main.activity.tools.Editor.dialog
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

import android.graphics.Color
import android.view.View
import instagram.InstaDialogFragment

/** Square from the editor's strip: the photo is set on a square background, shown and saved; closing keeps it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SquareToolTest {
    @Test
    fun squareOnAColourIsAppliedAndClosingKeepsThePhoto() {
        val editor = Editor.open()

        tool(editor, R.string.square)
        val square = dialog(editor, InstaDialogFragment::class.java)
        square.requireView().findViewById<View>(R.id.background).performClick()
        // Entry 0 of the backgrounds is the blurred photo; entry 30, a colour chosen after it, is the palette's green.
        Editor.pick(square.requireView(), R.id.rv_background, 0)
        Editor.pick(square.requireView(), R.id.rv_background, 30)
        square.requireView().findViewById<View>(R.id.imgSave).performClick()
        assertTrue(waitFor { shown(editor).width == shown(editor).height })
        val result = shown(editor)
        val green = Color.parseColor("#4CAF50")
        assertEquals(green, result.getPixel(2, 2))
        assertEquals(Color.RED, result.getPixel(result.width / 4, result.height / 2))

        tool(editor, R.string.square)
        val second = dialog(editor, InstaDialogFragment::class.java)
        second.requireView().findViewById<View>(R.id.imgClose).performClick()
        Editor.idle()
        assertFalse(second.isAdded)
        assertTrue(shown(editor).sameAs(result))
        assertTrue(Editor.near(green, Editor.saved(editor).getPixel(2, 2)))
    }

    @Test
    fun rotatingWithSquareOpenKeepsThePhotoAndDoesNotCrash() {
        val editor = Editor.open()
        val photo = shown(editor)
        tool(editor, R.string.square)
        dialog(editor, InstaDialogFragment::class.java)
        assertTrue(shown(Editor.rotateAndSave(editor, InstaDialogFragment::class.java)).sameAs(photo))
    }
}
