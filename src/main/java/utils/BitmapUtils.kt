package utils

import android.content.Context
import android.graphics.Bitmap

object BitmapUtils {
    /** A copy of bitmap scaled (with filtering) to exactly width x height. */
    @JvmStatic
    fun resize(bitmap: Bitmap, width: Int, height: Int): Bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true)
}

/** True on a device whose smallest side is at least 600 dp. */
fun isTablet(context: Context): Boolean = context.resources.configuration.smallestScreenWidthDp >= 600
