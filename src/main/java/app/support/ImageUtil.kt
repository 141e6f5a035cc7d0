package app.support

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.view.View
import com.caltefen.fitpix.R
import java.io.File
import java.io.FileOutputStream

object ImageUtil {
    /**
     * Draws the view into a bitmap whose longer side is at most maxSide pixels.
     */
    @JvmStatic
    fun captureBitmap(view: View, maxSide: Int): Bitmap {
        val w = view.width.coerceAtLeast(1)
        val h = view.height.coerceAtLeast(1)
        val scale = minOf(1f, maxSide.toFloat() / maxOf(w, h))
        val bitmap = Bitmap.createBitmap((w * scale).toInt().coerceAtLeast(1), (h * scale).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.scale(scale, scale)
        view.draw(canvas)
        return bitmap
    }

    /**
     * Writes the bitmap as a JPEG into Pictures/<app name>; returns the file, or null on failure.
     */
    @JvmStatic
    fun saveBitmapToFile(bitmap: Bitmap?, context: Context): File? {
        if (bitmap == null) return null
        return try {
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), context.getString(R.string.app_name))
            if (!dir.exists() && !dir.mkdirs()) return null
            val file = File(dir, "IMG_" + System.currentTimeMillis() + ".jpg")
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            file
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
