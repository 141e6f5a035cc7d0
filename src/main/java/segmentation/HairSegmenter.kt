package segmentation

import android.graphics.Bitmap
import app.image.BitmapParams
import app.image.FacePart

/**
 * A model that segments one part of a photo: process runs it on the region given by params and
 * returns the painted bitmap or the mask, getMask hands back the last result of that part as a
 * 512x512 byte mask (row-major, 0xFF inside the part).
 */
abstract class HairSegmenter {
    abstract fun process(
        bitmap: Bitmap,
        handle: Int,
        selectedFunc: FacePart,
        lab: DoubleArray,
        params: BitmapParams,
        alphaFactor: Float?,
    ): Bitmap?

    abstract fun getMask(type: FacePart): ByteArray
}
