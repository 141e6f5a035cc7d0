package com.caltefen.lovecollage.main.activity.modeltools

import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.caltefen.fitpix.Launch
import com.caltefen.fitpix.R
import com.caltefen.lovecollage.main.activity.EditImageActivity
import com.caltefen.lovecollage.view.PhotoEditorView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.time.Duration

/** Opens the editor on a photo from the app's start (a VIEW intent to the home screen) and works its tool strip. */
object Editor {
    /** Starts the app, hands it [photo] as a file and follows it into the editor. */
    fun open(photo: Bitmap): EditImageActivity {
        val app = Launch.process()
        Launch.startedBefore()
        // The device is online (the models come from the models server stand-in).
        val network = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(network).setNetworkCapabilities(network.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        val editor = Launch.editor(photo)
        await { editor.shown()?.takeIf { it.width > 0 } }
        return editor
    }

    /** Runs posted work until [read] gives a value (or about 6 s have passed). */
    fun <T> await(read: () -> T?): T? {
        for (i in 0 until 300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            read()?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    /** Lets [millis] of main-thread time pass (debounced taps, delayed posts). */
    fun pass(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** The editor's photo as it shows now. */
    fun EditImageActivity.shown(): Bitmap? = findViewById<PhotoEditorView>(R.id.photoEditorView).currentBitmap

    /** Taps the tool strip's item titled [title] and waits for the dialog of type [type] to show. */
    fun <D : DialogFragment> EditImageActivity.tool(title: String, type: Class<D>): D {
        pass(3000)
        val strip = findViewById<RecyclerView>(R.id.toolsRecyclerView)
        val position = (0 until strip.adapter!!.itemCount).first { p ->
            strip.scrollToPosition(p)
            layOut(strip)
            strip.findViewHolderForAdapterPosition(p)?.itemView?.findViewById<TextView>(R.id.txtTool)?.text == title
        }
        strip.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.wrapTool).performClick()
        return await {
            supportFragmentManager.fragments.filterIsInstance(type).firstOrNull()?.takeIf { it.view != null }
        } ?: throw AssertionError("$title opened no ${type.simpleName}")
    }

    /** Measures and lays out a list (dialogs are not laid out under the test host) so its rows exist. */
    fun layOut(view: View, width: Int = 1080, height: Int = 300) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, width, height)
    }

    /** Taps the view [id] in row [position] of the list [list]. */
    fun tapRow(list: RecyclerView, position: Int, id: Int) {
        await { list.adapter?.itemCount?.takeIf { it > position } }
        list.scrollToPosition(position)
        layOut(list)
        val row = list.findViewHolderForAdapterPosition(position)!!.itemView
        (if (id == View.NO_ID) row else row.findViewById<View>(id)).performClick()
    }

    /** Puts [bytes] where the models server serves nn/[path]. */
    fun serveModel(path: String, bytes: ByteArray = ByteArray(16)) {
        File("target/server/nn/$path").apply { parentFile!!.mkdirs() }.writeBytes(bytes)
    }

}
