package app.support

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.TypedValue

object DensityUtil {
    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).toInt()

    /**
     * Turns a bitmap upright by its EXIF orientation value (1 to 8); other values return it as is.
     */
    @JvmStatic
    fun rotateBitmap(bitmap: Bitmap?, orientation: Int): Bitmap? {
        if (bitmap == null) return null
        val matrix = Matrix()
        when (orientation) {
            2 -> matrix.setScale(-1f, 1f)
            3 -> matrix.setRotate(180f)
            4 -> { matrix.setRotate(180f); matrix.postScale(-1f, 1f) }
            5 -> { matrix.setRotate(90f); matrix.postScale(-1f, 1f) }
            6 -> matrix.setRotate(90f)
            7 -> { matrix.setRotate(-90f); matrix.postScale(-1f, 1f) }
            8 -> matrix.setRotate(-90f)
            else -> return bitmap
        }
        val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        if (rotated != bitmap) bitmap.recycle()
        return rotated
    }

    /** The same turn for a bitmap that is known to be there (FloatingWidgetWorker keeps a non-null one). */
    @JvmStatic
    @JvmName("rotateNonNullBitmap")
    fun rotateBitmap(bitmap: Bitmap, orientation: Int): Bitmap = rotateBitmap(bitmap as Bitmap?, orientation)!!
}
