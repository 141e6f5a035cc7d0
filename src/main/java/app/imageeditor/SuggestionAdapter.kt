package app.imageeditor

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkManager
import app.promo.SharedPrefs
import com.caltefen.fitpix.R

/**
 * Lists the suggestion options. A tap checks the option within its group and stores it where
 * FloatingWidgetWorker reads it: "floating_count_taken_photo" or "floating_widget_delay".
 * "Never" (minute -999) also cancels the waiting widget work, and disables the count options.
 */
class SuggestionAdapter(
    private val context: Context,
    private val items: List<SuggestionItem>,
    private var never: Boolean
) : RecyclerView.Adapter<SuggestionAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.suggestionTitle)!!
        val description: TextView? = view.findViewById(R.id.suggestionDescription)
        val check: RadioButton? = view.findViewById(R.id.suggestionCheck)
    }

    override fun getItemViewType(position: Int) = if (items[position].isHeader) TYPE_HEADER else TYPE_OPTION

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val layout = if (viewType == TYPE_HEADER) R.layout.suggestion_header else R.layout.suggestion_item
        return Holder(LayoutInflater.from(context).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.title.text = item.title
        holder.description?.text = item.description
        holder.check?.isChecked = item.isChecked
        val enabled = !(never && item.count != null)
        holder.itemView.isEnabled = enabled
        holder.itemView.alpha = if (enabled) 1f else 0.4f
        if (!item.isHeader) {
            holder.itemView.setOnClickListener { if (enabled) select(item) }
            holder.check?.setOnClickListener { if (enabled) select(item) else notifyDataSetChanged() }
        }
    }

    private fun select(item: SuggestionItem) {
        val isCount = item.count != null
        items.filter { !it.isHeader && (it.count != null) == isCount }.forEach { it.isChecked = false }
        item.isChecked = true
        if (isCount) {
            SharedPrefs.putInt2("floating_count_taken_photo", item.count!!)
        } else {
            SharedPrefs.putInt2("floating_widget_delay", item.minute!!)
            never = item.minute == NEVER
            if (never) WorkManager.getInstance(context).cancelAllWorkByTag("FloatingWidget")
        }
        notifyDataSetChanged()
    }

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_OPTION = 1
        private const val NEVER = -999
    }
}
