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
import androidx.viewpager.widget.ViewPager

/** Stickers from the editor's strip: a sticker from a page is added, moved, deleted and applied; a premium one asks to unlock; closing drops it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StickerToolTest {
    /** Clicks sticker [position] on the sticker page that shows. */
    private fun sticker(editor: android.app.Activity, position: Int) {
        val pager = editor.findViewById<ViewPager>(R.id.sticker_viewpaper)
        pager.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        pager.layout(0, 0, 320, 400)
        val page = (0 until pager.childCount).map { pager.getChildAt(it) }.first { it.left == pager.scrollX }
        Editor.pick(page, R.id.rv, position)
    }

    private fun drag(view: View, fromX: Float, fromY: Float, toX: Float, toY: Float) {
        val t = android.os.SystemClock.uptimeMillis()
        for ((action, x, y) in listOf(Triple(android.view.MotionEvent.ACTION_DOWN, fromX, fromY),
                Triple(android.view.MotionEvent.ACTION_MOVE, toX, toY), Triple(android.view.MotionEvent.ACTION_UP, toX, toY))) {
            val e = android.view.MotionEvent.obtain(t, t, action, x, y, 0)
            view.dispatchTouchEvent(e)
            e.recycle()
        }
        Editor.idle()
    }

    @Test
    fun stickerIsAddedMovedDeletedAndAppliedPremiumAsksToUnlockAndClosingDropsIt() {
        val editor = Editor.open()
        val before = shown(editor)

        tool(editor, R.string.sticker)
        assertEquals(13, editor.findViewById<ViewPager>(R.id.sticker_viewpaper).adapter!!.count)
        sticker(editor, 0)
        // Moved by a finger, then deleted through its delete icon, at its left-top corner.
        val view = photoView(editor)
        val added = view.stickers.single()
        val centre = added.mappedCenterPoint
        drag(view, centre.x, centre.y, centre.x + 20, centre.y + 10)
        assertEquals(centre.x + 20, added.mappedCenterPoint.x, 1f)
        view.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(view.width, view.height, android.graphics.Bitmap.Config.ARGB_8888)))
        val bound = added.mappedBound
        drag(view, bound.left, bound.top, bound.left, bound.top)
        assertTrue(view.stickers.isEmpty())

        tool(editor, R.string.sticker)
        sticker(editor, 0)
        assertEquals(1, photoView(editor).stickers.size)
        editor.findViewById<View>(R.id.imgSaveSticker).performClick()
        assertTrue(waitFor { !shown(editor).sameAs(before) })
        val stuck = shown(editor)

        tool(editor, R.string.sticker)
        // Every third sticker, from entry 2, is premium.
        sticker(editor, 2)
        editor.findViewById<View>(R.id.imgSaveSticker).performClick()
        assertTrue(Editor.askedToUnlock(editor))
        editor.findViewById<View>(R.id.imgCloseSticker).performClick()
        editor.findViewById<View>(R.id.imgCloseSticker).performClick()
        Editor.idle()
        assertTrue(photoView(editor).stickers.isEmpty())
        assertTrue(shown(editor).sameAs(stuck))
    }
}
