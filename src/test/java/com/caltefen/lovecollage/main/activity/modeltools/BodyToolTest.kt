package com.caltefen.lovecollage.main.activity.modeltools

import android.graphics.Bitmap
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import app.beauty.BeautyDialog
import com.caltefen.billinglib.ui.PaywallActivity
import com.caltefen.fitpix.R
import com.caltefen.lovecollage.main.activity.EditImageActivity
import com.caltefen.lovecollage.main.activity.modeltools.Editor.await
import com.caltefen.lovecollage.main.activity.modeltools.Editor.shown
import com.caltefen.lovecollage.main.activity.modeltools.Editor.tool
import com.caltefen.lovecollage.view.PhotoEditorView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Body from the tool strip: boobs, correct, muscles, slim and height reshape the body the pose stand-in finds; waist and hip ask to unlock. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BodyToolTest {
    private lateinit var editor: EditImageActivity
    private lateinit var root: View

    private fun <T : View> view(id: Int): T = root.findViewById(id)

    private fun drag(bar: SeekBar, progress: Int) {
        val listener = shadowOf(bar).onSeekBarChangeListener
        listener.onStartTrackingTouch(bar)
        bar.progress = progress
        listener.onStopTrackingTouch(bar)
        Editor.pass(300)
    }

    private fun touch(target: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        target.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    private fun saveToEditor() {
        val before = editor.shown()
        view<View>(R.id.imgSave).performClick()
        assertNotNull(await { editor.shown()?.takeIf { it !== before } })
        await { view<View>(R.id.imgSave).takeIf { it.visibility != View.VISIBLE } }
    }

    private fun saveAsksToUnlock() {
        assertEquals(View.VISIBLE, view<View>(R.id.imgPremium).visibility)
        view<View>(R.id.imgSave).performClick()
        Editor.pass(100)
        assertEquals(PaywallActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
        view<View>(R.id.imgClose).performClick()
        Editor.pass(200)
    }

    @Test
    fun eachToolReshapesTheBody() {
        // A light figure on a dark ground.
        val photo = Bitmap.createBitmap(200, 320, Bitmap.Config.ARGB_8888)
        for (x in 0 until 200) for (y in 0 until 320) photo.setPixel(x, y, if (x in 60..140 && y in 30..300) Color.rgb(220, 180, 150) else Color.rgb(30, 40, 60))
        editor = Editor.open(photo)
        val body = editor.tool("Body", BeautyDialog::class.java)
        root = body.requireView()
        await { view<PhotoEditorView>(R.id.photoEditorView).glSurfaceView.renderViewport.width.takeIf { it > 0 } }
        await { body.getPoseDetector() }
        Editor.pass(500)
        val bar = view<SeekBar>(R.id.intensitySmooth)

        view<View>(R.id.wrapBoobs).performClick()
        drag(bar, bar.max)
        saveToEditor()

        view<View>(R.id.wrapCorrect).performClick()
        val surface = view<View>(R.id.photoEditorView)
        touch(surface, MotionEvent.ACTION_DOWN, 80f, 150f)
        touch(surface, MotionEvent.ACTION_MOVE, 100f, 150f)
        touch(surface, MotionEvent.ACTION_UP, 100f, 150f)
        saveToEditor()

        view<View>(R.id.wrapMuscle).performClick()
        Editor.tapRow(view(R.id.recyclerMuscles), 0, View.NO_ID)
        Editor.pass(300)
        saveToEditor()

        view<View>(R.id.wrapSlim).performClick()
        drag(bar, 150)
        saveToEditor()

        view<View>(R.id.wrapHeight).performClick()
        drag(bar, 30)
        saveToEditor()

        view<View>(R.id.wrapWaist).performClick()
        drag(bar, 120)
        saveAsksToUnlock()
        view<View>(R.id.wrapHip).performClick()
        drag(bar, 120)
        saveAsksToUnlock()

        view<View>(R.id.imgClose).performClick()
        Editor.pass(200)
        assertFalse(body.isAdded)
    }
}
