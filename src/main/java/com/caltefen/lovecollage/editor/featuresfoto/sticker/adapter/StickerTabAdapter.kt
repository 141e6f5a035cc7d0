package com.caltefen.lovecollage.editor.featuresfoto.sticker.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.support.DensityUtil
import app.support.StickerCatalog
import support.ImageAssets

/**
 * One tab per sticker page, showing the page's first sticker; tapping a tab opens its page, and
 * the tab of the current page is highlighted.
 */
class StickerTabAdapter(val viewPager: ViewPager, private val context: Context) :
    RecyclerView.Adapter<StickerTabAdapter.TabViewHolder>() {
    private val icons = listOf(
        StickerCatalog.getCategory0(), StickerCatalog.getCategory1(), StickerCatalog.getCategory2(),
        StickerCatalog.getCategory3(), StickerCatalog.getCategory4(), StickerCatalog.getCategory5(),
        StickerCatalog.getCategory6(), StickerCatalog.getCategory7(), StickerCatalog.getCategory8(),
        StickerCatalog.getCategory9(), StickerCatalog.getCategory10(), StickerCatalog.getCategory11(),
        StickerCatalog.getCategory12()
    ).map { it[0] }

    var currentIndicatorPosition = 0
        @SuppressLint("NotifyDataSetChanged")
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    inner class TabViewHolder(val image: ImageView) : RecyclerView.ViewHolder(image) {
        init {
            image.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) viewPager.currentItem = adapterPosition
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TabViewHolder {
        val size = DensityUtil.dpToPx(context, 48)
        val image = ImageView(parent.context)
        image.layoutParams = RecyclerView.LayoutParams(size, size)
        val pad = DensityUtil.dpToPx(context, 8)
        image.setPadding(pad, pad, pad, pad)
        return TabViewHolder(image)
    }

    override fun onBindViewHolder(holder: TabViewHolder, position: Int) {
        holder.image.setImageBitmap(ImageAssets.load(context, icons[position]))
        holder.image.setBackgroundColor(if (position == currentIndicatorPosition) Color.LTGRAY else Color.TRANSPARENT)
    }

    override fun getItemCount(): Int = minOf(icons.size, viewPager.adapter?.count ?: 0)
}
