package com.caltefen.lovecollage.main.activity.modeltools

import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import art.gallery.ArtFragment
import com.caltefen.billinglib.ui.PaywallActivity
import com.caltefen.fitpix.R
import com.caltefen.lovecollage.view.PhotoEditorView
import com.caltefen.lovecollage.main.activity.modeltools.Editor.await
import com.caltefen.lovecollage.main.activity.modeltools.Editor.shown
import com.caltefen.lovecollage.main.activity.modeltools.Editor.tool
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Art from the tool strip: a style's model is downloaded and run, its intensity set, the result saved to the editor; a premium style asks to unlock. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ArtToolTest {
    @Test
    fun styleIsDownloadedAppliedAndSavedPremiumAsksToUnlock() {
        Editor.serveModel("art/kandinsky_exp1_default_512_512.tflite")
        Editor.serveModel("art/fire_exp1_default_512_512.tflite")
        val photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val editor = Editor.open(photo)
        val before = Color.red(editor.shown()!!.getPixel(150, 100))

        val art = editor.tool("Art", ArtFragment::class.java)
        val root = art.requireView()
        val styles = root.findViewById<RecyclerView>(R.id.recyclerView)
        Editor.pass(3000)
        Editor.tapRow(styles, 1, R.id.art)
        val seekBar = await { root.findViewById<SeekBar>(R.id.seekBar).takeIf { it.visibility == View.VISIBLE } }!!
        val preview = root.findViewById<PhotoEditorView>(R.id.photoEditorView)
        val atDefault = preview.currentBitmap
        // The user drags the intensity down to 20, lets go and waits for the tool to show it (it blends off the main thread).
        seekBar.progress = 20
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        await { preview.currentBitmap?.takeIf { it !== atDefault } }
        root.findViewById<View>(R.id.imgSave).performClick()
        await { editor.shown()?.takeIf { Color.red(it.getPixel(150, 100)) != before } }
        val styled = Color.red(editor.shown()!!.getPixel(150, 100))
        // The stand-in model answers a nearly black image; at intensity 0.2 the photo keeps about 4/5 of its brightness.
        assertTrue("red $styled", styled in 180..230)
        assertFalse(art.isAdded)

        val premium = editor.tool("Art", ArtFragment::class.java)
        Editor.pass(3000)
        // Every fifth style after the first is premium.
        Editor.tapRow(premium.requireView().findViewById(R.id.recyclerView), 5, R.id.art)
        await { premium.requireView().findViewById<View>(R.id.imgPremium).takeIf { it.visibility == View.VISIBLE } }
        premium.requireView().findViewById<View>(R.id.imgSave).performClick()
        Editor.pass(100)
        val paywall = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertNotNull(paywall)
        assertEquals(PaywallActivity::class.java.name, paywall.component!!.className)
        assertTrue(paywall.getBooleanExtra("UNLOCK", false))
        premium.requireView().findViewById<View>(R.id.imgClose).performClick()
        Editor.pass(100)
        assertFalse(premium.isAdded)
        assertEquals(styled, Color.red(editor.shown()!!.getPixel(150, 100)))
    }
}
