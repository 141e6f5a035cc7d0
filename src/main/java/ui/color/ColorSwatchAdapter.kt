package ui.color

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.support.ColorPalettes
import com.caltefen.fitpix.R

/**
 * A strip of colour swatches from ColorPalettes. With withTransparent, the first swatch is
 * "#00000000" (no colour). The selected swatch is framed; a tap selects it and reports its colour.
 */
class ColorSwatchAdapter @JvmOverloads constructor(
    private val context: Context,
    private val listener: ColorSelectListener,
    withTransparent: Boolean = false
) : RecyclerView.Adapter<ColorSwatchAdapter.ViewHolder>() {

    private val colors: List<String> =
        (if (withTransparent) listOf(TRANSPARENT) else emptyList()) + ColorPalettes.getColorList()
    private var selected = 0

    fun setSelected(position: Int) {
        selected = position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.panels_color_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.swatch.setBackgroundColor(Color.parseColor(colors[position]))
        holder.itemView.setBackgroundColor(if (position == selected) Color.WHITE else Color.TRANSPARENT)
    }

    override fun getItemCount(): Int = colors.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val swatch: View = itemView.findViewById<View>(R.id.colorSwatch)!!

        init {
            itemView.setOnClickListener { select(adapterPosition) }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun select(position: Int) {
        if (position == RecyclerView.NO_POSITION) return
        selected = position
        notifyDataSetChanged()
        listener.onColorSelected(colors[position])
    }

    private companion object {
        const val TRANSPARENT = "#00000000"
    }
}
