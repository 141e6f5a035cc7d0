package com.caltefen.lovecollage.main.activity.modeltools

import android.graphics.Bitmap
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.core.graphics.ColorUtils
import com.caltefen.fitpix.R
import com.caltefen.lovecollage.main.activity.modeltools.Editor.await
import com.caltefen.lovecollage.main.activity.modeltools.Editor.shown
import com.caltefen.lovecollage.main.activity.modeltools.Editor.tool
import face.FaceDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Face from the tool strip: hair colour and skin smoothing through their downloaded models, reshape by dragging, save to the editor. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FaceToolTest {
    private fun touch(target: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        target.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    @Test
    fun hairSkinReshapeAndSave() {
        Editor.serveModel("bh_512.tflite")
        Editor.serveModel("f2_256.tflite")
        val photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        for (x in 0 until 200) for (y in 0 until 200) photo.setPixel(x, y, if (x < 100) Color.WHITE else Color.DKGRAY)
        val editor = Editor.open(photo)
        val face = editor.tool("Face", FaceDialog::class.java)
        val root = face.requireView()
        await { face.cachedBitmap?.takeIf { face.viewModel!!.processing.value == false } }
        val detected = face.storedBitmap

        val busy = face.viewModel!!.processing
        root.findViewById<View>(R.id.btnHair).performClick()
        val coloured = await { face.storedBitmap?.takeIf { it !== detected && busy.value == false } }!!
        // At the bar's 60 white hair takes 60% of the colour's a* and b*, down to the region's last row.
        val red = DoubleArray(3).also { ColorUtils.colorToLAB(Color.parseColor("#F44336"), it) }
        val expected = ColorUtils.LABToColor(100.0, 0.6 * red[1], 0.6 * red[2])
        assertEquals(Color.green(expected).toFloat(), Color.green(coloured.getPixel(60, 160)).toFloat(), 3f)
        assertNotEquals(Color.WHITE, coloured.getPixel(60, coloured.height - 2))
        // The hair is painted over the photo in place; another colour paints it again.
        val hair = coloured.getPixel(60, 160)
        root.findViewById<ViewGroup>(R.id.colorList).getChildAt(0).performClick()
        assertNotNull(await { face.storedBitmap?.takeIf { it.getPixel(60, 160) != hair && busy.value == false } })

        val painted = face.storedBitmap
        root.findViewById<View>(R.id.btnSmooth).performClick()
        assertNotNull(await { face.storedBitmap?.takeIf { it !== painted && busy.value == false } })
        val bar = root.findViewById<SeekBar>(R.id.intensitySeekBar)
        bar.progress = 90
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        Editor.pass(300)
        assertNotNull(await { busy.value?.takeIf { !it } })

        root.findViewById<View>(R.id.btnReshape).performClick()
        val surface = face.glSurfaceView!!
        touch(surface, MotionEvent.ACTION_DOWN, 80f, 80f)
        touch(surface, MotionEvent.ACTION_MOVE, 100f, 90f)
        touch(surface, MotionEvent.ACTION_UP, 100f, 90f)

        val before = editor.shown()
        root.findViewById<View>(R.id.imgSave).performClick()
        assertNotNull(await { editor.shown()?.takeIf { it !== before } })
        Editor.pass(200)
        assertFalse(face.isAdded)
    }
}
