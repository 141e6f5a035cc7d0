/*
 * Supplies a horizontal list of background choices for the photo frame. The list holds a fixed set
 * of drawable and color resources, followed by plain colors taken from the shared palette. Each
 * row is a square swatch inside a wrapper, and the wrapper's border marks the one selected entry.
 * A tap records the row's position, passes the matching item to the listener and rebinds every
 * row, so only the new selection shows the highlighted border.
 */
package instagram;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.caltefen.fitpix.R;

import app.support.ColorPalettes;

import java.util.ArrayList;
import java.util.List;

public class BackgroundAdapter extends RecyclerView.Adapter<BackgroundAdapter.BackgroundViewHolder> {

    /**
     * Order matters: the resource entries come first, so "Blur" sits at position 0 and the palette
     * colors follow them.
     */
    private List<BackgroundItem> items;
    private OnBackgroundSelectedListener listener;
    private Context context;
    /**
     * Defaults to 0, so before any tap the first entry ("Blur") is drawn with the selected border.
     */
    private int selectedPosition;

    public BackgroundAdapter(Context context, OnBackgroundSelectedListener listener) {
        this.context = context;
        this.listener = listener;
        items = new ArrayList<>();
        items.add(new BackgroundItem(R.drawable.background_blur, "Blur"));
        items.add(new BackgroundItem(R.color.white, "White"));
        items.add(new BackgroundItem(R.color.black, "Black"));
        items.add(new BackgroundItem(R.drawable.gradient_1, "G1"));
        items.add(new BackgroundItem(R.drawable.gradient_2, "G2"));
        items.add(new BackgroundItem(R.drawable.gradient_3, "G3"));
        items.add(new BackgroundItem(R.drawable.gradient_4, "G4"));
        items.add(new BackgroundItem(R.drawable.gradient_5, "G5"));
        items.add(new BackgroundItem(R.drawable.gradient_11, "G11"));
        items.add(new BackgroundItem(R.drawable.gradient_10, "G10"));
        items.add(new BackgroundItem(R.drawable.gradient_6, "G6"));
        items.add(new BackgroundItem(R.drawable.gradient_7, "G7"));
        items.add(new BackgroundItem(R.drawable.gradient_13, "G13"));
        items.add(new BackgroundItem(R.drawable.gradient_14, "G14"));
        items.add(new BackgroundItem(R.drawable.gradient_16, "G16"));
        items.add(new BackgroundItem(R.drawable.gradient_17, "G17"));
        items.add(new BackgroundItem(R.drawable.gradient_18, "G18"));

        // Every palette color except the last two becomes an item; with 10 palette strings,
        // indices 0 to 7 are added. Each string is parsed to an ARGB int here, so a malformed
        // entry makes Color.parseColor throw in the constructor.
        List<String> mColors = ColorPalettes.getColorList();
        for (int x = 0; x <  mColors.size() - 2; x++) {
            items.add(new BackgroundItem(Color.parseColor(mColors.get(x)), "", true));
        }

    }

    @Override
    public void onBindViewHolder(BackgroundViewHolder holder, int position) {
        BackgroundItem item = items.get(position);
        // Color items hold an ARGB int and the others a resource id, so the flag decides which
        // setter interprets value.
        if (item.isColor) {
            holder.squareView.setBackgroundColor(item.value);
        } else {
            holder.squareView.setBackgroundResource(item.value);
        }
        // Both branches set the wrapper background, so a recycled holder never keeps the border
        // from an earlier position.
        if (selectedPosition == position) {
            holder.wrapSquareView.setBackground(context.getDrawable(R.drawable.border_view));
        } else {
            holder.wrapSquareView.setBackground(context.getDrawable(R.drawable.border_transparent_view));
        }
    }

    @Override
    public BackgroundViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.square_view_item, parent, false);
        return new BackgroundViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class BackgroundViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private View squareView;
        private ConstraintLayout wrapSquareView;
        public BackgroundViewHolder(View view) {
            super(view);
            squareView = view.findViewById(R.id.squareView);
            wrapSquareView = (ConstraintLayout) view.findViewById(R.id.wrapSquareView);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // A holder that is being removed or is not yet laid out reports NO_POSITION, which
            // would index items out of range.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            selectedPosition = position;
            listener.onBackgroundSelected(items.get(selectedPosition));
            // A full rebind is used because the previously selected row's position is not kept,
            // and that row's border must also be cleared.
            notifyDataSetChanged();
        }
    }

    /**
     * value is a resource id when isColor is false and an ARGB color int when it is true. The
     * two-argument constructor leaves isColor false. label is empty for palette colors and is what
     * the dialog checks to recognise "Blur".
     */
    class BackgroundItem {
        int value;
        String label;
        boolean isColor;

        BackgroundItem(int value, String label) {
            this.value = value;
            this.label = label;
        }
        BackgroundItem(int value, String label, boolean isColor) {
            this.value = value;
            this.label = label;
            this.isColor = isColor;
        }

    }

    /**
     * Called with the tapped item after the selection index has changed but before the rows are
     * rebound.
     */
    interface OnBackgroundSelectedListener {
        void onBackgroundSelected(BackgroundAdapter.BackgroundItem backgroundItem);
    }
}
