package com.caltefen.lovecollage.main.activity.tools

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.caltefen.fitpix.R
import com.caltefen.lovecollage.editor.featuresfoto.mosaic.MosaicDialogFragment
import com.caltefen.lovecollage.main.activity.EditImageActivity
import com.caltefen.lovecollage.main.activity.tools.Editor.dialog
import com.caltefen.lovecollage.main.activity.tools.Editor.shown
import com.caltefen.lovecollage.main.activity.tools.Editor.tool
import com.caltefen.lovecollage.main.activity.tools.Editor.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.util.concurrent.PausedExecutorService
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowPausedAsyncTask

/** Mosaic from the editor's strip: painted strokes, undone and redone, are applied to the photo; closing keeps it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MosaicToolTest {
    /** Opens the mosaic tool, paints one stroke with option [option], then clicks each of [buttons]. */
    private fun paint(editor: EditImageActivity, option: Int, vararg buttons: Int): MosaicDialogFragment {
        tool(editor, R.string.mosaic)
        val mosaic = dialog(editor, MosaicDialogFragment::class.java)
        Editor.pick(mosaic.requireView(), R.id.rvMosaic, option)
        Editor.stroke(mosaic.requireView().findViewById(R.id.mosaicView))
        for (button in buttons) mosaic.requireView().findViewById<View>(button).performClick()
        Editor.idle()
        return mosaic
    }

    @Test
    fun paintedMosaicIsAppliedUndoAndRedoWorkAndClosingKeepsThePhoto() {
        val editor = Editor.open()
        val before = shown(editor)

        // Option 2 is a shader texture.
        paint(editor, 2, R.id.undo, R.id.redo, R.id.imgSave)
        assertTrue(waitFor { !shown(editor).sameAs(before) })
        val painted = shown(editor)
        assertNotEquals(before.getPixel(100, 100), painted.getPixel(100, 100))
        assertEquals(before.getPixel(150, 5), painted.getPixel(150, 5))

        val undone = paint(editor, 0, R.id.undo, R.id.imgSave)
        assertTrue(waitFor { !undone.isAdded })
        assertTrue(shown(editor).sameAs(painted))

        val closed = paint(editor, 0, R.id.imgClose)
        assertFalse(closed.isAdded)
        assertTrue(shown(editor).sameAs(painted))
    }

    @Test
    fun aQuickSecondTapOnAnOptionAndBackWhileSavingKeepTheSave() {
        val editor = Editor.open()
        val before = shown(editor)
        val mosaic = paint(editor, 2)
        val option = mosaic.requireView().findViewById<RecyclerView>(R.id.rvMosaic).getChildAt(3)
        option.performClick()
        option.performClick()
        // Back comes while the save is still running.
        val saving = PausedExecutorService()
        ShadowPausedAsyncTask.overrideExecutor(saving)
        mosaic.requireView().findViewById<View>(R.id.imgSave).performClick()
        mosaic.requireDialog().onBackPressed()
        Editor.idle()
        saving.runAll()
        assertTrue(waitFor { !shown(editor).sameAs(before) })
    }
}
