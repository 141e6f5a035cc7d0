/*
 * Masks one bitmap by another's painted areas and can lay the result over a base bitmap. Both
 * functions draw src2 into a fresh ARGB_8888 bitmap the size of src1. They then draw overlay,
 * stretched to src2's bounds, with DST_ATOP, which keeps src2 pixels only where overlay has alpha.
 * compositeInto then draws that masked layer over src1 with SRC_OVER, while composite returns the
 * masked layer itself. A null overlay makes both return null.
 */
package app.image

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect

object BitmapMerger {
    /**
     * Draws [src2] masked by the painted areas (ones with alpha larger than 0) of [overlay]
     * on top of [src1] and returns [src1] (a mutable copy of it when [src1] is immutable), or null
     * when [overlay] is null.
     */
    fun compositeInto(src1: Bitmap, src2: Bitmap, overlay: Bitmap?): Bitmap? {
        if (overlay == null) {
            return null
        }
        val merged = Bitmap.createBitmap(src1.width, src1.height, Bitmap.Config.ARGB_8888)
        var canvas: Canvas
        try {
            canvas = Canvas(merged)
        } catch (e: IllegalStateException) {
            canvas = Canvas(merged.copy(Bitmap.Config.ARGB_8888, true))
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_ATOP)
        canvas.drawBitmap(src2, 0f, 0f, null)
        // The null source rect takes the whole overlay and scales it to src2's size, so a smaller
        // mask still covers all of src2.
        canvas.drawBitmap(overlay, null, Rect(0, 0, src2.width, src2.height), paint)
        var result = src1
        try {
            canvas = Canvas(src1)
        } catch (e: IllegalStateException) {
            result = src1.copy(Bitmap.Config.ARGB_8888, true)
            canvas = Canvas(result)
        }
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)
        canvas.drawBitmap(merged, 0f, 0f, paint)
        paint.xfermode = null
        return result
    }
    fun composite(src1: Bitmap, src2: Bitmap, overlay: Bitmap?): Bitmap? {
        if (overlay == null) {
            return null
        }
        val merged = Bitmap.createBitmap(src1.width, src1.height, Bitmap.Config.ARGB_8888)
        var canvas: Canvas
        try {
            canvas = Canvas(merged)
        } catch (e: IllegalStateException) {
            canvas = Canvas(merged.copy(Bitmap.Config.ARGB_8888, true))
        }
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_ATOP)
            canvas.drawBitmap(src2, 0f, 0f, null)
            canvas.drawBitmap(overlay, null, Rect(0, 0, src2.width, src2.height), paint)
        // Unlike compositeInto, src1 here only sets the size of the output.
        return merged
    }
}
