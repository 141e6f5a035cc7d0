/*
 * Shows a scrollable strip of sticker thumbnails and reports which one the user taps. The init
 * block builds the item list on an IO coroutine and hands it to the main thread, which appends it
 * to the adapter and refreshes the list. The constructor flag showPremiumBadge decides two things:
 * which asset set is loaded, and whether a badge is shown on every fifth position from 5 on. One
 * selected index is shared by binding and clicking. A tap moves the selection, passes the chosen
 * sticker and its premium status to the listener, and redraws every row so the red border follows
 * the selection.
 */
package com.caltefen.lovecollage.editor.featuresfoto.splash

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.support.DensityUtil
import support.ImageAssets
import com.caltefen.fitpix.R
import com.github.siyamed.shapeimageview.RoundedImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sticker.Sticker

class SplashAdapter(private val context: Context, private val splashChangeListener: SplashChangeListener, private val showPremiumBadge: Boolean) : RecyclerView.Adapter<SplashAdapter.SplashViewHolder>() {

    /**
     * Stays empty until the background load posts its results, so getItemCount returns 0 and
     * nothing is drawn before then.
     */
    private val items: MutableList<SplashItem> = mutableListOf()
    /**
     * Starts at 0, so the first item is drawn with the border as soon as the list appears, even
     * before any tap.
     */
    private var selectedIndex: Int = 0
    private var borderWidth: Int = 0


    /**
     * The load runs in GlobalScope, so it is not tied to the lifetime of the adapter or its
     * screen.
     */
    init {
        // Splash stickers when enabled, blur stickers otherwise
        GlobalScope.launch(Dispatchers.IO) {
            // This local list shadows the field. It is filled completely off the main thread, and
            // only the finished list is touched on the main thread, so the RecyclerView never sees
            // a half-built list.
            val items = mutableListOf<SplashItem>()
            if (isPremiumEnabled()) {
                // Each entry pairs a sticker, built from a mask image and a frame image, with a
                // drawable used as its thumbnail. The order here is the display order, so
                // reordering changes which stickers fall on premium positions.
                items.add(SplashItem(SplashSticker(ImageAssets.load(context, "splash/icons/mask21.png"), ImageAssets.load(context, "splash/icons/frame21.png")), R.drawable.splash21))
                items.add(SplashItem(SplashSticker(ImageAssets.load(context, "splash/icons/mask23.png"), ImageAssets.load(context, "splash/icons/frame23.png")), R.drawable.splash23))
                items.add(SplashItem(SplashSticker(ImageAssets.load(context, "splash/icons/mask25.png"), ImageAssets.load(context, "splash/icons/frame25.png")), R.drawable.splash25))
                items.add(SplashItem(SplashSticker(ImageAssets.load(context, "splash/icons/mask1.png"), ImageAssets.load(context, "splash/icons/frame1.png")), R.drawable.splash01))
                items.add(SplashItem(SplashSticker(ImageAssets.load(context, "splash/icons/mask3.png"), ImageAssets.load(context, "splash/icons/frame3.png")), R.drawable.splash03))
                items.add(SplashItem(SplashSticker(ImageAssets.load(context, "splash/icons/mask4.png"), ImageAssets.load(context, "splash/icons/frame4.png")), R.drawable.splash04))
                items.add(SplashItem(SplashSticker(ImageAssets.load(context, "splash/icons/mask5.png"), ImageAssets.load(context, "splash/icons/frame5.png")), R.drawable.splash05))
                items.add(SplashItem(SplashSticker(ImageAssets.load(context, "splash/icons/mask6.png"), ImageAssets.load(context, "splash/icons/frame6.png")), R.drawable.splash06))
                items.add(SplashItem(SplashSticker(ImageAssets.load(context, "splash/icons/mask7.png"), ImageAssets.load(context, "splash/icons/frame7.png")), R.drawable.splash07))
                items.add(SplashItem(SplashSticker(ImageAssets.load(context, "splash/icons/mask8.png"), ImageAssets.load(context, "splash/icons/frame8.png")), R.drawable.splash08))
                items.add(SplashItem(SplashSticker(ImageAssets.load(context, "splash/icons/mask9.png"), ImageAssets.load(context, "splash/icons/frame9.png")), R.drawable.splash09))
                items.add(SplashItem(SplashSticker(ImageAssets.load(context, "splash/icons/mask11.png"), ImageAssets.load(context, "splash/icons/frame11.png")), R.drawable.splash11))
                items.add(SplashItem(SplashSticker(ImageAssets.load(context, "splash/icons/mask12.png"), ImageAssets.load(context, "splash/icons/frame12.png")), R.drawable.splash12))
                items.add(SplashItem(SplashSticker(ImageAssets.load(context, "splash/icons/mask14.png"), ImageAssets.load(context, "splash/icons/frame14.png")), R.drawable.splash14))
                items.add(SplashItem(SplashSticker(ImageAssets.load(context, "splash/icons/mask17.png"), ImageAssets.load(context, "splash/icons/frame17.png")), R.drawable.splash17))
                items.add(SplashItem(SplashSticker(ImageAssets.load(context, "splash/icons/mask18.png"), ImageAssets.load(context, "splash/icons/frame18.png")), R.drawable.splash18))
                items.add(SplashItem(SplashSticker(ImageAssets.load(context, "splash/icons/mask19.png"), ImageAssets.load(context, "splash/icons/frame19.png")), R.drawable.splash19))
                items.add(SplashItem(SplashSticker(ImageAssets.load(context, "splash/icons/mask20.png"), ImageAssets.load(context, "splash/icons/frame20.png")), R.drawable.splash20))
                items.add(SplashItem(SplashSticker(ImageAssets.load(context, "splash/icons/mask22.png"), ImageAssets.load(context, "splash/icons/frame22.png")), R.drawable.splash22))
                items.add(SplashItem(SplashSticker(ImageAssets.load(context, "splash/icons/mask24.png"), ImageAssets.load(context, "splash/icons/frame24.png")), R.drawable.splash24))
                items.add(SplashItem(SplashSticker(ImageAssets.load(context, "splash/icons/mask26.png"), ImageAssets.load(context, "splash/icons/frame26.png")), R.drawable.splash26))
                items.add(SplashItem(SplashSticker(ImageAssets.load(context, "splash/icons/mask2.png"), ImageAssets.load(context, "splash/icons/frame2.png")), R.drawable.splash02))
            } else  {
                // This set has nine entries, each built from a mask image and a shadow image.
                // Badges are never shown in this branch, but onClick still reports positions 5 as
                // premium to the listener.
                items.add(SplashItem(SplashSticker(ImageAssets.load(context,  "blur/icons/blur_1_mask.png"),  ImageAssets.load(context,  "blur/icons/blur_1_shadow.png")), R.drawable.blur_1))
                items.add(SplashItem(SplashSticker(ImageAssets.load(context,  "blur/icons/blur_2_mask.png"),  ImageAssets.load(context,  "blur/icons/blur_2_shadow.png")), R.drawable.blur_2))
                items.add(SplashItem(SplashSticker(ImageAssets.load(context,  "blur/icons/blur_3_mask.png"),  ImageAssets.load(context,  "blur/icons/blur_3_shadow.png")), R.drawable.blur_3))
                items.add(SplashItem(SplashSticker(ImageAssets.load(context,  "blur/icons/blur_4_mask.png"),  ImageAssets.load(context,  "blur/icons/blur_4_shadow.png")), R.drawable.blur_4))
                items.add(SplashItem(SplashSticker(ImageAssets.load(context,  "blur/icons/blur_5_mask.png"),  ImageAssets.load(context,  "blur/icons/blur_5_shadow.png")), R.drawable.blur_5))
                items.add(SplashItem(SplashSticker(ImageAssets.load(context,  "blur/icons/blur_7_mask.png"),  ImageAssets.load(context,  "blur/icons/blur_7_shadow.png")), R.drawable.blur_7))
                items.add(SplashItem(SplashSticker(ImageAssets.load(context,  "blur/icons/blur_8_mask.png"),  ImageAssets.load(context,  "blur/icons/blur_8_shadow.png")), R.drawable.blur_8))
                items.add(SplashItem(SplashSticker(ImageAssets.load(context,  "blur/icons/blur_9_mask.png"),  ImageAssets.load(context,  "blur/icons/blur_9_shadow.png")), R.drawable.blur_9))
                items.add(SplashItem(SplashSticker(ImageAssets.load(context,  "blur/icons/blur_10_mask.png"), ImageAssets.load(context,  "blur/icons/blur_10_shadow.png")), R.drawable.blur_10))
            }
            // addAll appends rather than replaces, so the list holds exactly one set only because
            // this block runs once, from init.
            withContext(Dispatchers.Main) {
                this@SplashAdapter.items.addAll(items)
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Position 0 is excluded even though 0 % 5 == 0. In the 22-item splash set, positions 5, 10,
     * 15 and 20 count as premium, and every other position does not.
     */
    private fun isPremiumPosition(position: Int) = position > 4 && (position % 5 == 0)

    /**
     * Returns the constructor flag unchanged, so the asset choice in init and the badge display in
     * onBindViewHolder always agree.
     */
    fun isPremiumEnabled() = showPremiumBadge

    override fun onBindViewHolder(holder: SplashViewHolder, position: Int) {
        val item = items[position]
        holder.stickerView.setImageResource(item.iconRes)
        if (selectedIndex == position) {
            // The selected row gets a red border. Other rows get color 0, which is fully
            // transparent, at the same width, so thumbnails keep the same size whichever one is
            // selected.
            holder.stickerView.setBorderColor(context.resources.getColor(R.color.lc_red))
            holder.stickerView.setBorderWidth(borderWidth)
        } else {
            holder.stickerView.setBorderColor(0)
            holder.stickerView.setBorderWidth(borderWidth)
        }

        // When the flag is false, the badge visibility is not touched and stays whatever the
        // inflated layout sets.
        if(showPremiumBadge) {
            holder.premiumBadge?.visibility = if (isPremiumPosition(position)) View.VISIBLE else View.GONE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SplashViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.splash_view, parent, false)
        // Converts 3 dp to pixels for the border. The same value is recomputed for every new
        // holder, and it is always set before that holder is first bound.
        borderWidth = DensityUtil.dpToPx(context, 3)
        return SplashViewHolder(view)
    }

    override fun getItemCount() = items.size

    inner class SplashViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        /**
         * requireViewById throws if the layout lacks this id, while the badge lookup below may
         * return null and is accessed with ?.
         */
        val stickerView: RoundedImageView = itemView.requireViewById(R.id.splash)
        val premiumBadge: ImageView? = itemView.findViewById(R.id.premium)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // adapterPosition can be -1 (NO_POSITION) while the layout is changing. The two checks
            // pull the value back into 0..items.size-1 before it is used to index items.
            selectedIndex = adapterPosition
            if (selectedIndex < 0) selectedIndex = 0
            if (selectedIndex >= items.size) selectedIndex = items.size - 1
            val sticker = items[selectedIndex].sticker
            splashChangeListener.onStickerSelected(sticker, isPremiumPosition(selectedIndex))
            // The previous index is not kept, so every row is rebound to clear the old border and
            // draw the new one.
            notifyDataSetChanged()
        }
    }

    inner class SplashItem(val sticker: Sticker, val iconRes: Int)

    /**
     * Receives the tapped sticker and the result of isPremiumPosition for its position. This
     * result is computed whatever the value of showPremiumBadge.
     */
    interface SplashChangeListener {
        fun onStickerSelected(sticker: Sticker, premium: Boolean)
    }

}
