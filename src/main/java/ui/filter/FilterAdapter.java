package ui.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.caltefen.fitpix.R;

import editing.EditMode;

import java.util.List;

/**
 * Row of filter (or, with overlay set, overlay) previews; previews and items share their order. A
 * free item is reported through onFilterSelected, a premium one, unless unlocked, through
 * onPaywallRequested.
 */
public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {
    private final List<Bitmap> previews;
    private final FilterListener listener;
    private final Context context;
    private final List<BitmapScaler.FilterItem> items;
    private final boolean overlay;
    private boolean premium;
    private boolean showAds;
    private int selectedIndex = 0;

    public FilterAdapter(List<Bitmap> previews, FilterListener listener, Context context, List<BitmapScaler.FilterItem> items, boolean overlay) {
        this.previews = previews;
        this.listener = listener;
        this.context = context;
        this.items = items;
        this.overlay = overlay;
    }

    public void setPremium(Boolean premium) {
        this.premium = premium;
        notifyDataSetChanged();
    }

    /**
     * Locked items then say that an ad unlocks them.
     */
    public void setShowAds(Boolean showAds) {
        this.showAds = showAds;
        notifyDataSetChanged();
    }

    private boolean isLocked(int position) {
        return !premium && items.get(position).premium;
    }

    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FilterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_item, parent, false));
    }

    @Override
    public void onBindViewHolder(FilterViewHolder holder, int position) {
        holder.thumb.setImageBitmap(previews.get(position));
        holder.name.setText(items.get(position).name);
        holder.name.setTextColor(position == selectedIndex ? Color.parseColor("#4c84ff") : Color.WHITE);
        holder.badge.setVisibility(isLocked(position) ? View.VISIBLE : View.GONE);
        holder.badge.setText(showAds ? R.string.collage_badge_ad : R.string.collage_badge_premium);
    }

    @Override
    public int getItemCount() {
        return previews.size();
    }

    class FilterViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumb;
        final TextView name;
        final TextView badge;

        FilterViewHolder(View itemView) {
            super(itemView);
            thumb = itemView.findViewById(R.id.filterThumb);
            name = itemView.findViewById(R.id.filterName);
            badge = itemView.findViewById(R.id.filterBadge);
            itemView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                selectedIndex = position;
                String filterName = items.get(position).name;
                if (isLocked(position)) {
                    listener.onPaywallRequested("filter_" + filterName.toLowerCase(), position,
                            overlay ? EditMode.OVERLAY : EditMode.FILTER, filterName, previews.get(position));
                } else {
                    listener.onFilterSelected(filterName);
                }
                notifyDataSetChanged();
            });
        }
    }
}
