package com.caltefen.lovecollage.editor.filterscolor

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.roundToInt

/**
 * A ruler the user drags sideways to pick a whole number of degrees within a range; the listener
 * hears when a drag starts, each new value, and when it ends.
 */
class DegreeSeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {
    interface ScrollingListener {
        fun onScrollStart()
        fun onScroll(scrollValue: Int)
        fun onScrollEnd()
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 2f; textSize = 28f; textAlign = Paint.Align.CENTER }
    private val tickSpacing = resources.displayMetrics.density * 8
    private var minDegrees = -45
    private var maxDegrees = 45
    private var currentDegrees = 0
    private var lastX = 0f
    private var dragged = 0f
    private var listener: ScrollingListener? = null

    fun setRange(min: Int, max: Int) {
        minDegrees = min
        maxDegrees = max
        setCurrentDegrees(currentDegrees)
    }

    fun setCurrentDegrees(degrees: Int) {
        currentDegrees = degrees.coerceIn(minDegrees, maxDegrees)
        invalidate()
    }

    fun getCurrentDegrees(): Int = currentDegrees

    fun setScrollingListener(listener: ScrollingListener?) {
        this.listener = listener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                dragged = 0f
                listener?.onScrollStart()
            }
            MotionEvent.ACTION_MOVE -> {
                // Dragging left moves the ruler left, which brings larger values under the centre.
                dragged += lastX - event.x
                lastX = event.x
                val steps = (dragged / tickSpacing).roundToInt()
                if (steps != 0) {
                    dragged -= steps * tickSpacing
                    val next = (currentDegrees + steps).coerceIn(minDegrees, maxDegrees)
                    if (next != currentDegrees) {
                        setCurrentDegrees(next)
                        listener?.onScroll(currentDegrees)
                    }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> listener?.onScrollEnd()
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val centerX = width / 2f
        val baseY = height * 0.75f
        for (d in minDegrees..maxDegrees) {
            val x = centerX + (d - currentDegrees) * tickSpacing
            if (x < 0 || x > width) continue
            paint.color = if (d == 0) Color.RED else Color.GRAY
            val top = if (d % 5 == 0) height * 0.35f else height * 0.5f
            canvas.drawLine(x, top, x, baseY, paint)
        }
        paint.color = Color.WHITE
        canvas.drawLine(centerX, height * 0.2f, centerX, baseY, paint)
        canvas.drawText(currentDegrees.toString(), centerX, height * 0.2f, paint)
    }
}
