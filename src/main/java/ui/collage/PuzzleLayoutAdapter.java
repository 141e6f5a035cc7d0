/*
 * Shows collage layout previews in a RecyclerView once setData supplies the layouts, the photos to
 * fill them and optional heart artwork per position. Each row draws the layout filled with the
 * photos, or shows the artwork instead where artwork exists for that index. Every fifth position
 * from 5 on gets a premium badge, and the selected row gets a colour highlight. A click reports
 * the layout, its type and its premium flag to the listener and moves the highlight.
 */
package ui.collage;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.caltefen.fitpix.R;
import com.caltefen.lovecollage.editor.featuresfoto.puzzle.PuzzleLayout;
import com.caltefen.lovecollage.editor.featuresfoto.puzzle.SquarePuzzleView;

import grid.GridPuzzleLayout;

import shape.ShapePuzzleLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PuzzleLayoutAdapter extends RecyclerView.Adapter<PuzzleLayoutAdapter.PuzzleViewHolder> {

    /**
     * Starts empty so the list shows nothing until setData. setData must not pass null layouts,
     * because getItemCount reads the list's size.
     */
    private List<PuzzleLayout> layouts = Collections.emptyList();
    private TypedArray imageResources = null;
    private List<Bitmap> bitmaps = new ArrayList<>();
    private PuzzleLayoutAdapter.OnLayoutSelectedListener listener;
    private int selectedIndex = 0;

    /**
     * Returns true for positions 0 to 4 and for any position not divisible by 5. Position 0 is
     * divisible but is caught by the first check, so the first false is position 5.
     */
    private boolean isLockedPosition(int position) {
        if (position < 5) { // первые 5 — без пометки премиум
            return true;
        }
        return position % 5 != 0; // 6-й, 11-й, 16-й и т.п. — премиум
    }

    @Override
    public PuzzleLayoutAdapter.PuzzleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_puzzle, parent, false);
        return new PuzzleLayoutAdapter.PuzzleViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return layouts.size();
    }

    private void onItemClicked(PuzzleLayout layout, int position, View v) {
        if (listener != null) {
            // The type sent as the listener's second argument stays 0 for layouts that are neither
            // grid nor shape layouts.
            int type = 0;
            if (layout instanceof GridPuzzleLayout) {
                type = ((GridPuzzleLayout) layout).getPosition(); // тип сетки
            } else if (layout instanceof ShapePuzzleLayout) {
                type = ((ShapePuzzleLayout) layout).getShapeType();
            }
            boolean isPremium = !isLockedPosition(position);
            listener.onLayoutSelected(layout, type, isPremium); // колбэк
        }
        // Selection moves even when no listener is set.
        selectedIndex = position; // обновляем индекс выбранного элемента
        notifyDataSetChanged(); // обновляем RecyclerView
    }

    @Override
    public void onBindViewHolder(PuzzleLayoutAdapter.PuzzleViewHolder holder, int position) {
        PuzzleLayout layout = layouts.get(position);

        holder.puzzleView.setNeedDrawLine(true);       // линии между кусочками
        holder.puzzleView.setNeedDrawOuterLine(true);  // линии по краям
        holder.puzzleView.setTouchEnable(false);       // нельзя трогать на preview
        holder.puzzleView.setLineSize(4);

        holder.puzzleView.setPuzzleLayout(layout);

        holder.premiumView.setVisibility(isLockedPosition(position) ? View.INVISIBLE : View.VISIBLE);

        // Artwork replaces the preview only for indices the TypedArray covers; later rows fall
        // back to the drawn layout.
        if (imageResources != null && position < imageResources.length()) {
            holder.puzzleView.setVisibility(View.INVISIBLE);
            holder.heartView.setVisibility(View.VISIBLE);
            holder.heartView.setImageResource(imageResources.getResourceId(position, 0));
        } else {
            holder.puzzleView.setVisibility(View.VISIBLE);
            holder.heartView.setVisibility(View.INVISIBLE);
        }

        // Подсветка выбранного элемента
        if (selectedIndex == position) {
            holder.heartView.setBackgroundColor(Color.parseColor("#4c84ff"));
            holder.puzzleView.setBackgroundColor(Color.parseColor("#4c84ff"));
        } else {
            holder.heartView.setBackgroundColor(Color.TRANSPARENT);
            holder.puzzleView.setBackgroundColor(Color.TRANSPARENT);
        }

        holder.itemView.setOnClickListener(v -> {
            // Captures the bound position, so the click reports the index as of the last bind.
            onItemClicked(layout, position, v);
        });

        // A null photo list leaves the preview without pieces.
        if (bitmaps == null) {
            return;
        }

        int imageCount = bitmaps.size();
        // When there are fewer photos than cells, the photos are reused in turn: with 3 cells and
        // 2 photos, the pieces are photos 0, 1, 0. This branch needs at least one photo, since a
        // modulo by zero throws ArithmeticException.
        if (layout.getCellCount() > imageCount) {
            for (int i = 0; i < layout.getCellCount(); i++) {
                holder.puzzleView.addPiece(bitmaps.get(i % imageCount));
            }
        } else {
            holder.puzzleView.addPieces(bitmaps);
        }

    }

    public void setData(List<PuzzleLayout> newLayouts, List<Bitmap> newBitmaps, TypedArray heartsValues) {
        this.layouts = newLayouts;
        this.bitmaps = newBitmaps;
        imageResources = heartsValues;
        // Rebinds every row so the new layouts, photos and artwork all show at once.
        notifyDataSetChanged();
    }

    public void setListener(OnLayoutSelectedListener listener) {
        this.listener = listener;
    }

    public void setSelectedIndex(int position) {
        // Stores the index without notifying, so the highlight changes only on the next bind.
        selectedIndex = position;
    }

    public interface OnLayoutSelectedListener {
        /**
         * position here carries the layout type from onItemClicked, not the adapter position.
         */
        void onLayoutSelected(PuzzleLayout layout, int position, boolean isPremium);
    }

    public static class PuzzleViewHolder extends RecyclerView.ViewHolder {

        SquarePuzzleView puzzleView;
        ImageView heartView;
        ImageView premiumView;

        public PuzzleViewHolder(View itemView) {
            super(itemView);
            puzzleView = itemView.findViewById(R.id.puzzle);
            heartView = itemView.findViewById(R.id.heartLayout);
            premiumView = itemView.findViewById(R.id.premiumContent);
        }
    }
}
