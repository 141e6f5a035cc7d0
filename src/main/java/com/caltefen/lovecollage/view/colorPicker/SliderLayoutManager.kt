/*
 * Lays items out in a horizontal row and snaps the nearest item to the center after a fling. After
 * every layout pass and scroll step, it shrinks each item by how far it sits from the center. When
 * scrolling comes to rest, it finds the child whose center is closest to the RecyclerView's center
 * and reports that child's layout position to the listener. The RecyclerView reference is captured
 * on attach, so the selection step depends on the manager being attached first.
 */
package com.caltefen.lovecollage.view.colorPicker

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSnapHelper
import kotlin.math.abs
import kotlin.math.sqrt

open class SliderLayoutManager(context: Context): LinearLayoutManager(context) {

    private lateinit var recyclerView: RecyclerView

    private var onItemSelectedListener: OnItemSelectedListener? = null

    interface OnItemSelectedListener {
        fun onItemSelected(layoutPosition: Int)
    }

    init {
        orientation = HORIZONTAL
    }

    private fun getCenterX(): Int = (recyclerView.right - recyclerView.left) / 2

    override fun onAttachedToWindow(recyclerView: RecyclerView?) {
        super.onAttachedToWindow(recyclerView)
        this.recyclerView = recyclerView!!
        LinearSnapHelper().attachToRecyclerView(this.recyclerView)
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State) {
        super.onLayoutChildren(recycler, state)
        // Rescaling after layout as well as after scrolling keeps item sizes in step with their
        // positions when the data changes without a scroll.
        scaleItems()
    }

    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
        return if (orientation == LinearLayoutManager.HORIZONTAL) {
            val scrolled = super.scrollHorizontallyBy(dx, recycler, state)
            scaleItems()
            scrolled
        }
        else {
            // Returning 0 reports no horizontal movement once the orientation has been switched to
            // vertical.
            0
        }
    }

    override fun onScrollStateChanged(scrollState: Int) {
        super.onScrollStateChanged(scrollState)
        if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
            val recyclerViewCenterX = getCenterX()
            // Starting at the full width means a child counts only if its center is closer than
            // that; when no child qualifies, the listener receives NO_POSITION.
            var minDistance = recyclerView.width
            var position = RecyclerView.NO_POSITION
            for (i in 0 until recyclerView.childCount) {
                val child = recyclerView.getChildAt(i)
                val childCenterX = getDecoratedLeft(child) + (getDecoratedRight(child) - getDecoratedLeft(child)) / 2
                val newDistance = abs(childCenterX - recyclerViewCenterX)
                if (newDistance < minDistance) {
                    minDistance = newDistance
                    position = recyclerView.getChildLayoutPosition(child)
                }
            }
            onItemSelectedListener?.onItemSelected(position)
        }
    }

    // Shrinks items the further they are from the horizontal center
    private fun scaleItems() {
        val mid = this.width / 2.0f
        for (i in 0 until childCount) {
            val child = getChildAt(i)!!
            val childMid = (getDecoratedLeft(child) + getDecoratedRight(child)) / 2.0f
            // The scale drops with the square root of the distance as a share of the width: at
            // width 1000, a child centered 250 away gives 1 − 0.66 × 0.5 = 0.67, while the
            // centered item stays at 1.
            val scale = 1 - 0.66f * sqrt((Math.abs(mid - childMid) / this.width).toDouble()).toFloat()
            child.scaleX = scale
            child.scaleY = scale
        }
    }

    fun setOnItemSelectedListener(onItemSelectedListener: OnItemSelectedListener?) {
        this.onItemSelectedListener = onItemSelectedListener
    }
}
