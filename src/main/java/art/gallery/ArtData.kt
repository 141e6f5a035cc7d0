/*
 * Holds one list entry: a preview bitmap, a title and an optional model name.
 */
package art.gallery

import android.graphics.Bitmap

data class ArtData(
    val bitmap: Bitmap,
    val title: String = "",
    val modelName: String?
)
