package com.caltefen.lovecollage.main.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.caltefen.fitpix.Launch
import com.caltefen.fitpix.R
import com.caltefen.lovecollage.view.PhotoEditorView
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/** Test helper: the editor reached from the app's start with a photo the test makes, and waiting on its work. */
object EditorFlow {
    /** A red 300x200 photo, opened with a VIEW intent to the home screen after a later start. */
    fun openEditor(): EditImageActivity {
        // As on a device, the public Pictures folder lies in external storage (the FileProvider's external-path).
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(
            android.os.Environment.getExternalStoragePublicDirectory(null).toPath())
        Launch.process()
        Launch.startedBefore()
        val bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.RED)
        val editor = Launch.editor(bitmap)
        waitFor("the photo is shown") { photoView(editor).currentBitmap != null }
        return editor
    }

    fun photoView(editor: EditImageActivity): PhotoEditorView = editor.findViewById(R.id.photoEditorView)

    /** Runs the main looper (and the clock) in short steps while background work goes on, until [done]. */
    fun waitFor(what: String, seconds: Long = 10, done: () -> Boolean) {
        for (i in 0 until seconds * 20) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        assertTrue("waited for: $what", done())
    }

    /** Clicks the tool strip's item titled [title], as the user does, scrolling it into view first. */
    fun clickTool(editor: EditImageActivity, title: String) {
        val strip = editor.findViewById<RecyclerView>(R.id.toolsRecyclerView)
        // The strip's items ignore a second tap within 2.5 s.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
        for (position in 0 until strip.adapter!!.itemCount) {
            strip.scrollToPosition(position)
            strip.measure(View.MeasureSpec.makeMeasureSpec(strip.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(strip.height, View.MeasureSpec.EXACTLY))
            strip.layout(strip.left, strip.top, strip.right, strip.bottom)
            val item = strip.findViewHolderForAdapterPosition(position)!!.itemView
            if (item.findViewById<android.widget.TextView>(R.id.txtTool).text == title) {
                item.performClick()
                return
            }
        }
        throw AssertionError("no tool $title")
    }

    /** Draws one stroke across the middle of the photo with the finger. */
    fun stroke(view: View) {
        val t = android.os.SystemClock.uptimeMillis()
        val y = view.height / 2f
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 20f, y, 0))
        for (x in 40..200 step 20) {
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + x, android.view.MotionEvent.ACTION_MOVE, x.toFloat(), y, 0))
        }
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 220, android.view.MotionEvent.ACTION_UP, 200f, y, 0))
    }
}

/** The save-and-share screen as the editor's save reaches it, for a free user (OK on the saved dialog). */
fun saveAndShare(editor: EditImageActivity = EditorFlow.openEditor()): SaveAndShareActivity {
    editor.findViewById<View>(R.id.saveButton).performClick()
    val saved = editor.getString(R.string.photo_has_been_saved)
    EditorFlow.waitFor("the saved dialog") {
        ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && shadowOf(it).message == saved } == true
    }
    (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    val app = RuntimeEnvironment.getApplication()
    EditorFlow.waitFor("the save-and-share screen started") { shadowOf(app).peekNextStartedActivity() != null }
    return Launch.start(shadowOf(app).nextStartedActivity, SaveAndShareActivity::class.java)
}
