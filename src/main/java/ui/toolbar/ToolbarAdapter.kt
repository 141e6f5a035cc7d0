package ui.toolbar

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.caltefen.fitpix.R
import com.caltefen.lovecollage.view.DrawBitmapModel

/**
 * The magic brush strip: stamp brushes, each shown by its first stamp. The selected brush is
 * framed; a tap selects it and hands its DrawBitmapModel to the listener.
 */
class ToolbarAdapter(private val context: Context, private val listener: ToolbarListener) :
    RecyclerView.Adapter<ToolbarAdapter.ViewHolder>() {

    private val models = items(context)
    private var selectedIndex = 0

    fun setSelectedIndex(index: Int) {
        selectedIndex = index
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.panels_toolbar_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.icon.setImageResource(models[position].iconIds[0])
        holder.itemView.setBackgroundColor(if (position == selectedIndex) Color.WHITE else Color.TRANSPARENT)
    }

    override fun getItemCount(): Int = models.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById<ImageView>(R.id.stampIcon)!!

        init {
            itemView.setOnClickListener { select(adapterPosition) }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun select(position: Int) {
        if (position == RecyclerView.NO_POSITION) return
        selectedIndex = position
        notifyDataSetChanged()
        listener.onDrawBitmap(models[position])
    }

    companion object {
        /** The stamp brushes, in strip order; the first is the default one. */
        @JvmStatic
        fun items(context: Context): List<DrawBitmapModel> = listOf(
            DrawBitmapModel(listOf(R.drawable.panels_stamp_red_dot, R.drawable.panels_stamp_yellow_dot)),
            DrawBitmapModel(listOf(R.drawable.panels_stamp_blue_square, R.drawable.panels_stamp_green_square)),
            DrawBitmapModel(listOf(R.drawable.panels_stamp_white_dot))
        )
    }
}
