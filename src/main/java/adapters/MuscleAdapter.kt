package adapters

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.caltefen.fitpix.R
import editing.EditMode
import utils.FilterCatalog

/**
 * The muscle stickers of the body tool. A click decodes the item's art, at most maxSize pixels on
 * its longer side, and hands it to the listener; paid items go to onPremiumItemSelected.
 */
class MuscleAdapter(
    private val context: Context?,
    private val items: List<FilterCatalog.MuscleItem>,
    private val maxSize: Int,
    private val listener: Listener
) : RecyclerView.Adapter<MuscleAdapter.ViewHolder>() {

    interface Listener {
        fun onItemSelected(bitmap: Bitmap)
        fun onPremiumItemSelected(name: String, index: Int, currentMode: EditMode, config: String, bitmap: Bitmap)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.imgMuscle)
        val premium: ImageView = view.findViewById(R.id.imgMusclePremium)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_muscle, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.image.setImageResource(item.drawable)
        holder.premium.visibility = if (item.isPremium) View.VISIBLE else View.GONE
        holder.itemView.setOnClickListener {
            val index = holder.bindingAdapterPosition
            if (index != RecyclerView.NO_POSITION) select(index)
        }
    }

    fun select(index: Int) {
        val item = items[index]
        val bitmap = decode(item.drawable) ?: return
        if (item.isPremium) {
            listener.onPremiumItemSelected(item.name, index, EditMode.BEAUTY, "", bitmap)
        } else {
            listener.onItemSelected(bitmap)
        }
    }

    private fun decode(res: Int): Bitmap? {
        val resources = (context ?: return null).resources
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeResource(resources, res, bounds)
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) > maxSize.toLong() * sample) sample *= 2
        return BitmapFactory.decodeResource(resources, res, BitmapFactory.Options().apply { inSampleSize = sample })
    }
}
