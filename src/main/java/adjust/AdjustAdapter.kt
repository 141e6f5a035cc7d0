package adjust

import android.annotation.SuppressLint
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.caltefen.fitpix.R
import java.util.Locale

/**
 * The adjust tool's strip: brightness, contrast, saturation, exposure, hue and sharpness, each a
 * CGE "@adjust" filter with its own range. Tapping one makes it current and tells the listener; the
 * degree bar then changes the current one's value, and getFilterConfig gives all of them as one
 * CGE configuration.
 */
class AdjustAdapter : RecyclerView.Adapter<AdjustAdapter.ViewHolder>() {

    /** One adjustment: its CGE name (code), its range and its value, which starts at originValue. */
    class AdjustModel(
        val nameRes: Int,
        val code: String,
        val minValue: Float,
        val originValue: Float,
        val maxValue: Float,
    ) {
        var intensity: Float = originValue

        /** The value the degree bar sets; the same as intensity. */
        var currentValue: Float
            get() = intensity
            set(value) {
                intensity = value
            }
    }

    private val items = listOf(
        AdjustModel(R.string.adjust_brightness, "brightness", -1f, 0f, 1f),
        AdjustModel(R.string.adjust_contrast, "contrast", 0.1f, 1f, 1.9f),
        AdjustModel(R.string.adjust_saturation, "saturation", 0f, 1f, 2f),
        AdjustModel(R.string.adjust_exposure, "exposure", -2f, 0f, 2f),
        AdjustModel(R.string.adjust_hue, "hue", -2f, 0f, 2f),
        AdjustModel(R.string.adjust_sharpen, "sharpen", -1f, 0f, 1f),
    )
    private var selected = 0
    private var listener: AdjustListener? = null

    fun setListener(listener: AdjustListener?) {
        this.listener = listener
    }

    fun getItems(): List<AdjustModel> = items

    fun getCurrentItem(): AdjustModel = items[selected]

    /** All adjustments as one CGE configuration, e.g. "@adjust brightness 0.20 @adjust contrast 1.00 ...". */
    fun getFilterConfig(): String =
        items.joinToString(" ") { String.format(Locale.US, "@adjust %s %.2f", it.code, it.intensity) }

    inner class ViewHolder(val label: TextView) : RecyclerView.ViewHolder(label) {
        init {
            label.setOnClickListener {
                val position = adapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                select(position)
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun select(position: Int) {
        selected = position
        listener?.onAdjustChanged(items[position])
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val label = TextView(parent.context)
        label.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        label.gravity = Gravity.CENTER
        val pad = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, parent.resources.displayMetrics).toInt()
        label.setPadding(pad, 0, pad, 0)
        return ViewHolder(label)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.label.setText(items[position].nameRes)
        holder.label.setTextColor(if (position == selected) Color.RED else Color.DKGRAY)
    }

    override fun getItemCount(): Int = items.size
}
