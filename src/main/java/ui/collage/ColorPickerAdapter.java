/*
 * Backs a picker list of colour, gradient or image swatches. Each constructor fills the item list
 * once: with a fixed set of gradient drawables, with one item per supplied Drawable, or with
 * white, black and palette colours. Binding picks how each swatch is painted from the item's
 * fields and frames the selected position with a border. A click records the new position, reports
 * its item to the listener and rebinds every row so the old border is cleared.
 */
package ui.collage;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.support.ColorPalettes;

import com.caltefen.fitpix.R;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerAdapter extends RecyclerView.Adapter<ColorPickerAdapter.ColorViewHolder> {

    /**
     * The list is fixed after construction, and positions passed to the listener index into it.
     */
    private List<ColorItem> items;
    private OnColorSelectedListener listener;
    private int selectedIndex = 0; // первый элемент выбран по умолчанию
    private Context context;

    public ColorPickerAdapter(Context context, OnColorSelectedListener listener, boolean b) {
        this.context = context;
        this.listener = listener;
        this.items = new ArrayList<>();

        // Добавляем готовые ресурсы градиентов
        items.add(new ColorItem(R.drawable.gradient_1, "G1"));
        items.add(new ColorItem(R.drawable.gradient_2, "G2"));
        items.add(new ColorItem(R.drawable.gradient_3, "G3"));
        items.add(new ColorItem(R.drawable.gradient_4, "G4"));
        items.add(new ColorItem(R.drawable.gradient_5, "G5"));
        // List order, not the number in the label, sets the position, so G11 and G10 sit right
        // after G5.
        items.add(new ColorItem(R.drawable.gradient_11, "G11"));
        items.add(new ColorItem(R.drawable.gradient_10, "G10"));
        items.add(new ColorItem(R.drawable.gradient_6, "G6"));
        items.add(new ColorItem(R.drawable.gradient_7, "G7"));
        items.add(new ColorItem(R.drawable.gradient_13, "G13"));
        items.add(new ColorItem(R.drawable.gradient_14, "G14"));
        items.add(new ColorItem(R.drawable.gradient_16, "G16"));
        items.add(new ColorItem(R.drawable.gradient_17, "G17"));
        items.add(new ColorItem(R.drawable.gradient_18, "G18"));
    }

    public ColorPickerAdapter(Context context, OnColorSelectedListener listener, List<Drawable> drawables) {
        this.context = context;
        this.listener = listener;
        this.items = new ArrayList<>();

        for (Drawable drawable : drawables) {
            // isColor is false and the drawable is set, so binding takes the image branch.
            items.add(new ColorItem(1, "", false, true, drawable));
        }
    }

    public ColorPickerAdapter(Context context, OnColorSelectedListener listener) {
        this.context = context;
        this.listener = listener;
        this.items = new ArrayList<>();

        // White is a parsed ARGB value marked as a colour. Black is a colour resource ID left
        // unmarked, so it is painted through setBackgroundResource.
        items.add(new ColorItem(Color.parseColor("#ffffff"), "White", true));
        items.add(new ColorItem(R.color.black, "Black"));

        // Генерируем остальные цвета из палитры
        List<String> hexColors = ColorPalettes.getColorList();
        // Leaves out the last two palette entries: 10 hex strings give 8 extra items, and 2 or
        // fewer give none.
        for (int i = 0; i < hexColors.size() - 2 ; i++) {
            items.add(new ColorItem(Color.parseColor(hexColors.get(i)), "", true));
        }
    }

    @Override
    public ColorPickerAdapter.ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.square_view_item, parent, false);
        return new ColorPickerAdapter.ColorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ColorPickerAdapter.ColorViewHolder holder, int position) {
        ColorPickerAdapter.ColorItem item = items.get(position);

        // Установка фона (цвет или ресурс)
        if (item.isColor) {
            // colorOrResId holds an ARGB value here and a resource ID in the last branch.
            holder.swatchView.setBackgroundColor(item.colorOrResId);
        } else if (item.drawable != null) {
            // Only this branch changes visibility; the holder starts with the image view hidden.
            holder.swatchView.setVisibility(View.GONE);
            holder.imageView.setVisibility(View.VISIBLE);
            holder.imageView.setImageDrawable(item.drawable);
        } else {
            holder.swatchView.setBackgroundResource(item.colorOrResId);
        }

        if (selectedIndex == position) {
            holder.borderView.setBackground(context.getDrawable(R.drawable.border_view));
        } else {
            holder.borderView.setBackground(context.getDrawable(R.drawable.border_transparent_view));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Only stores the index. The border moves on the next bind, so a caller must trigger a
     * refresh.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    /**
     * Inner rather than static, so clicks can update the adapter's selection and read its items.
     */
    class ColorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private View swatchView;
        private ConstraintLayout borderView;
        private ImageView imageView;

        public ColorViewHolder(View itemView) {
            super(itemView);
            swatchView = itemView.findViewById(R.id.squareView);
            borderView = itemView.findViewById(R.id.wrapSquareView);
            imageView = itemView.findViewById(R.id.imgView);
            imageView.setVisibility(View.GONE);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // NO_POSITION is returned while the holder's position is not yet known after a data
            // change, and the click is then ignored.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            selectedIndex = position;
            // The listener is invoked without a null check, so each constructor needs a non-null
            // one.
            listener.onColorSelected(items.get(selectedIndex));
            // Rebinding all rows clears the border on the previously selected one.
            notifyDataSetChanged();
        }
    }

    public interface OnColorSelectedListener {
        void onColorSelected(ColorItem item);
    }

    /**
     * Plain holder whose colorOrResId means an ARGB colour when isColor is true and a resource ID
     * otherwise.
     */
    public static class ColorItem {
        public int colorOrResId;
        public String label;
        public boolean isColor;
        public boolean isDrawable;
        public Drawable drawable;

        public ColorItem(int colorOrResId, String label) {
            this.colorOrResId = colorOrResId;
            this.label = label;
        }

        public ColorItem(int colorOrResId, String label, boolean isColor) {
            this.colorOrResId = colorOrResId;
            this.label = label;
            this.isColor = isColor;
        }

        public ColorItem(int colorOrResId, String label, boolean isColor, boolean isDrawable, Drawable drawable) {
            this.colorOrResId = colorOrResId;
            this.label = label;
            this.isColor = isColor;
            this.isDrawable = isDrawable;
            this.drawable = drawable;
        }
    }
}
