/*
 * Draws a pair of draggable shaded curtains over an image, either from the top and bottom or from
 * the left and right, and reports where their inner edges sit. Callers pass content size and
 * starting edges in through setContentSize and setCurtainBounds. On each layout, the view works
 * out borders that inset the centred content by 30 px and pulls any unset or stray edge back
 * inside them. Touch events then move one or both edges within those borders, and onDraw paints
 * whichever pair the orientation selects.
 */
package com.caltefen.lovecollage.editor.featuresfoto.beauty

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import app.beauty.Orientation
import app.support.DensityUtil
import com.caltefen.fitpix.R

class CurtainView: View {
    private val curtainPaint = Paint()
    private val knobPaint = Paint()
    private val outlinePaint = Paint()

    private var touchDownY = 0F
    private var touchDownX = 0F

    private var startHandleTouched = false
    private var endHandleTouched = false
    private var leftHandleTouched = false
    private var rightHandleTouched = false

    /**
     * Edge positions are in view pixels; the value -1 marks an edge as unset, and onLayout
     * replaces it.
     */
    private var topEdge = 0f
    private var bottomEdge = 0f
    /**
     * Borders keep these placeholder values until updateBorders runs on the first layout.
     */
    private var topBorder = 3f
    private var bottomBorder = 3f

    private var leftEdge = 0f
    private var rightEdge = 0f
    private var leftBorder = 3f
    private var rightBorder = 3f

    /**
     * This one value is the knob radius, the hit slop and the minimum gap between the two edges.
     */
    private var handleSize = 35F
    /**
     * A null size counts as 0 in updateBorders, but getEndEdge falls back to the view width
     * instead.
     */
    private var contentWidth: Int? = null
    private var contentHeight: Int? = null

    private var orientation: Orientation = Orientation.VERTICAL

    init {
        outlinePaint.style = Paint.Style.FILL
        curtainPaint.color = ContextCompat.getColor(context, R.color.purple_50018E)
        knobPaint.color = ContextCompat.getColor(context, R.color.fitpix_purple)
        outlinePaint.color = ContextCompat.getColor(context, R.color.white)
        outlinePaint.style = Paint.Style.STROKE
        outlinePaint.strokeWidth = 5f
    }

    /**
     * The view has only this attribute-taking constructor, so it is meant to be inflated from a
     * layout.
     */
    constructor(context: Context, attr: AttributeSet) : super(context, attr)

    /**
     * Centres the content in the view and insets it by 30 px to get the allowed edge range. For
     * example, height 1000 with content 600 gives (1000-600)/2 + 30 = 230 for the top and 1000 -
     * 230 = 770 for the bottom.
     */
    private fun updateBorders() {
        val contentWidth = contentWidth ?: 0
        val contentHeight = contentHeight ?: 0

        // The subtraction and halving are integer division, so an odd gap loses half a pixel
        // before the 30f is added.
        val topBorder = (height - contentHeight) / 2 + 30f
        this.topBorder = when {
            topBorder > 0 -> topBorder
            else -> 30f
        }

        val bottomBorder = height - ((height - contentHeight) / 2 + 30f)
        this.bottomBorder = when {
            // Content taller than the view makes the formula overshoot, so the border falls back
            // to 30 px from the edge. Height 800 with content 1000 gives top -70, so the top
            // becomes 30, and bottom 870, so the bottom becomes 770.
            bottomBorder > 0 && bottomBorder < height -> bottomBorder
            else -> height - 30f
        }

        val leftBorder = (width - contentWidth) / 2 + 30f
        this.leftBorder = when {
            leftBorder > 0 -> leftBorder
            else -> 30f
        }

        // Unlike the left border, this halves in float, so width 1081 with content 600 gives 810.5
        // here against a left border of 270.
        val rightBorder = width - (width - contentWidth) / 2f - 30f
        this.rightBorder = when {
            rightBorder > 0 && rightBorder < width -> rightBorder
            else -> width - 30f
        }

        Log.d("body", "width: $width")
        Log.d("body", "height: $height")
        Log.d("body", "topBorder: ${this.topBorder}")
        Log.d("body", "bottomBorder: ${this.bottomBorder}")
        Log.d("body", "leftBorder: ${this.leftBorder}")
        Log.d("body", "rightBorder: ${this.rightBorder}")
    }

    /**
     * Shades from the bottom edge down to the view's bottom, with a knob centred horizontally on
     * that edge.
     */
    private fun drawBottomCurtain(canvas: Canvas?) {
        val centerPosition = (width / 2).toFloat()
        val lineLength = handleSize / 3

        canvas?.drawRect(0F, bottomEdge, width.toFloat(), height.toFloat(), curtainPaint)
        canvas?.drawCircle(centerPosition, bottomEdge, handleSize, knobPaint)
        // Together with the next line, this forms an upward-pointing caret inside the knob, about
        // 35 px wide and 23 px tall at the default handle size.
        canvas?.drawLine(
            centerPosition,
            bottomEdge - lineLength,
            centerPosition - handleSize / 2,
            bottomEdge + lineLength,
            outlinePaint
        )
        canvas?.drawLine(
            centerPosition,
            bottomEdge - lineLength,
            centerPosition + handleSize / 2,
            bottomEdge + lineLength,
            outlinePaint
        )
    }

    /**
     * Shades from x 0 to the left edge, with the knob at mid-height. The two lines meet at
     * leftEdge + lineLength to form a right-pointing chevron.
     */
    private fun drawLeftCurtain(canvas: Canvas?) {
        val centerPosition = (height / 2).toFloat()
        val lineLength = handleSize / 3

        canvas?.drawRect(0F, 0F, leftEdge, height.toFloat(), curtainPaint)
        canvas?.drawCircle(leftEdge, centerPosition, handleSize, knobPaint)
        canvas?.drawLine(
            leftEdge - lineLength,
            centerPosition - lineLength,
            leftEdge + lineLength,
            centerPosition,
            outlinePaint
        )
        canvas?.drawLine(
            leftEdge - lineLength,
            centerPosition + lineLength,
            leftEdge + lineLength,
            centerPosition,
            outlinePaint
        )
    }

    /**
     * Mirrors the left curtain: the shading runs to the view's right side and the chevron points
     * left, towards the centre.
     */
    private fun drawRightCurtain(canvas: Canvas?) {
        val centerPosition = (height / 2).toFloat()
        val lineLength = handleSize / 3

        canvas?.drawRect(rightEdge, 0F, width.toFloat(), height.toFloat(), curtainPaint)
        canvas?.drawCircle(rightEdge, centerPosition, handleSize, knobPaint)
        canvas?.drawLine(
            rightEdge + lineLength,
            centerPosition - lineLength,
            rightEdge - lineLength,
            centerPosition,
            outlinePaint
        )
        canvas?.drawLine(
            rightEdge + lineLength,
            centerPosition + lineLength,
            rightEdge - lineLength,
            centerPosition,
            outlinePaint
        )
    }

    /**
     * The lines meet below the top edge, so this chevron points down, towards the content.
     */
    private fun drawTopCurtain(canvas: Canvas?) {
        val centerPosition = (width / 2).toFloat()
        val lineLength = handleSize / 3

        canvas?.drawRect(0F, 0F, width.toFloat(), topEdge, curtainPaint)
        canvas?.drawCircle(centerPosition, topEdge, handleSize, knobPaint)
        canvas?.drawLine(
            centerPosition - handleSize / 2,
            topEdge - lineLength,
            centerPosition,
            topEdge + lineLength,
            outlinePaint
        )
        canvas?.drawLine(
            centerPosition + handleSize / 2,
            topEdge - lineLength,
            centerPosition,
            topEdge + lineLength,
            outlinePaint
        )
    }

    /**
     * The start corner is (0, top) when horizontal and (left, 0) when vertical, truncated to whole
     * pixels.
     */
    fun getStartEdge(): Pair<Int, Int> {
        val startPosX = 0
        val startPosY = 0

        return if (orientation == Orientation.HORIZONTAL) {
            Pair(startPosX, topEdge.toInt())
        } else {
            Pair(leftEdge.toInt(), startPosY)
        }
    }

    /**
     * When horizontal, x is the content width if one is set, otherwise the view width; when
     * vertical, it is (right, view height).
     */
    fun getEndEdge(): Pair<Int, Int> {
        val endPosX = width
        val endPosY = height

        return if (orientation == Orientation.HORIZONTAL) {
            val customEndPosX = contentWidth ?: endPosX
            Pair(customEndPosX, bottomEdge.toInt())
        } else {
            Log.d("curtain", "right: $endPosY")
            Log.d("curtain", "curtainRightX: $rightEdge")
            Pair(rightEdge.toInt(), endPosY)
        }
    }

    /**
     * Only stores the size. Borders change on the next onLayout, because nothing here asks for a
     * layout or a redraw.
     */
    fun setContentSize(newWidth: Int?, newHeight: Int?) {
        Log.d("body", "width: $newWidth")
        Log.d("body", "height: $newHeight")

        contentWidth = newWidth
        contentHeight = newHeight

    }
    /**
     * Edges are stored as given and only redrawn. They are not checked against the borders until
     * the next onLayout, and -1 leaves an edge for onLayout to place.
     */
    fun setCurtainBounds(type: Orientation, left: Int, right: Int, top: Int, bottom: Int) {
        orientation = type

        Log.d("body", "left: $left")
        Log.d("body", "right: $right")
        Log.d("body", "top: $top")
        Log.d("body", "bottom: $bottom")

        leftEdge = left.toFloat()
        rightEdge = right.toFloat()

        topEdge = top.toFloat()
        bottomEdge = bottom.toFloat()

        invalidate()
    }

    /**
     * Only the pair of curtains that matches the current orientation is painted; the other pair's
     * edges are kept but ignored.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        
        if (orientation == Orientation.HORIZONTAL) {
            drawTopCurtain(canvas)
            drawBottomCurtain(canvas)
        } else {
            drawLeftCurtain(canvas)
            drawRightCurtain(canvas)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        updateBorders()

        // Edges that are unset or outside the borders move 80dp inside them, or onto the border if that would cross the opposite edge
        val bottomPending = bottomEdge == -1f || bottomEdge > bottomBorder
        if (topEdge == -1f || topEdge < topBorder) {
            topEdge = topBorder + DensityUtil.dpToPx(context, 80)
            if (!bottomPending && topEdge >= bottomEdge) topEdge = topBorder
        }
        if (bottomEdge == -1f || bottomEdge > bottomBorder) {
            bottomEdge = bottomBorder - DensityUtil.dpToPx(context, 80)
            if (bottomEdge <= topEdge) bottomEdge = bottomBorder
        }

        val rightPending = rightEdge == -1f || rightEdge > rightBorder
        if (leftEdge == -1f || leftEdge < leftBorder) {
            leftEdge = leftBorder + DensityUtil.dpToPx(context, 80)
            if (!rightPending && leftEdge >= rightEdge) leftEdge = leftBorder
        }
        if (rightEdge == -1f || rightEdge > rightBorder) {
            rightEdge = rightBorder - DensityUtil.dpToPx(context, 80)
            if (rightEdge <= leftEdge) rightEdge = rightBorder
        }

    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (orientation == Orientation.HORIZONTAL) {
                    touchDownY = event.y

                    // Each down event rewrites only the two flags for the current orientation;
                    // ACTION_UP clears nothing.
                    startHandleTouched = touchDownY <= topEdge + handleSize / 2
                    endHandleTouched = touchDownY >= bottomEdge - handleSize / 2
                } else {
                    touchDownX = event.x

                    leftHandleTouched = touchDownX <= leftEdge + handleSize / 2
                    rightHandleTouched = touchDownX >= rightEdge - handleSize / 2
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (orientation == Orientation.HORIZONTAL) {
                    // A move is ignored, not clamped, when it would bring the edges within
                    // handleSize of each other or reach a border. The edge then stays at its last
                    // accepted position.
                    if (startHandleTouched && event.y < (bottomEdge - handleSize) && event.y > topBorder) {
                        topEdge = event.y
                    }
                    if (endHandleTouched && event.y > (topEdge + handleSize) && event.y < bottomBorder) {
                        bottomEdge = event.y
                    }
                } else {
                    if (leftHandleTouched && event.x < (rightEdge - handleSize) && event.x > leftBorder) {
                        leftEdge = event.x
                    }
                    if (rightHandleTouched && event.x > (leftEdge + handleSize) && event.x < rightBorder) {
                        rightEdge = event.x
                    }
                }
                // The view is redrawn on every move, even when neither edge changed.
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
            }
            else -> return super.onTouchEvent(event)
        }

        // Returning true for the down event makes the view receive the rest of the gesture.
        return true
    }
}
