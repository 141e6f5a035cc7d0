/*
 * Holds a region's origin and size as four integer values.
 */
package app.image

data class BitmapParams(
    val posX: Int,
    val posY: Int,
    val width: Int,
    val height: Int
)
