package editor.frames

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.edit.FrameSourceProvider
import app.edit.HandlerAware
import com.caltefen.fitpix.R

/**
 * The frames dialog's list: one thumbnail per frame of the provider, with the premium badge on
 * frames that report visible (FrameCatalog marks every fifth). A tap hands the frame and the tapped
 * item view to the click listener.
 */
class FaceViewModel : RecyclerView.Adapter<FaceViewModel.FrameHolder>() {
    private var provider: FrameSourceProvider? = null
    private var count = 0
    private var clickListener: ((HandlerAware?, View) -> Unit)? = null

    fun submitFrames(provider: FrameSourceProvider, count: Int) {
        this.provider = provider
        this.count = count
        notifyDataSetChanged()
    }

    fun setOnFrameClickListener(listener: (HandlerAware?, View) -> Unit) {
        clickListener = listener
    }

    override fun getItemCount(): Int = count

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FrameHolder =
        FrameHolder(LayoutInflater.from(parent.context).inflate(R.layout.frames_item, parent, false))

    override fun onBindViewHolder(holder: FrameHolder, position: Int) {
        val frame = provider?.getFrameSource(position)
        holder.image.setImageDrawable(frame?.loadDrawable())
        holder.badge.visibility = if (frame?.isVisible == true) View.VISIBLE else View.INVISIBLE
    }

    inner class FrameHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: ImageView = itemView.findViewById(R.id.itemImage)
        val badge: ImageView = itemView.findViewById(R.id.itemBadge)

        init {
            itemView.setOnClickListener { view ->
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) clickListener?.invoke(provider?.getFrameSource(position), view)
            }
        }
    }
}
