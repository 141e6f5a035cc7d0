package com.caltefen.lovecollage.main.activity.modeltools

import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.widget.SeekBar
import androidx.lifecycle.ViewModelProvider
import app.photoeditor.SelfieDialog
import app.photoeditor.SelfieViewModel
import com.caltefen.fitpix.R
import com.caltefen.lovecollage.main.activity.EditImageActivity
import com.caltefen.lovecollage.main.activity.modeltools.Editor.await
import com.caltefen.lovecollage.main.activity.modeltools.Editor.shown
import com.caltefen.lovecollage.main.activity.modeltools.Editor.tool
import com.caltefen.lovecollage.view.PhotoEditorView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** Selfie from the tool strip: lips, bokeh, skin, eyes, hair, brows, teeth and face are applied to the editor's photo. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SelfieToolTest {
    private lateinit var editor: EditImageActivity
    private lateinit var selfie: SelfieDialog
    private lateinit var root: View

    private fun <T : View> view(id: Int): T = root.findViewById(id)

    private fun model() = ViewModelProvider(selfie).get(SelfieViewModel::class.java)

    /** Results the dialog has been handed to show (a recolour paints the same bitmap again). */
    private var results = 0

    /** Runs [action] and waits until the dialog is handed its new result. */
    private fun result(action: () -> Unit) {
        val seen = results
        action()
        assertNotNull(await { model().processedBitmap.value?.takeIf { results > seen } })
        Editor.pass(200)
    }

    /** The user drags [bar] to [progress] and lets go. */
    private fun drag(bar: SeekBar, progress: Int) {
        val listener = shadowOf(bar).onSeekBarChangeListener
        listener.onStartTrackingTouch(bar)
        bar.progress = progress
        listener.onStopTrackingTouch(bar)
        Editor.pass(200)
    }

    private fun pickColor(position: Int) = result { Editor.tapRow(view(R.id.rvColors), position, R.id.color) }

    /** Save hands the result to the editor; the dialog goes back to its tools. */
    private fun saveToEditor() {
        val before = editor.shown()
        view<View>(R.id.imgSave).performClick()
        assertNotNull(await { editor.shown()?.takeIf { it !== before } })
        await { view<View>(R.id.imgSave).takeIf { it.visibility != View.VISIBLE } }
    }

    private fun Bitmap.at(x: Float, y: Float) = getPixel((width * x).toInt(), (height * y).toInt())

    @Test
    fun eachToolRunsOnTheFace() {
        for (name in listOf("ps2_256.tflite", "ps2.tflite", "f2_256.tflite", "bh_512.tflite")) Editor.serveModel(name)
        // A light face on a dark ground.
        val photo = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
        for (x in 0 until 300) for (y in 0 until 300) photo.setPixel(x, y, if ((x - 150) * (x - 150) + (y - 150) * (y - 140) < 100 * 100) Color.rgb(230, 190, 160) else Color.rgb(30, 40, 60))
        editor = Editor.open(photo)
        selfie = editor.tool("Selfie", SelfieDialog::class.java)
        root = selfie.requireView()
        await { view<PhotoEditorView>(R.id.photoEditorView).glSurfaceView.renderViewport.width.takeIf { it > 0 } }
        Editor.pass(1000)
        model().processedBitmap.observeForever { results++ }

        // Lips as the first tool recolour the face.
        result { view<View>(R.id.wrapLips).performClick() }
        pickColor(2)
        result { drag(view(R.id.colorSeekBar), 50) }
        saveToEditor()
        val lips = editor.shown()!!
        assertNotEquals(photo.at(0.5f, 0.5f), lips.at(0.5f, 0.5f))

        // Bokeh blurs the ground up to the face's top edge (y 0.15) and keeps the face sharp.
        result { view<View>(R.id.wrapBackground).performClick() }
        result { view<SeekBar>(R.id.intensitySeekBar).progress = 10 }
        saveToEditor()
        assertNotEquals(lips.at(0.5f, 0.14f), editor.shown()!!.at(0.5f, 0.14f))
        assertEquals(lips.at(0.5f, 0.16f), editor.shown()!!.at(0.5f, 0.16f))

        result { view<View>(R.id.wrapSkin).performClick() }
        result { drag(view(R.id.intensitySeekBar), 120) }
        saveToEditor()

        result { view<View>(R.id.wrapEye).performClick() }
        result { drag(view(R.id.intensitySeekBar), 5) }
        saveToEditor()

        result { view<View>(R.id.wrapHair).performClick() }
        pickColor(1)
        saveToEditor()
        result { view<View>(R.id.wrapBrows).performClick() }
        pickColor(1)
        result { drag(view(R.id.intensitySeekBar), 40) }
        saveToEditor()
        result { view<View>(R.id.wrapTeeth).performClick() }
        result { drag(view(R.id.intensitySeekBar), 60) }
        saveToEditor()

        view<View>(R.id.wrapFace).performClick()
        await { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View>(R.id.btnDone) }!!.performClick()
        val bar = view<SeekBar>(R.id.intensitySeekBar)
        shadowOf(bar).onSeekBarChangeListener.onStartTrackingTouch(bar)
        bar.progress = 10
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        Editor.pass(300)
        saveToEditor()

        view<View>(R.id.imgClose).performClick()
        Editor.pass(200)
        assertFalse(selfie.isAdded)

        // Opened again, it works on the editor's photo as it is now, with the saved tools.
        val now = editor.shown()!!
        selfie = editor.tool("Selfie", SelfieDialog::class.java)
        root = selfie.requireView()
        val working = await { view<PhotoEditorView>(R.id.photoEditorView).currentBitmap }!!
        assertEquals(now.at(0.5f, 0.5f), working.at(0.5f, 0.5f))
    }
}
