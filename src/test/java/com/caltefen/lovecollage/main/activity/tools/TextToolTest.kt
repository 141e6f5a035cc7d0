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

import android.widget.EditText
import app.textstyle.TextEditorDialog

/** Text from the editor's strip: typed text is placed and applied; empty text adds nothing; closing drops it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TextToolTest {
    private fun type(editor: android.app.Activity, text: String) {
        val dialog = dialog(editor as com.caltefen.lovecollage.main.activity.EditImageActivity, TextEditorDialog::class.java)
        dialog.requireView().findViewById<EditText>(R.id.add_text_edit_text).setText(text)
        dialog.requireView().findViewById<View>(R.id.add_text_done_tv).performClick()
        Editor.idle()
    }

    @Test
    fun typedTextIsPlacedAndAppliedEmptyTextAddsNothingAndClosingDropsIt() {
        val editor = Editor.open()
        val before = shown(editor)

        tool(editor, R.string.text)
        type(editor, " ")
        assertTrue(photoView(editor).stickers.isEmpty())

        tool(editor, R.string.text)
        type(editor, "Hello")
        assertEquals(1, photoView(editor).stickers.size)
        editor.findViewById<View>(R.id.imgSaveText).performClick()
        assertTrue(waitFor { !shown(editor).sameAs(before) })
        val written = shown(editor)

        tool(editor, R.string.text)
        type(editor, "Again")
        editor.findViewById<View>(R.id.imgCloseText).performClick()
        Editor.idle()
        assertTrue(photoView(editor).stickers.isEmpty())
        assertTrue(shown(editor).sameAs(written))
    }
}
