package com.caltefen.lovecollage.editor.featuresfoto.sticker.adapter

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

/**
 * A horizontal strip of tabs for a ViewPager: the tab adapter's tabs follow the pager's page, and
 * the strip scrolls to the selected tab once the pager has moved past the position threshold.
 */
class RecyclerTabLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs) {
    private var positionThreshold = 0.6f

    init {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    }

    fun setUpWithAdapter(tabAdapter: StickerTabAdapter) {
        adapter = tabAdapter
        tabAdapter.viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrolled(position: Int, offset: Float, offsetPixels: Int) {
                val shown = if (offset > positionThreshold) position + 1 else position
                if (shown != tabAdapter.currentIndicatorPosition) select(tabAdapter, shown)
            }

            override fun onPageSelected(position: Int) {
                select(tabAdapter, position)
            }
        })
        select(tabAdapter, tabAdapter.viewPager.currentItem)
    }

    /** How far (0..1) the pager must move towards the next page before that tab is selected. */
    fun setPositionThreshold(threshold: Float) {
        positionThreshold = threshold
    }

    private fun select(tabAdapter: StickerTabAdapter, position: Int) {
        tabAdapter.currentIndicatorPosition = position
        scrollToPosition(position)
    }
}
