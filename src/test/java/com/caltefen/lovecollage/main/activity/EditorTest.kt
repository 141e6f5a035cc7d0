package com.caltefen.lovecollage.main.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.caltefen.fitpix.R
import com.caltefen.lovecollage.main.activity.EditorFlow.clickTool
import com.caltefen.lovecollage.main.activity.EditorFlow.openEditor
import com.caltefen.lovecollage.main.activity.EditorFlow.photoView
import com.caltefen.lovecollage.main.activity.EditorFlow.stroke
import com.caltefen.lovecollage.main.activity.EditorFlow.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.time.Duration

/** The photo editor's jobs, each from the app's start: a photo opened from another app with a VIEW intent. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorTest {

    @Test
    fun openShowsThePhotoAndThePhotoToolsAndBackLeavesAnUneditedPhoto() {
        val editor = openEditor()
        val shown = photoView(editor).currentBitmap
        assertEquals(300, shown.width)
        assertEquals(200, shown.height)
        assertEquals(Color.RED, shown.getPixel(150, 100))
        val strip = editor.findViewById<RecyclerView>(R.id.toolsRecyclerView)
        assertEquals(17, strip.adapter!!.itemCount)
        assertEquals(editor.getString(R.string.frames_title),
            strip.getChildAt(0).findViewById<TextView>(R.id.txtTool).text)

        editor.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(editor.isFinishing)
    }

    @Test
    fun brushStrokeIsUndoneAndRedoneAndCompareShowsTheOriginalWhileHeld() {
        val editor = openEditor()
        val photo = photoView(editor)
        clickTool(editor, editor.getString(R.string.label_brush))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(0f, editor.findViewById<View>(R.id.brushLayout).translationY)
        stroke(photo)
        assertTrue(photo.hasChanges())

        editor.findViewById<View>(R.id.undo).performClick()
        assertFalse(photo.hasChanges())
        editor.findViewById<View>(R.id.redo).performClick()
        assertTrue(photo.hasChanges())

        val compare = editor.findViewById<View>(R.id.afterButton)
        compare.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        assertEquals(0f, photo.glSurfaceView.alpha)
        compare.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5f, 5f, 0))
        assertEquals(1f, photo.glSurfaceView.alpha)
    }

    @Test
    fun saveWatermarksAFreeUsersPhotoAndOpensSaveAndShareWithTheFile() {
        val share = saveAndShare()
        val path = share.intent.getStringExtra("path")!!
        assertTrue(share.intent.getBooleanExtra("hasWatermark", false))
        val saved = BitmapFactory.decodeFile(path)
        assertEquals(300, saved.width)
        assertTrue("photo kept", isRed(saved.getPixel(280, 10)))
        assertFalse("watermark in the lower left corner", isRed(saved.getPixel(24, 176)))
        assertTrue("unmarked copy kept for watermark removal",
            File(share.cacheDir, "unmarked_img.jpg").length() > 0)
    }

    @Test
    fun backFromAnEditedPhotoAsksFirst() {
        val editor = openEditor()
        clickTool(editor, editor.getString(R.string.label_brush))
        stroke(photoView(editor))
        editor.findViewById<View>(R.id.imgSaveBrush).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        editor.onBackPressed()
        val ask = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(editor.getString(R.string.exit_editor_title), shadowOf(ask).message)
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertFalse(editor.isFinishing)
        editor.onBackPressed()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(editor.isFinishing)
    }

    @Test
    fun eachToolOfTheStripOpensItsTool() {
        val editor = openEditor()
        // A panel slides up into view (its close button leaves it); the other tools open their dialog or fragment.
        val panels = mapOf(
            R.string.filter to R.id.filterLayout, R.string.overlay to R.id.overlayLayout,
            R.string.sticker to R.id.stickerLayout, R.string.text to R.id.textLayout,
            R.string.adjust to R.id.adjustLayout, R.string.label_brush to R.id.brushLayout)
        val closes = mapOf(
            R.id.filterLayout to R.id.imgCloseFilter, R.id.overlayLayout to R.id.imgCloseOverlay,
            R.id.stickerLayout to R.id.imgCloseSticker, R.id.textLayout to R.id.imgCloseText,
            R.id.adjustLayout to R.id.imgCloseAdjust, R.id.brushLayout to R.id.imgCloseBrush)
        val dialogs = mapOf(
            R.string.frames_title to "FramesToolbarFragment", R.string.art to "ArtFragment",
            R.string.splash to "SplashDialogFragment", R.string.blur to "SplashDialogFragment",
            R.string.selfie to "SelfieDialog", R.string.face to "FaceDialog", R.string.body to "BeautyDialog",
            R.string.magic to "MagicDialog", R.string.crop to "CropDialogFragment",
            R.string.square to "InstaDialogFragment", R.string.mosaic to "MosaicDialogFragment")
        assertEquals(17, panels.size + dialogs.size)
        val fm = editor.supportFragmentManager
        for ((title, panel) in panels) {
            clickTool(editor, editor.getString(title))
            val layout = editor.findViewById<View>(panel)
            waitFor("${editor.getString(title)} panel") { layout.translationY == 0f }
            editor.findViewById<View>(closes[panel]!!).performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // The text tool opens its text dialog with its panel.
            fm.fragments.filterIsInstance<DialogFragment>().forEach { it.dismissAllowingStateLoss() }
        }
        for ((title, name) in dialogs) {
            clickTool(editor, editor.getString(title))
            waitFor("${editor.getString(title)} opens $name") {
                fm.fragments.any { it.javaClass.simpleName == name && it.isAdded }
            }
            // Its own start-up work (posted at its start, or a detection in the background) ends before the user leaves it.
            for (i in 0 until 20) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(10)
            }
            fm.fragments.filterIsInstance<DialogFragment>().forEach { it.dismissAllowingStateLoss() }
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun isRed(pixel: Int) = Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60
}
