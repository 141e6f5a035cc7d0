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
import org.robolectric.android.util.concurrent.PausedExecutorService
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowPausedAsyncTask

import android.graphics.Color
import android.view.View
import android.view.WindowManager
import ui.crop.CropDialogFragment

/** Crop from the editor's strip: a 1:1 crop, turned and flipped, is applied; closing keeps the photo. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CropToolTest {
    @Test
    fun squareCropIsAppliedAndClosingKeepsThePhoto() {
        val editor = Editor.open()

        tool(editor, R.string.crop)
        val crop = dialog(editor, CropDialogFragment::class.java)
        // Entry 1 of the ratios is 1:1.
        Editor.pick(crop.requireView(), R.id.fixed_ratio_list, 1)
        crop.requireView().findViewById<View>(R.id.rotate).performClick()
        crop.requireView().findViewById<View>(R.id.v_flip).performClick()
        crop.requireView().findViewById<View>(R.id.imgSave).performClick()
        assertTrue(waitFor { shown(editor).width == 200 })
        val cropped = shown(editor)
        assertEquals(200, cropped.height)
        // Turned a quarter clockwise the red left half lies on top; flipped vertically, below.
        assertEquals(Color.BLUE, cropped.getPixel(100, 10))
        assertEquals(Color.RED, cropped.getPixel(100, 190))

        tool(editor, R.string.crop)
        val second = dialog(editor, CropDialogFragment::class.java)
        second.requireView().findViewById<View>(R.id.imgClose).performClick()
        Editor.idle()
        assertFalse(second.isAdded)
        assertTrue(shown(editor).sameAs(cropped))
    }

    @Test
    fun backWhileCroppingLeavesTheEditorTouchable() {
        val editor = Editor.open()
        tool(editor, R.string.crop)
        val crop = dialog(editor, CropDialogFragment::class.java)
        // Back comes while the crop is still running.
        val cropping = PausedExecutorService()
        ShadowPausedAsyncTask.overrideExecutor(cropping)
        crop.requireView().findViewById<View>(R.id.imgSave).performClick()
        crop.requireDialog().onBackPressed()
        Editor.idle()
        cropping.runAll()
        Editor.idle()
        assertEquals(0, editor.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }
}
