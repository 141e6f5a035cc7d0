/*
 * Draws a single circle, either filled or as an outline, in a view sized exactly to it. The
 * constructor values are copied into the properties and the paint is configured once. Later
 * changes to the properties do not reconfigure the paint or the centre.
 */
package ui.circle

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

class CircleView(
    context: Context,
    circleRadius: Int,
    circleColor: Int,
    drawOnlyStroke: Boolean,
    strokeWidth: Int,
) : View(context) {

    var circleRadius = 30
    var circleColor = 0
    var drawOnlyStroke = false
    var strokeWidth = 0

    private val paint: Paint = Paint()

    private var center = 0f

    init {
        this.circleRadius = circleRadius
        this.circleColor = circleColor
        this.drawOnlyStroke = drawOnlyStroke
        this.strokeWidth = strokeWidth

        configurePaint()
    }

    private fun configurePaint() {
        paint.isAntiAlias = true
        if (drawOnlyStroke) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = strokeWidth.toFloat()
        } else {
            paint.style = Paint.Style.FILL
        }
        paint.color = circleColor

        // Offsetting by half the stroke keeps the outline inside the view. For example, radius 30
        // with stroke 4 gives centre 32 in a 64 px view; integer division turns a stroke of 5 into
        // an offset of 2.
        center = (circleRadius + strokeWidth / 2).toFloat()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawCircle(center, center, circleRadius.toFloat(), paint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Replaces the parent's measurement with the circle's diameter plus stroke, so the measure
        // specs have no effect on the size.
        setMeasuredDimension(circleRadius * 2 + strokeWidth, circleRadius * 2 + strokeWidth)
    }

}
