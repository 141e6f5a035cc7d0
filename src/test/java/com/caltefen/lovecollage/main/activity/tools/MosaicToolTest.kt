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

import com.caltefen.lovecollage.editor.featuresfoto.mosaic.MosaicDialogFragment

/** Mosaic from the editor's strip: a painted stroke is applied to the photo; closing keeps it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MosaicToolTest {
    @Test
    fun paintedMosaicIsAppliedAndClosingKeepsThePhoto() {
        val editor = Editor.open()
        val before = shown(editor)

        tool(editor, R.string.mosaic)
        val mosaic = dialog(editor, MosaicDialogFragment::class.java)
        Editor.stroke(mosaic.requireView().findViewById(R.id.mosaicView))
        mosaic.requireView().findViewById<android.view.View>(R.id.imgSave).performClick()
        assertTrue(waitFor { !shown(editor).sameAs(before) })
        val painted = shown(editor)
        assertEquals(before.getPixel(150, 5), painted.getPixel(150, 5))

        tool(editor, R.string.mosaic)
        val second = dialog(editor, MosaicDialogFragment::class.java)
        Editor.stroke(second.requireView().findViewById(R.id.mosaicView))
        second.requireView().findViewById<android.view.View>(R.id.imgClose).performClick()
        Editor.idle()
        assertFalse(second.isAdded)
        assertTrue(shown(editor).sameAs(painted))
    }
}
