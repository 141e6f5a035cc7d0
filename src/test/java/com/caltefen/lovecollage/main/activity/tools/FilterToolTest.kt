package com.caltefen.lovecollage.main.activity.tools

import android.graphics.Color
import android.view.View
import com.caltefen.fitpix.R
import com.caltefen.lovecollage.main.activity.tools.Editor.near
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
 * Filter, overlay and adjust from the editor's strip. Filters and overlays are the app's colour matrices, baked in
 * once on apply and saved; adjust's CGE configurations go to the renderer stand-in, which draws none. Closing drops
 * the effect.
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
        // Entry 2 is "Sepia": red (upper left) becomes 0.393, 0.349, 0.272 of 255.
        Editor.pick(editor.window.decorView, R.id.filterRecyclerView, 2)
        assertTrue(photoView(editor).hasChanges())
        editor.findViewById<View>(R.id.imgSaveFilter).performClick()
        assertTrue(waitFor { photoView(editor).currentBitmap !== before })
        val filtered = photoView(editor).currentBitmap
        val sepiaRed = Color.rgb(100, 89, 69)
        // Baked once: the surface shows the new photo without the filter again.
        assertTrue(near(sepiaRed, photoView(editor).glSurfaceView.bitmap.getPixel(75, 50)))

        tool(editor, R.string.filter)
        // Entry 6, "Cool", is premium.
        Editor.pick(editor.window.decorView, R.id.filterRecyclerView, 6)
        editor.findViewById<View>(R.id.imgSaveFilter).performClick()
        assertTrue(Editor.askedToUnlock(editor))
        editor.findViewById<View>(R.id.imgCloseFilter).performClick()
        Editor.idle()
        assertTrue(photoView(editor).currentBitmap === filtered)
        assertTrue(near(sepiaRed, Editor.saved(editor).getPixel(75, 50)))
    }

    @Test
    fun overlayIsApplied() {
        val editor = Editor.open()
        val before = photoView(editor).currentBitmap

        tool(editor, R.string.overlay)
        assertTrue(waitFor { (list(editor, R.id.overlayRecyclerView).adapter?.itemCount ?: 0) > 1 })
        // Entry 0 is "Rose", a 0.3 tint towards (255, 120, 160), at the slider's 70: blue (upper right) takes 0.21 of it.
        Editor.pick(editor.window.decorView, R.id.overlayRecyclerView, 0)
        assertTrue(photoView(editor).hasChanges())
        editor.findViewById<View>(R.id.imgSaveOverlay).performClick()
        assertTrue(waitFor { photoView(editor).currentBitmap !== before })
        assertTrue(near(Color.rgb(54, 25, 235), Editor.saved(editor).getPixel(225, 50)))
    }

    @Test
    fun closingTheOverlayPanelDropsTheOverlayAndClosesThePanel() {
        val editor = Editor.open()
        tool(editor, R.string.overlay)
        assertTrue(waitFor { (list(editor, R.id.overlayRecyclerView).adapter?.itemCount ?: 0) > 1 })
        Editor.pick(editor.window.decorView, R.id.overlayRecyclerView, 0)
        editor.findViewById<View>(R.id.imgCloseOverlay).performClick()
        Editor.idle()
        assertFalse(photoView(editor).hasChanges())
        assertTrue(editor.findViewById<View>(R.id.overlayLayout).translationY > 0f)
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
