/*
 * Shows a list of ArtData bitmaps in a RecyclerView and reports taps as a model name plus a
 * premium flag. setItems replaces the whole list. Each holder binds its bitmap and shows a badge
 * on positions 5, 10, 15 and so on. The click path applies the same position rule, so the flag
 * passed to clickListener matches the badge on screen. Taps are dropped when the holder has no
 * position or the item has no model name.
 */
package art.gallery

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.support.setDebouncedClickListener
import com.caltefen.fitpix.R

class ArtAdapter() :
    RecyclerView.Adapter<ArtAdapter.ArtViewHolder>() {
    private var items: List<ArtData> = emptyList()
    /**
     * Set by the owner. It receives the item's modelName and whether its position counts as
     * premium, and no call is made while it is null.
     */
    var clickListener: ((String, Boolean) -> Unit)? = null

    inner class ArtViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val artView: ImageView = view.requireViewById(R.id.art)
        val premiumIcon: ImageView = view.requireViewById(R.id.premiumIcon)

        init {
            artView.setDebouncedClickListener {
                notifyItemClicked()
            }
        }

        private fun notifyItemClicked() {
            // A holder that is being removed or is not yet laid out reports NO_POSITION, which
            // would fail as a list index.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            val name = items[adapterPosition].modelName
            if (name != null) {
                // This is the same rule as onBindViewHolder: position 0 is not premium, 5 and 10
                // are, and 7 is not.
                val premium = adapterPosition % 5 == 0 && adapterPosition != 0
                clickListener?.invoke(name, premium)
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ArtViewHolder, position: Int) {
        val item = items[position]
        holder.artView.setImageBitmap(item.bitmap)
        // every fifth item after the first one is premium
        if (position % 5 == 0 && position != 0) {
            holder.premiumIcon.visibility = View.VISIBLE
        } else {
            holder.premiumIcon.visibility = View.INVISIBLE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArtViewHolder {
        val layout: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.art_item, parent, false)
        return ArtViewHolder(layout)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setItems(mValues: List<ArtData>) {
        items = mValues
        notifyDataSetChanged()
    }
}
