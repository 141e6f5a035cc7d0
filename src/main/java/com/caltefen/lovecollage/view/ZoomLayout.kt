/*
 * Pinch-zooms and pans the layout's first child by setting that child's scale and translation,
 * with the scale kept between 1 and 5 and the offset clamped to what that scale allows. One touch
 * listener runs a small state machine (NONE, DRAG, ZOOM) and passes every event to a
 * ScaleGestureDetector, whose callbacks on this same object update the scale and the mode.
 * onInterceptTouchEvent records the drag origin on the first touch and takes the gesture away from
 * children once a second finger moves. The offset at each finger lift is kept, so the next drag
 * continues from where the last one ended.
 */
package com.caltefen.lovecollage.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.ScaleGestureDetector.OnScaleGestureListener
import android.view.View
import android.widget.FrameLayout
import kotlin.math.sign

class ZoomLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), OnScaleGestureListener {
    
    /**
     * A value of 0 means there is no previous step; onScale applies a factor only when its sign
     * matches the last factor it kept.
     */
    private var lastScaleFactor:Float = 0f
    private var multiTouch: Boolean = false
    private var dragStartX: Float = 0f
    private var dragStartY: Float = 0f
    /**
     * Offset being applied to the child; it is recomputed on each move and clamped before
     * applyTransform writes it.
     */
    private var translationX:Float = 0f
    private var translationY:Float = 0f
    /**
     * Offset at the last ACTION_UP; a new drag starts from here rather than from zero.
     */
    private var savedTranslationX:Float = 0f
    private var savedTranslationY:Float = 0f
    
    private var touchMode = TouchMode.NONE
    private var scale = 1.0f

    private var zoomEndListener: ZoomEndListener? = null
    private var zoomEnabled = true

    /**
     * Only the first child is scaled and moved; any other children are left as they are.
     */
    private val child: View
        get() = getChildAt(0)

    private enum class TouchMode {
        NONE, DRAG, ZOOM
    }
    
    init {
        setupTouch(context)
    }
    
    /**
     * Skipped while zoom is disabled, so gestures then change internal state but not the child;
     * setScale writes to the child directly and is not affected by this check.
     */
    private fun applyTransform() {
        if (!zoomEnabled) {
            return
        }
        child.scaleX = scale
        child.scaleY = scale
        child.translationX = translationX
        child.translationY = translationY
    }
    
    @SuppressLint("ClickableViewAccessibility")
    private fun setupTouch(context: Context) {
        val scaleDetector = ScaleGestureDetector(context, this)
        setOnTouchListener { view, motionEvent ->
            when (motionEvent.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> {
                    Log.i("ZoomLayout", "DOWN")

                    // At scale 1 there is nothing to pan, so a single touch does not enter DRAG.
                    if (scale > 1.0f) {
                        touchMode = TouchMode.DRAG
                        // Storing the touch point minus the saved offset makes a later move give
                        // the saved offset plus the finger's travel: with a saved offset of 100, a
                        // touch down at x 300 gives 200, and a move to 350 gives 150.
                        dragStartX = motionEvent.x - savedTranslationX
                        dragStartY = motionEvent.y - savedTranslationY
                    }
                }
                MotionEvent.ACTION_UP -> {
                    Log.i("ZoomLayout", "UP")
                    touchMode = TouchMode.NONE
                    savedTranslationX = translationX
                    savedTranslationY = translationY
                }
                MotionEvent.ACTION_POINTER_DOWN -> {
                    Log.d("Zooming", "ACTION_POINTER_DOWN_ZL_1")
                    touchMode = TouchMode.ZOOM
                }
                // Lifting one of several fingers falls back to panning with the fingers that
                // remain.
                MotionEvent.ACTION_POINTER_UP -> touchMode = TouchMode.DRAG
                MotionEvent.ACTION_MOVE -> {

                    Log.d("Zooming", "ACTION_MOVE_ZL_1")
                    if ((touchMode == TouchMode.DRAG || touchMode == TouchMode.ZOOM)) {
                        Log.i("ZoomLayout", "ACTION_MOVE")
                        translationX = motionEvent.x - dragStartX
                        translationY = motionEvent.y - dragStartY
                    }
                }
            }

            // The detector runs after the switch, so onScaleBegin and onScaleEnd can override the
            // mode set above for this event.
            scaleDetector.onTouchEvent(motionEvent)

            if ((touchMode == TouchMode.DRAG && scale >= 1f) || touchMode == TouchMode.ZOOM) {
                // Keeps a scrolling parent from intercepting the gesture while panning or zooming.
                parent.requestDisallowInterceptTouchEvent(true)
                // Keep the scaled child from being dragged past its own edges
                val maxTranslationX = ((child.width.toFloat() - child.width.toFloat() / scale) / 2 * scale)
                val maxTranslationY = ((child.height.toFloat() - child.height.toFloat() / scale) / 2 * scale)
                // The bound works out to width × (scale − 1) / 2: a width of 1000 at scale 2 gives
                // 500, so translationX stays within −500..500; at scale 1 the bound is 0 and
                // panning is locked.
                translationX = Math.min(Math.max(translationX, -maxTranslationX), maxTranslationX)
                translationY = Math.min(Math.max(translationY, -maxTranslationY), maxTranslationY)
                Log.i("ZoomLayout", "Width: ${child.width}, scale $scale, dx $translationX, max $maxTranslationX")
                applyTransform()
            }

            // Consuming every event keeps the following MOVE and UP events coming to this
            // listener.
            true
        }
    }

    fun setZoomEndListener(listener: ZoomEndListener?) {
        zoomEndListener = listener
    }

    fun setZoomEnabled(isEnabled: Boolean) {
        zoomEnabled = isEnabled
    }

    /**
     * Resets every offset and writes the scale straight to the child, without clamping to 1..5 and
     * even while zoom is disabled; the result is always true.
     */
    fun setScale(scale: Float): Boolean {
        this.scale = scale
        this.translationX = 0f
        this.translationY = 0f
        this.savedTranslationX = 0f
        this.savedTranslationY = 0f
        child.scaleX = this.scale
        child.scaleY = this.scale
        child.translationX = this.translationX
        child.translationY = this.translationY
        return true
    }

    /**
     * Returning true hands the rest of the gesture to this layout's own touch listener, which then
     * never sees ACTION_DOWN; that is why the drag origin is also recorded here.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        if (!zoomEnabled) {
            return false
        }
        Log.i("ZoomLayout", "onInterceptTouchEvent $ev")
        ev!!.let {
            when (it.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> {
                    if (scale > 1.0f) {
                        dragStartX = it.x - savedTranslationX
                        dragStartY = it.y - savedTranslationY
                    }
                }
                MotionEvent.ACTION_POINTER_DOWN -> {
                    Log.d("Zooming", "ACTION_POINTER_DOWN_ZL")
                    multiTouch = true
                }
                MotionEvent.ACTION_MOVE -> {
                    Log.d("Zooming", "ACTION_MOVE_ZL")
                    // Only a move with two or more fingers is taken from the children, so taps and
                    // single-finger moves still reach them.
                    if (ev.pointerCount > 1) {
                        touchMode = TouchMode.DRAG
                        return true
                    }
                }
            }
        }

        return false
    }

    override fun onScale(scaleDetector: ScaleGestureDetector): Boolean {
        val scaleFactor = scaleDetector.scaleFactor

        Log.i("ZoomLayout", "onScale"+scaleFactor)

        // A factor whose sign differs from the last kept one is dropped and the memory is cleared,
        // so the factor after it is applied again.
        if (lastScaleFactor == 0f || (sign(scaleFactor) == sign(lastScaleFactor))) {
            // Clamped to 1..5: scale 4 with factor 1.5 gives 6, which is kept as 5; scale 1.2 with
            // factor 0.5 gives 0.6, which is kept as 1.
            var newScale = Math.min(scale * scaleFactor, 5f)
            newScale = Math.max(1f, newScale)
            scale = newScale
            lastScaleFactor = scaleFactor
        } else {
            lastScaleFactor = 0f
        }
        return true
    }

    override fun onScaleBegin(scaleDetector: ScaleGestureDetector): Boolean {
        Log.i("ZoomLayout", "onScaleBegin")
        touchMode = TouchMode.ZOOM
        return true
    }

    /**
     * Going back to NONE stops further moves from panning until an ACTION_DOWN or
     * ACTION_POINTER_UP sets DRAG again.
     */
    override fun onScaleEnd(scaleDetector: ScaleGestureDetector) {
        Log.i("ZoomLayout", "onScaleEnd")
        touchMode = TouchMode.NONE
        zoomEndListener?.onZoomEnd()
    }
}
