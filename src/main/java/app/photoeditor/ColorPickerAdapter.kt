/*
 * Shows a row of color swatches from an array of color strings and reports taps to the listener.
 * setColors replaces the array, resets the selection to the first entry and rebinds every row.
 * Each bind paints its swatch with the parsed color and shows the check mark only on the row at
 * selectedIndex. A tap records the tapped row's position as selectedIndex and passes that row's
 * string to onColorChanged.
 */
package app.photoeditor

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.caltefen.fitpix.R

class ColorPickerAdapter(val listener: OnColorSelectedListener) :
        RecyclerView.Adapter<ColorPickerAdapter.ColorViewHolder>() {

    private var context: Context? = null
    private var colors = arrayOf<String>()
    private var selectedIndex = 0

    interface OnColorSelectedListener {
        fun onColorChanged(color: String)
    }

    inner class ColorViewHolder(v: View) :
            RecyclerView.ViewHolder(v) {

        val colorView: View = itemView.requireViewById(R.id.color)
        val checkView: ImageView = itemView.requireViewById(R.id.selected)
        init {
            colorView.setOnClickListener { view ->
                selectedIndex = adapterPosition
                // adapterPosition is NO_POSITION (-1) while the row is being removed or laid out,
                // so the guard keeps colors from being indexed with -1.
                if (adapterPosition != RecyclerView.NO_POSITION) listener.onColorChanged(colors[adapterPosition])
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.color_item_pick, parent, false)
        context = v.context
        return ColorViewHolder(v)
    }

    override fun onBindViewHolder(holder: ColorViewHolder, position: Int) {
        val color = colors[position]
        // Color.parseColor throws IllegalArgumentException for text it can't read, so every entry
        // must be a valid color string such as "#FF0000".
        holder.colorView.setBackgroundColor(Color.parseColor(color))
        if(position == selectedIndex) {
            holder.checkView.visibility = View.VISIBLE
        }
        else {
            holder.checkView.visibility = View.INVISIBLE
        }
    }

    override fun getItemCount() = colors.size

    fun setColors(colors: Array<String>) {
        this.colors = colors
        // A new array always starts with its first swatch checked; an empty array binds no rows,
        // so nothing is checked.
        selectedIndex = 0;
        notifyDataSetChanged()
    }

}
