package ui.crop;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.aspect.AspectRatio;

import com.caltefen.fitpix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Row of aspect ratios. Unless only fixed ratios are asked for, the list starts with 10:10, which
 * stands for a free crop. A tap selects the entry and reports it through updateRatio.
 */
public class CropRatioAdapter extends RecyclerView.Adapter<CropRatioAdapter.RatioViewHolder> {
    private static final int[][] FIXED = {{1, 1}, {4, 5}, {5, 4}, {3, 4}, {4, 3}, {2, 3}, {3, 2}, {9, 16}, {16, 9}};
    private final List<AspectRatio> ratios = new ArrayList<>();
    private RatioListener listener;
    private int selectedIndex = 0;

    public CropRatioAdapter() {
        this(false);
    }

    public CropRatioAdapter(boolean fixedOnly) {
        if (!fixedOnly) {
            ratios.add(new AspectRatio(10, 10));
        }
        for (int[] ratio : FIXED) {
            ratios.add(new AspectRatio(ratio[0], ratio[1]));
        }
    }

    public void setRatioListener(RatioListener listener) {
        this.listener = listener;
    }

    /**
     * Does not notify; the caller refreshes the list.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    @Override
    public RatioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RatioViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.crop_ratio_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RatioViewHolder holder, int position) {
        AspectRatio ratio = ratios.get(position);
        if (ratio.getWidth() == 10 && ratio.getHeight() == 10) {
            holder.label.setText(R.string.collage_ratio_free);
        } else {
            holder.label.setText(ratio.getWidth() + ":" + ratio.getHeight());
        }
        holder.label.setTextColor(position == selectedIndex ? Color.parseColor("#4c84ff") : Color.WHITE);
    }

    @Override
    public int getItemCount() {
        return ratios.size();
    }

    public interface RatioListener {
        void updateRatio(AspectRatio aspectRatio);
    }

    class RatioViewHolder extends RecyclerView.ViewHolder {
        final TextView label;

        RatioViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.ratioText);
            itemView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                selectedIndex = position;
                if (listener != null) {
                    listener.updateRatio(ratios.get(selectedIndex));
                }
                notifyDataSetChanged();
            });
        }
    }
}
