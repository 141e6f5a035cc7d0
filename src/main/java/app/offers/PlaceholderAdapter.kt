/*
 * Inflates the same row layout as the feature adapter, but binds nothing and reports a count of
 * zero, so a RecyclerView using it displays no rows.
 */
package app.offers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.caltefen.fitpix.R

/**
 * PlaceholderAdapter is a RecyclerView Adapter that provides empty placeholders.
 */
class PlaceholderAdapter(private val context: Context) :
    RecyclerView.Adapter<PlaceholderAdapter.PlaceholderViewHolder>() {

    class PlaceholderViewHolder internal constructor(v: View) : RecyclerView.ViewHolder(v)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaceholderViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.enrollment_custom, parent, false)
        return PlaceholderViewHolder(view)
    }

    override fun onBindViewHolder(holder: PlaceholderViewHolder, position: Int) {
    }

    override fun onViewRecycled(holder: PlaceholderViewHolder) {
        super.onViewRecycled(holder)
    }

    override fun getItemCount(): Int {
        // Fixed at zero with nothing to change it, so no position is ever handed to
        // onBindViewHolder.
        return 0
    }
}
