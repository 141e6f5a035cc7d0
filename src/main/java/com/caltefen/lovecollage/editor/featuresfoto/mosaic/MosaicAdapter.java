/*
 * Shows a fixed list of six mosaic-style thumbnails in a RecyclerView and tracks which one is
 * selected. The constructor builds the list, and onBindViewHolder loads each thumbnail with Glide
 * and draws a red border on the selected position. A click in the view holder stores the new
 * selection, reports that item to the listener and rebinds every row.
 */
package com.caltefen.lovecollage.editor.featuresfoto.mosaic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.support.DensityUtil;

import com.bumptech.glide.Glide;

import com.caltefen.fitpix.R;
import com.github.siyamed.shapeimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class MosaicAdapter extends RecyclerView.Adapter<MosaicAdapter.MosaicViewHolder> {


    private Context context;
    private OnMosaicSelectedListener listener;
    /**
     * Starts at 0, so the first item shows as selected before any click.
     */
    private int selectedPosition;
    private int borderWidth;
    private List<MosaicItem> items;

    public MosaicAdapter(Context context, OnMosaicSelectedListener listener) {
        this.context = context;
        this.listener = listener;
        // Computed once here so every bind reuses the same width.
        borderWidth = DensityUtil.dpToPx(context, 3);
        items = new ArrayList<>();
        // Only the SHADER entries carry a second drawable; the BLUR and MOSAIC entries pass 0 for
        // it.
        items.add(new MosaicItem(R.drawable.blue_mosoic, 0, MosaicType.BLUR));
        items.add(new MosaicItem(R.drawable.mosaic_2, 0, MosaicType.MOSAIC));
        items.add(new MosaicItem(R.drawable.mosaic_3, R.drawable.mosaic_33, MosaicType.SHADER));
        items.add(new MosaicItem(R.drawable.mosaic_4, R.drawable.mosaic_44, MosaicType.SHADER));
        items.add(new MosaicItem(R.drawable.mosaic_5, R.drawable.mosaic_55, MosaicType.SHADER));
        items.add(new MosaicItem(R.drawable.mosaic_6, R.drawable.mosaic_66, MosaicType.SHADER));
    }

    @Override
    public void onBindViewHolder(final MosaicViewHolder holder, final int position) {
        MosaicItem item = items.get(position);
        Glide.with(context)
                .load(item.imageRes)
                .into(holder.imageView);

        if (selectedPosition == position) {
            holder.imageView.setBorderColor(context.getResources().getColor(R.color.lc_red));
            holder.imageView.setBorderWidth(borderWidth);
        } else {
            // Unselected rows keep the same border width with color 0, which is fully transparent,
            // so the border space is the same on every row.
            holder.imageView.setBorderColor(0);
            holder.imageView.setBorderWidth(borderWidth);
        }

    }

    @Override
    public MosaicViewHolder onCreateViewHolder(ViewGroup parent, int katalog) {
        // Every row uses the splash_view layout, whose splash view has to be a RoundedImageView
        // for the holder's lookup.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.splash_view, parent, false);
        MosaicViewHolder vh = new MosaicViewHolder(view);
        return vh;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    interface OnMosaicSelectedListener {
        void onMosaicSelected(MosaicItem item);
    }

    enum MosaicType {
        BLUR,
        MOSAIC,
        SHADER
    }

    static class MosaicItem {
        MosaicType type;
        int imageRes;
        int selectedImageRes;

        MosaicItem(int imageRes, int selectedImageRes, MosaicType type) {
            this.imageRes = imageRes;
            this.type = type;
            this.selectedImageRes = selectedImageRes;
        }
    }

    class MosaicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private RoundedImageView imageView;

        public MosaicViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.splash);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // A row being removed or not yet laid out reports NO_POSITION; returning here keeps -1
            // from being used as a list index.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            selectedPosition = position;
            listener.onMosaicSelected(items.get(selectedPosition));
            // Rebinding all rows moves the border from the old selection to the new one.
            notifyDataSetChanged();
        }
    }
}
