/*
 * Stores each delivered bitmap, which may be null, in slot 0 of the caller's array.
 */
package app.beauty

import android.graphics.Bitmap
import com.caltefen.lovecollage.view.BitmapCallback

class BitmapSlotCallbackA(private val bitmaps: Array<Bitmap?>) : BitmapCallback {
    override fun onBitmapReady(saveBitmap: Bitmap?) {
        bitmaps[0] = saveBitmap
    }
}
