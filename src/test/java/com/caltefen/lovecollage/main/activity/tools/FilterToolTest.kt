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

import androidx.recyclerview.widget.RecyclerView

/**
 * Filter, overlay and adjust from the editor's strip. The effects are CGE configurations, drawn by the renderer
 * stand-in, which draws none: a chosen effect shows as the photo view's pending change, applying bakes the
 * renderer's picture into a new photo, and closing drops the effect.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FilterToolTest {
    private fun list(editor: android.app.Activity, id: Int): RecyclerView = editor.findViewById(id)

    @Test
    fun filterIsAppliedPremiumAsksToUnlockAndClosingDropsIt() {
        val editor = Editor.open()
        val before = photoView(editor).currentBitmap

        tool(editor, R.string.filter)
        assertTrue(waitFor { (list(editor, R.id.filterRecyclerView).adapter?.itemCount ?: 0) > 6 })
        // Entry 1 is "Mono".
        Editor.pick(editor.window.decorView, R.id.filterRecyclerView, 1)
        assertTrue(photoView(editor).hasChanges())
        editor.findViewById<View>(R.id.imgSaveFilter).performClick()
        assertTrue(waitFor { photoView(editor).currentBitmap !== before })
        val filtered = photoView(editor).currentBitmap

        tool(editor, R.string.filter)
        // Entry 6, "Cool", is premium.
        Editor.pick(editor.window.decorView, R.id.filterRecyclerView, 6)
        editor.findViewById<View>(R.id.imgSaveFilter).performClick()
        assertTrue(Editor.askedToUnlock(editor))
        editor.findViewById<View>(R.id.imgCloseFilter).performClick()
        Editor.idle()
        assertTrue(photoView(editor).currentBitmap === filtered)
    }

    @Test
    fun overlayIsApplied() {
        val editor = Editor.open()
        val before = photoView(editor).currentBitmap

        tool(editor, R.string.overlay)
        assertTrue(waitFor { (list(editor, R.id.overlayRecyclerView).adapter?.itemCount ?: 0) > 1 })
        Editor.pick(editor.window.decorView, R.id.overlayRecyclerView, 0)
        assertTrue(photoView(editor).hasChanges())
        editor.findViewById<View>(R.id.imgSaveOverlay).performClick()
        assertTrue(waitFor { photoView(editor).currentBitmap !== before })
    }

    @Test
    fun adjustIsAppliedAndClosingDropsIt() {
        val editor = Editor.open()
        val before = photoView(editor).currentBitmap

        tool(editor, R.string.adjust)
        // Entry 0 is brightness; dragging the degree bar changes it.
        Editor.pick(editor.window.decorView, R.id.adjustRecyclerView, 0)
        Editor.stroke(editor.findViewById(R.id.adjustSeekBar))
        assertTrue(photoView(editor).hasChanges())
        editor.findViewById<View>(R.id.imgSaveAdjust).performClick()
        assertTrue(waitFor { photoView(editor).currentBitmap !== before })
        val adjusted = photoView(editor).currentBitmap

        tool(editor, R.string.adjust)
        Editor.pick(editor.window.decorView, R.id.adjustRecyclerView, 0)
        Editor.stroke(editor.findViewById(R.id.adjustSeekBar))
        editor.findViewById<View>(R.id.imgCloseAdjust).performClick()
        Editor.idle()
        assertTrue(photoView(editor).currentBitmap === adjusted)
    }
}
