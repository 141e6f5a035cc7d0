/*
 * Shows a list of promoted apps as RecyclerView cards and opens the tapped app's Play Store page.
 * Each holder inflates item_app, and binding fills its icon and title from the item at its
 * position. A tap on the card looks up the holder's current adapter position in the adapter's list
 * to pick the app id.
 */
package app.promo

import com.caltefen.fitpix.R
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

class AppListAdapter (
    val context: Context?,
    val items: List<AppInfo>
) : RecyclerView.Adapter<AppListAdapter.AppViewHolder>() {

    override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
        holder.iconView.setImageResource(items[position].icon)
        holder.titleView.text = items[position].title
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return AppViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_app, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Inner, so its click handling can reach the adapter's context and items.
     */
    inner class AppViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val titleView: TextView = v.findViewById(R.id.app_title)!!
        val iconView: ImageView = v.findViewById(R.id.app_icon)!!
        /**
         * Nullable: if the layout lacks this card, the holder never reacts to taps.
         */
        private val cardView: ConstraintLayout? = v.findViewById(R.id.app_card)

        init {
            cardView?.setOnClickListener { onItemClicked(this, this@AppListAdapter, it) }
        }

        private fun onItemClicked(holder: AppViewHolder, adapter: AppListAdapter, view: View) {
            holder.openPlayStore(adapter.items[holder.adapterPosition].appId)
        }

        private fun openPlayStore(appId: String) {
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("https://play.google.com/store/apps/details?id=$appId")
                // Limits the intent to the Play Store app; if that app is missing, startActivity
                // throws and the catch below only logs it.
                intent.setPackage("com.android.vending")
                // With a null context nothing is opened.
                context?.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
