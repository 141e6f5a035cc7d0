package adjust

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.caltefen.fitpix.R
import java.util.Locale

/**
 * The adjust strip: brightness, contrast, saturation and the other tone controls. Each item keeps
 * its own value; getFilterConfig chains every item into one CGE filter rule, so all adjustments
 * apply together. Values start at the middle of their range, where the photo is unchanged.
 */
class AdjustAdapter : RecyclerView.Adapter<AdjustAdapter.ViewHolder>() {

    /** One control: its label, its CGE rule with %s for the value, and the value's range. */
    class AdjustModel(val nameRes: Int, private val rule: String, val minValue: Float, val maxValue: Float) {
        var intensity: Float = (minValue + maxValue) / 2

        /** The same value as intensity, under the name the seek bar writes. */
        var currentValue: Float
            get() = intensity
            set(value) {
                intensity = value
            }

        fun toConfig(): String = String.format(Locale.US, rule, String.format(Locale.US, "%.3f", intensity))
    }

    private val items = listOf(
        AdjustModel(R.string.panels_adjust_brightness, "@adjust brightness %s", -0.5f, 0.5f),
        AdjustModel(R.string.panels_adjust_contrast, "@adjust contrast %s", 0.5f, 1.5f),
        AdjustModel(R.string.panels_adjust_saturation, "@adjust saturation %s", 0f, 2f),
        AdjustModel(R.string.panels_adjust_exposure, "@adjust exposure %s", -1f, 1f),
        AdjustModel(R.string.panels_adjust_warmth, "@adjust whitebalance %s 1", -1f, 1f),
        AdjustModel(R.string.panels_adjust_highlight, "@adjust shadowhighlight 0 %s", -100f, 100f),
        AdjustModel(R.string.panels_adjust_shadow, "@adjust shadowhighlight %s 0", -100f, 100f)
    )
    private var selectedIndex = 0
    private var listener: AdjustListener? = null

    fun setListener(listener: AdjustListener) {
        this.listener = listener
    }

    fun getItems(): List<AdjustModel> = items

    fun getCurrentItem(): AdjustModel = items[selectedIndex]

    fun getFilterConfig(): String = items.joinToString(" ") { it.toConfig() }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.panels_adjust_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.name.setText(items[position].nameRes)
        val color = if (position == selectedIndex) R.color.lc_red else R.color.text_color_edit
        holder.name.setTextColor(ContextCompat.getColor(holder.name.context, color))
    }

    override fun getItemCount(): Int = items.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById<TextView>(R.id.adjustName)!!

        init {
            itemView.setOnClickListener { select(adapterPosition) }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun select(position: Int) {
        if (position == RecyclerView.NO_POSITION) return
        selectedIndex = position
        notifyDataSetChanged()
        listener?.onAdjustChanged(items[position])
    }
}
