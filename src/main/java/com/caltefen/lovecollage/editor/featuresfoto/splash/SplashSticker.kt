package com.caltefen.lovecollage.editor.featuresfoto.splash

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import sticker.Sticker

/**
 * A splash or blur shape placed over the photo: mask marks where the photo keeps its colour (or
 * stays sharp), frame is the outline drawn on top, both placed by the sticker's matrix.
 */
class SplashSticker(val mask: Bitmap, val frame: Bitmap) : Sticker() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    override fun draw(canvas: Canvas) {
        canvas.drawBitmap(frame, matrix, paint)
    }

    override fun getWidth(): Int = frame.width

    override fun getHeight(): Int = frame.height

    override fun getDrawable(): Drawable = BitmapDrawable(Resources.getSystem(), frame)

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun getAlpha(): Int = paint.alpha
}
