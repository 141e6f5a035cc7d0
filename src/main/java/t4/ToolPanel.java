package t4;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.caltefen.fitpix.R;

import editing.EditMode;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * One page of the collage's sticker grid, four to a row, from asset paths. Every third sticker is
 * premium: until the page is enabled (bought) it is handed on through onPaywallRequested.
 */
public class ToolPanel extends RecyclerView.Adapter<ToolPanel.StickerHolder> {
    private final Context context;
    private final List<String> assetPaths;
    private final int cellSize;
    private final OnStickerSelectedListener listener;
    private boolean enabled;

    public ToolPanel(Context context, List<String> assetPaths, int screenWidth, OnStickerSelectedListener listener) {
        this.context = context;
        this.assetPaths = assetPaths;
        this.cellSize = screenWidth / 4;
        this.listener = listener;
    }

    /**
     * True once premium is bought: no sticker is locked.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        notifyDataSetChanged();
    }

    private boolean isLocked(int position) {
        return !enabled && position % 3 == 2;
    }

    private Bitmap load(int position) {
        try (InputStream in = context.getAssets().open(assetPaths.get(position))) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public StickerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sticker_grid_item, parent, false);
        view.getLayoutParams().height = cellSize;
        return new StickerHolder(view);
    }

    @Override
    public void onBindViewHolder(StickerHolder holder, int position) {
        holder.image.setImageBitmap(load(position));
        holder.lock.setVisibility(isLocked(position) ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return assetPaths.size();
    }

    public interface OnStickerSelectedListener {
        void onStickerSelected(Bitmap bitmap);

        void onPaywallRequested(String from, int toolType, EditMode mode, String title, Bitmap bitmap);
    }

    class StickerHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final ImageView lock;

        StickerHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.stickerImage);
            lock = itemView.findViewById(R.id.stickerLock);
            itemView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                Bitmap bitmap = load(position);
                if (bitmap == null) {
                    return;
                }
                if (isLocked(position)) {
                    listener.onPaywallRequested("sticker", position, EditMode.STICKER, assetPaths.get(position), bitmap);
                } else {
                    listener.onStickerSelected(bitmap);
                }
            });
        }
    }
}
