package com.caltefen.lovecollage.main.activity.tools

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.os.SystemClock
import android.view.MotionEvent
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.caltefen.fitpix.Launch
import com.caltefen.fitpix.R
import com.caltefen.billinglib.ui.PaywallActivity
import com.caltefen.lovecollage.main.activity.EditImageActivity
import com.caltefen.lovecollage.view.PhotoEditorView
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Opens the editor from the app's start on a test photo, and works its tool strip as the user does. */
object Editor {
    /** A 300x200 photo, left half red and right half blue, handed to the app as a VIEW intent. */
    fun open(): EditImageActivity {
        Launch.process()
        Launch.startedBefore()
        val photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
        photo.eraseColor(Color.RED)
        for (x in 150 until 300) for (y in 0 until 200) photo.setPixel(x, y, Color.BLUE)
        val editor = Launch.editor(photo)
        idle(3000)
        return editor
    }

    fun idle(millis: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun photoView(editor: EditImageActivity): PhotoEditorView = editor.findViewById(R.id.photoEditorView)

    /** The picture the editor shows now, as a copy. */
    fun shown(editor: EditImageActivity): Bitmap = photoView(editor).currentBitmap!!.copy(Bitmap.Config.ARGB_8888, false)

    /** Clicks the strip item titled [title] (a string resource). */
    fun tool(editor: EditImageActivity, title: Int) {
        val strip = editor.findViewById<RecyclerView>(R.id.toolsRecyclerView)
        val name = editor.getString(title)
        idle(3000) // the strip takes one click in 2.5 s
        for (i in 0 until strip.adapter!!.itemCount) {
            strip.scrollToPosition(i)
            strip.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
            strip.layout(0, 0, 1080, 300)
            val item = strip.findViewHolderForAdapterPosition(i)?.itemView ?: continue
            if (item.findViewById<TextView>(R.id.txtTool).text == name) {
                item.findViewById<View>(R.id.wrapTool).performClick()
                idle()
                return
            }
        }
        throw AssertionError("no tool $name in the strip")
    }

    /** Idles the main looper, letting background work run, until [done] holds (at most 10 s). */
    fun waitFor(done: () -> Boolean): Boolean {
        for (i in 0 until 500) {
            if (done()) return true
            Thread.sleep(10)
            idle(10)
        }
        return done()
    }

    /** The tool dialog of type [type] once it shows. */
    fun <T : Fragment> dialog(editor: EditImageActivity, type: Class<T>): T {
        waitFor { editor.supportFragmentManager.fragments.any { type.isInstance(it) && it.view != null } }
        idle()
        return type.cast(editor.supportFragmentManager.fragments.first { type.isInstance(it) })!!
    }

    /** Recreates [editor] as a rotation does, then taps save on each [type] dialog still there; gives the new editor. */
    fun <T : Fragment> rotateAndSave(editor: EditImageActivity, type: Class<T>): EditImageActivity {
        editor.recreate()
        idle()
        val rotated = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)
            .filterIsInstance<EditImageActivity>().single()
        rotated.supportFragmentManager.fragments.filter { type.isInstance(it) }
            .forEach { it.view?.findViewById<View>(R.id.imgSave)?.performClick() }
        idle(3000)
        return rotated
    }

    /** Clicks entry [position] of the list [listId] under [root]. */
    fun pick(root: View, listId: Int, position: Int) {
        val list = root.findViewById<RecyclerView>(listId)
        list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 2000, 200)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    /** A finger stroke across [view], left to right, at [row] (a fraction of its height). */
    fun stroke(view: View, row: Float = 0.5f) {
        val t = SystemClock.uptimeMillis()
        val y = view.height * row
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 5f, MotionEvent.ACTION_MOVE to view.width / 2f, MotionEvent.ACTION_MOVE to view.width - 5f, MotionEvent.ACTION_UP to view.width - 5f)) {
            val e = MotionEvent.obtain(t, t, action, x, y, 0)
            view.dispatchTouchEvent(e)
            e.recycle()
        }
        idle()
    }

    /** The paywall intent, if the editor has started the paywall (asking a free user to unlock) since the last look. */
    fun paywall(editor: EditImageActivity): Intent? {
        idle()
        var paywall: Intent? = null
        var next = shadowOf(editor.application).nextStartedActivity
        while (next != null) {
            if (next.component?.className == PaywallActivity::class.java.name) paywall = next
            next = shadowOf(editor.application).nextStartedActivity
        }
        return paywall
    }

    /** Whether the editor asked to unlock: the paywall, or the promo offer while a promo runs. */
    fun askedToUnlock(editor: EditImageActivity): Boolean =
        paywall(editor) != null || editor.supportFragmentManager.fragments.any { it.javaClass.simpleName == "PromoOfferDialog" }

    /** Saves as the user does and reads back the file given to save-and-share (a free user's: watermark lower left). */
    fun saved(editor: EditImageActivity): Bitmap =
        android.graphics.BitmapFactory.decodeFile(com.caltefen.lovecollage.main.activity.saveAndShare(editor).intent.getStringExtra("path"))

    /** Whether [color] is within [tolerance] of [expected] in red, green and blue. */
    fun near(expected: Int, color: Int, tolerance: Int = 8) =
        listOf(16, 8, 0).all { Math.abs((expected shr it and 255) - (color shr it and 255)) <= tolerance }
}
