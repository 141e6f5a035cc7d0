/*
 * Shows background bitmaps in a RecyclerView, with position 0 as an "add" tile showing a plus
 * icon. Every third item counted from startIndex gets a badge. setItems supplies the list and
 * startIndex, then refreshes the whole view. onCreateViewHolder computes itemWidth and itemHeight
 * before building each holder, and the holder's init reads those values to size its container.
 * Clicks go to addClickListener for position 0, or to itemClickListener along with a premium flag
 * that follows the same rule as the badge shown in onBindViewHolder.
 */
package magic

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.caltefen.fitpix.R
import com.caltefen.fitpix.R.id as ViewIds
import app.support.DensityUtil
import com.bumptech.glide.request.RequestOptions

class BackgroundAdapter    // Store the context for later use
    (private val context: Context) : RecyclerView.Adapter<BackgroundAdapter.ItemViewHolder>() {
    // Offset for the badge rule: position p is badged when p - startIndex is positive and
    // divisible by 3. For example, with startIndex 4, positions 7, 10 and 13 are badged.
    var startIndex = 0
        private set

    // The bitmap at index 0 is never drawn, because position 0 always shows the plus icon.
    var bitmaps: List<Bitmap> = emptyList()
        private set
    // These defaults are overwritten in onCreateViewHolder before any holder reads them, so the
    // values in use are the computed ones.
    var itemWidth: Int = 220
        private set
    var itemHeight: Int = 250
        private set

    // Returns about a fifth of the screen width. For example, a 1080 px wide screen gives 1080 /
    // 5.5 = 196. If reading the display metrics throws, 158 is returned.
    private fun computeThumbSize(context: Context): Int {
        var size = 158
        try {
            size = (context.resources.displayMetrics.widthPixels / 5.5f).toInt()
        } catch (e: Exception) {
        }

        return size
    }

    // Receives the bitmap, the premium flag and the adapter position. It is never called for
    // position 0.
    var itemClickListener: ((Bitmap?, Boolean?, Int?) -> Unit)? = null

    var addClickListener: (() -> Unit)? = null

    // ViewHolder Class to store reference to items in layout
    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView
        val badgeView: ImageView
        val container: FrameLayout

        init {
            container = itemView.requireViewById(ViewIds.itemContainer)
            imageView = itemView.requireViewById(ViewIds.itemImage)
            badgeView = itemView.requireViewById(ViewIds.itemBadge)
            // These values were set by onCreateViewHolder just before this holder was constructed,
            // so every holder gets the latest size.
            container.layoutParams.width = itemWidth
            container.layoutParams.height = itemHeight
            if (imageView != null) {
                imageView.setOnClickListener(
                    View.OnClickListener { v ->
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) return@OnClickListener
                        if (getAdapterPosition() == 0) {
                            if (addClickListener != null)
                                addClickListener!!.invoke()
                        } else {
                            var isPremium = false
                            // Uses the same test as the badge in onBindViewHolder, so the flag
                            // matches what the user sees.
                            isPremium = getAdapterPosition() - startIndex > 0 && (getAdapterPosition() - startIndex) % 3 == 0
                            if (itemClickListener != null) itemClickListener!!.invoke(
                                bitmaps[getAdapterPosition()],
                                isPremium,
                                getAdapterPosition()
                            )
                        }
                    })
            }
        }
    }

    // This is where you'll set the view for the items
    // call ItemViewHolder constructor
    // layout is found using the layoutInflater

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {

        // layout is found using the layoutInflater
        val myView: View =
            LayoutInflater.from(parent.context).inflate(R.layout.backround_item, parent, false)

        // The thumbnail is square. It uses the screen-based size unless DensityUtil.dpToPx gives a
        // smaller value for 105, in which case both sides take that smaller value.
        val ITEM_WIDTH: Int = computeThumbSize(parent.context)
        itemWidth = ITEM_WIDTH
        itemHeight = computeThumbSize(parent.context)
        val ITEM_PX = DensityUtil.dpToPx(parent.context, 105)
        if (ITEM_PX < ITEM_WIDTH) {
            itemWidth = ITEM_PX
            itemHeight = ITEM_PX
        }
        Log.d("dddd", "w = $itemWidth")
        Log.d("dddd", "h = $itemHeight")
        // call ItemViewHolder constructor
        return ItemViewHolder(myView)
    }

    // Keeps the given list itself rather than a copy. notifyDataSetChanged rebinds every row,
    // because both the items and the badge offset may have changed.
    fun setItems(items: ArrayList<Bitmap>, start: Int) {
        bitmaps = items
        startIndex = start
        notifyDataSetChanged()
    }

    //------------------------------------------
    // Required method that lets the RecyclerView know how many
    // items are in the list
    //------------------------------------------
    override fun getItemCount(): Int {
        return bitmaps.size
    }


    // This method lets us set each item in the ViewHolder
    // (ItemViewHolder) to display an item in our array
    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // The plus icon and a visible badge are shown here, and the return skips the Glide load
        // for this tile.
        if (position == 0) {
            holder.imageView.setImageResource(R.drawable.ic_custom_plus)
            holder.badgeView.visibility = View.VISIBLE;
            return
        }
        val bitmap = bitmaps[position]
        // Glide decodes at the thumbnail size with a centre crop. A solid colour is shown until
        // the image is ready.
        Glide.with(context).load(bitmap)
            .placeholder(ColorDrawable(ContextCompat.getColor(holder.container.context, R.color.test)))
            .apply(RequestOptions().override(itemWidth, itemHeight)).centerCrop()
            .into(holder.imageView)
        // Both branches set visibility because holders are recycled: a holder that was badged
        // before must have its badge hidden again.
        if (position - startIndex > 0 && (position - startIndex) % 3 == 0) {
            holder.badgeView.visibility = View.VISIBLE;
        } else {
            holder.badgeView.visibility = View.INVISIBLE;
        }
    }

}
