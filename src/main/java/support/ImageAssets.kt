package support

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

/** Bitmaps shipped under the app's assets folder. */
object ImageAssets {
    /** Decodes the asset at path, e.g. "splash/icons/mask1.png". */
    @JvmStatic
    fun load(context: Context, path: String): Bitmap =
        context.assets.open(path).use { BitmapFactory.decodeStream(it) }
}
