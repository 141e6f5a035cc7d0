/*
 * Crops a bitmap region, clamping a negative origin to zero and the size to the bitmap's edges.
 */
package app.image

import android.graphics.Bitmap

fun Bitmap.crop(posX: Int, posY:Int, width: Int, height: Int): Bitmap {
    var pX = posX
    if(pX < 0) {
        pX = 0
    }
    var pY = posY
    if(pY < 0) {
        pY = 0
    }
    // With posX -5 and width 20, pX is 0 and the width is 15.
    var modWidth = posX + width - pX
    if(posX + width >= this.width) {
        modWidth = this.width - pX
    }
    var modHeight = posY + height - pY
    if(posY + height >= this.height) {
        modHeight = this.height - pY
    }
    return Bitmap.createBitmap(
        this,
        pX,
        pY,
        modWidth,
        modHeight
    )
}
