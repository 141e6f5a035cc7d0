/*
 * Builds a fixed list of editing tools, each with a label, an icon and an EditMode, and shows them
 * as RecyclerView rows; tapping a row sends that tool's EditMode to the listener. The first
 * constructor builds the main tool set and can reorder it from a comma-separated list of lowercase
 * mode names. The second builds a smaller set for the layout screen. Both compute one item width
 * from the screen width, and each view holder applies it to its wrapper when the holder is
 * created.
 */
package editing

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.support.setDebouncedClickListener
import com.caltefen.fitpix.R
import java.util.Collections
import java.util.Locale

class EditingToolsAdapter : RecyclerView.Adapter<EditingToolsAdapter.ToolViewHolder> {
    interface OnToolSelectedListener {
        fun onToolSelected(type: EditMode)
    }
    /**
     * Inner class, so every Tool instance holds a reference to its adapter.
     */
    inner class Tool(val name: String, val iconRes: Int, val type: EditMode)

    private val tools = ArrayList<Tool>()
    private lateinit var listener: OnToolSelectedListener
    private var iconWidth = 0f
    /**
     * When no context is passed, the listener is cast to Context, so that form of the call needs a
     * listener that is itself a Context or it throws ClassCastException.
     */
    constructor(onItemSelected: OnToolSelectedListener,context: Context = onItemSelected as Context,jsonOrder: String? = null): super(){
        listener = onItemSelected
        tools.add(Tool(context.getString(R.string.frames_title),R.drawable.ic_frame, EditMode.FRAMES))
        tools.add(Tool(context.getString(R.string.filter), R.drawable.ic_filter_two, EditMode.FILTER))
        tools.add(Tool(context.getString(R.string.art), R.drawable.ic_art_2, EditMode.ART))
        tools.add(Tool(context.getString(R.string.splash), R.drawable.ic_splash_two, EditMode.SPLASH))
        tools.add(Tool(context.getString(R.string.overlay), R.drawable.ic_overlay_two, EditMode.OVERLAY))
        tools.add(Tool(context.getString(R.string.selfie), R.drawable.ic_selfie, EditMode.SELFIE))
        tools.add(Tool(context.getString(R.string.face), R.drawable.ic_face, EditMode.FACE))
        tools.add(Tool(context.getString(R.string.sticker), R.drawable.ic_sticker_two, EditMode.STICKER))
        tools.add(Tool(context.getString(R.string.text), R.drawable.ic_text_two, EditMode.TEXT))
        tools.add(Tool(context.getString(R.string.body), R.drawable.ic_body, EditMode.BEAUTY))
        tools.add(Tool(context.getString(R.string.magic), R.drawable.ic_magic, EditMode.MAGIC))
        tools.add(Tool(context.getString(R.string.crop), R.drawable.ic_crop_two, EditMode.CROP))
        tools.add(Tool(context.getString(R.string.adjust), R.drawable.ic_adjust_two, EditMode.ADJUST))
        tools.add(Tool(context.getString(R.string.square), R.drawable.ic_insta_two, EditMode.INSTA))
        tools.add(Tool(context.getString(R.string.blur), R.drawable.ic_blur_two, EditMode.BLUR))
        tools.add(Tool(context.getString(R.string.label_brush), R.drawable.ic_paint_two, EditMode.BRUSH))
        tools.add(Tool(context.getString(R.string.mosaic), R.drawable.mosaic, EditMode.MOSAIC))
        //add new ones here
        iconWidth = computeIconWidth(context)

        // Reorder tools by jsonOrder
        if (jsonOrder != null && jsonOrder.length > 1)
        {
            // Each i-th name is swapped into slot i. For example, "crop,filter": CROP at index 11
            // swaps with slot 0, which moves FRAMES to 11; FILTER is already at slot 1, so it
            // swaps with itself. Names that match no tool leave their slot unchanged.
            val order = parseOrder(jsonOrder)
            for (i in order.indices) {
                var index =-1
                for (j in 0 until tools.size) {
                    // The match is exact against the lowercased enum name, so entries with spaces
                    // or capitals never match.
                    if (order[i] == tools[j].type.name.lowercase(Locale.ROOT)) {
                        index = j
                        break
                    }
                }
                if (index != -1) {
                    Collections.swap(tools, i, index)
                }
            }
        }
    }

    /**
     * Builds the seven-tool layout set (layout, border, ratio, filter, sticker, text, background)
     * in a fixed order, with no reordering.
     */
    constructor( onItemSelected: OnToolSelectedListener,Layout:Boolean,context: Context): super()
    {
        listener = onItemSelected
        tools.add(Tool(context.getString(R.string.layout),R.drawable.ic_collage, EditMode.LAYOUT))
        tools.add(Tool(context.getString(R.string.border),R.drawable.ic_border, EditMode.BORDER))
        tools.add(Tool(context.getString(R.string.ratio),R.drawable.ic_ratio, EditMode.RATIO))
        tools.add(Tool(context.getString(R.string.filter),R.drawable.ic_filter_two, EditMode.FILTER))
        tools.add(Tool(context.getString(R.string.sticker), R.drawable.ic_sticker_two, EditMode.STICKER))
        tools.add(Tool(context.getString(R.string.text), R.drawable.ic_text_two, EditMode.TEXT))
        tools.add(Tool(context.getString(R.string.label_background), R.drawable.background_icon, EditMode.BACKGROUND))

        iconWidth = computeIconWidth(context)
    }

    /**
     * Splits on commas without trimming; a string with no comma gives a single-element array.
     */
    private fun parseOrder(jsonString: String): Array<String> {
        val array = jsonString.split(",").toTypedArray()

        Log.d("json",""+jsonString)
        Log.d("json",""+array.size)

        return array
    }
    /**
     * Divides the screen width in pixels by 5.5, so about five and a half items fit across; for
     * example, 1080 px gives 196.36, which becomes 196 when applied. If reading the display
     * metrics throws, it returns 158.
     */
    private fun computeIconWidth(context: Context): Float
    {
        val base = 158f
        return try {
            val screenWidthDp = context.resources.displayMetrics.widthPixels.toFloat()
            screenWidthDp / 5.5f
        } catch (e: Exception) {
            base
        }
    }
    override fun onBindViewHolder(holder: ToolViewHolder, position: Int) {
        val tool = tools[position]
        holder.titleView.text = tool.name
        holder.iconView.setImageResource(tool.iconRes)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ToolViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_editing_tools, parent, false)
        return ToolViewHolder(itemView)
    }
    /**
     * The count is set by the constructor used, since no method adds or removes tools afterwards.
     */
    override fun getItemCount() = tools.size

    /**
     * The click handlers read listener only when a tap happens, so a replacement also applies to
     * holders that already exist.
     */
    fun setOnToolSelectedListener(onItemSelected: OnToolSelectedListener) {
        listener = onItemSelected
    }

    inner class ToolViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iconView: ImageView = itemView.requireViewById(R.id.imgToolIcon)
        val titleView: TextView = itemView.requireViewById(R.id.txtTool)
        private val wrapper : ConstraintLayout = itemView.requireViewById(R.id.wrapTool)

        /**
         * The width is applied once per holder, not in onBindViewHolder, because every item shares
         * the same width.
         */
        init {
            Log.d("dddd","width = "+wrapper.layoutParams.width)
            wrapper.layoutParams.width = iconWidth.toInt()
            Log.d("dddd","width = "+wrapper.layoutParams.width)
            // The position is read at tap time, so a recycled holder reports the tool it shows
            // now; NO_POSITION, which appears while the holder has no adapter position, is
            // ignored.
            wrapper.setDebouncedClickListener(
                action = {
                    val position = bindingAdapterPosition
                    if (position != RecyclerView.NO_POSITION) listener.onToolSelected(tools[position].type)
                }
            )

        }
    }
}
