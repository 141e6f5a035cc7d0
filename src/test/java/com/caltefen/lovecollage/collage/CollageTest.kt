package com.caltefen.lovecollage.collage

import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import com.caltefen.fitpix.Launch
import com.caltefen.fitpix.R
import com.caltefen.lovecollage.editor.featuresfoto.puzzle.PuzzleView
import com.caltefen.lovecollage.main.activity.MainActivity
import com.caltefen.lovecollage.main.activity.PuzzleViewActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** The collage editor's jobs, each from the app's start: photos shared to the app open the collage. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CollageTest {
    private val colours = intArrayOf(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA)

    /** Shares [count] photos of distinct colours to the app and follows it to the collage screen. */
    private fun openCollage(count: Int): PuzzleViewActivity {
        Launch.home()
        val app = RuntimeEnvironment.getApplication()
        val uris = (0 until count).map { i ->
            val file = File(app.filesDir, "photo$i.png")
            val photo = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888)
            photo.eraseColor(colours[i % colours.size])
            file.outputStream().use { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }
            Uri.fromFile(file)
        }
        val share = Intent(Intent.ACTION_SEND_MULTIPLE).setClass(app, MainActivity::class.java).setType("image/*")
        share.clipData = ClipData.newUri(app.contentResolver, "photos", uris[0]).apply {
            uris.drop(1).forEach { addItem(ClipData.Item(it)) }
        }
        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        val collage = Launch.start(share, PuzzleViewActivity::class.java)
        val view = collage.findViewById<PuzzleView>(R.id.puzzle_view)
        for (i in 0 until 100) {
            if (view.puzzlePieces.size == view.puzzleLayout.cellCount) break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        return collage
    }

    private fun centre(view: PuzzleView, i: Int): PointF {
        val c = view.puzzleLayout.getCell(i).corners
        return PointF(c.map { it.x }.average().toFloat(), c.map { it.y }.average().toFloat())
    }

    @Test
    fun sharedPhotosFillTheFirstLayoutInOrder() {
        val collage = openCollage(5)
        val view = collage.findViewById<PuzzleView>(R.id.puzzle_view)
        assertEquals(5, view.puzzleLayout.cellCount)
        for (i in 0 until 5) {
            val bitmap = (view.puzzlePieces[i].drawable as BitmapDrawable).bitmap
            assertEquals("piece $i", colours[i], bitmap.getPixel(3, 3))
        }
    }
}
