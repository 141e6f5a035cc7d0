/*
 * Shows bitmaps, each with a caption, in a RecyclerView, and loads every image through the Glide
 * RequestManager passed in. setFeatures replaces the images and titles together and redraws every
 * row. The row count comes from the image list alone, and each bound position reads the same index
 * from both collections.
 */
package app.offers

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.caltefen.fitpix.R

import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.RequestOptions

class FeatureImageAdapter(private val context: Context, private val glide: RequestManager) :
    RecyclerView.Adapter<FeatureImageAdapter.FeatureViewHolder>() {

    private var images: List<Bitmap> = emptyList()
    private var titles = emptyArray<String>()

    class FeatureViewHolder internal constructor(v: View) :
        RecyclerView.ViewHolder(v) {
        val imageView: ImageView = v.findViewById(R.id.image)!!
        val titleView: TextView = v.findViewById(R.id.text)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeatureViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.enrollment_custom, parent, false)
        return FeatureViewHolder(view)
    }

    override fun onBindViewHolder(holder: FeatureViewHolder, position: Int) {
        // Titles must hold at least as many entries as images, because getItemCount counts only
        // images and each position indexes both.
        val feature = images[position]
        val title = titles[position]
        try {
            // Glide resizes the bitmap to a 250 by 250 target. Anything thrown while starting the
            // load is caught and ignored, so the title below is still set.
            glide.load(feature)
                .apply(RequestOptions().override(250, 250))
                .into(holder.imageView)
        } catch (e: Exception) {
        }
        holder.titleView.text = title
    }

    override fun onViewRecycled(holder: FeatureViewHolder) {
        // Clearing the Glide request stops an unfinished load from landing in this view after the
        // view is reused for another position.
        glide.clear(holder.imageView)
        super.onViewRecycled(holder)
    }

    override fun getItemCount(): Int {
        return images.size
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setFeatures(items: ArrayList<Bitmap>, featureTitle: Array<String>) {
        this.images = items
        this.titles = featureTitle
        notifyDataSetChanged()
    }
}
