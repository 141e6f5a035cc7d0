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

import c2.i_2

class FeatureImageAdapter(private val context: Context, private val glide: i_2) :
    RecyclerView.Adapter<FeatureImageAdapter.FeatureViewHolder>() {

    private var images: List<Bitmap> = emptyList()
    private var titles = emptyArray<String>()

    class FeatureViewHolder internal constructor(v: View) :
        RecyclerView.ViewHolder(v) {
        val imageView: ImageView = v.findViewById(R.id.image)
        val titleView: TextView = v.findViewById(R.id.text)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeatureViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.enrollment_custom, parent, false)
        return FeatureViewHolder(view)
    }

    override fun onBindViewHolder(holder: FeatureViewHolder, position: Int) {
        val feature = images[position]
        val title = titles[position]
        try {
            glide.q(feature)
                .c(z2.h_2().f0(250, 250))
                .G0(holder.imageView)
        } catch (e: Exception) {
        }
        holder.titleView.text = title
    }

    override fun onViewRecycled(holder: FeatureViewHolder) {
        glide.m(holder.imageView)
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
