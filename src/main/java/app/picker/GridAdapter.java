/*
 * Fills a grid with one square cell per SortedEntry, each showing a thumbnail that Glide loads
 * from the path string in the entry's subtitle, with a placeholder until it arrives. The cell side
 * is a third of the screen width, computed once in the constructor. It is applied to the root, the
 * image and the click overlay of each newly inflated cell. Inflated cells are reused through a
 * holder stored in the view tag, and a tap hands the whole entry to the ResultListener set through
 * setListener.
 */
package app.picker;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.listener.ResultListener;
import entries.SortedEntry;
import com.bumptech.glide.Glide;

import com.caltefen.fitpix.R;

import java.util.ArrayList;

public class GridAdapter extends ArrayAdapter<SortedEntry> {

    static class GridViewHolder {
        RelativeLayout rootLayout;
        ImageView imageView, clickIcon;
    }

    int layoutId, imageSize = 0;
    Context context;
    ArrayList<SortedEntry> items = new ArrayList<SortedEntry>();
    ResultListener listener;

    public static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display =activity.getWindow().getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);
        return displayMetrics;
    }

    public GridAdapter(Context _context, int resourceId, ArrayList<SortedEntry> _items) {
        super(_context, resourceId, _items);

        layoutId = resourceId;
        context = _context;
        items = _items;

        // The context must be an Activity for this cast. A 1080 pixel wide screen gives cells of
        // 360 pixels, a third of the width each.
        int screenWidth = getDisplayMetrics((Activity) _context).widthPixels;
        imageSize = screenWidth / 3;
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        GridViewHolder viewHolder = null;
        // Sizing and holder setup run only when a cell is inflated, because recycled cells already
        // carry their sizes and their holder.
        if(rowView == null){
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            rowView = inflater.inflate(layoutId, parent, false);
            viewHolder = new GridViewHolder();
            viewHolder.imageView = (ImageView) rowView.findViewById(R.id.imageItem);
            viewHolder.clickIcon = (ImageView) rowView.findViewById(R.id.click);
            viewHolder.rootLayout = (RelativeLayout) rowView.findViewById(R.id.layoutRoot);

            // set image sizes
            viewHolder.rootLayout.getLayoutParams().height = imageSize;
            viewHolder.imageView.getLayoutParams().width = imageSize;
            viewHolder.imageView.getLayoutParams().height = imageSize;
            viewHolder.clickIcon.getLayoutParams().width = imageSize;
            viewHolder.clickIcon.getLayoutParams().height = imageSize;
            rowView.setTag(viewHolder);
        } else
            viewHolder = (GridViewHolder) rowView.getTag();

        // Declared final so the click listener below can capture the entry bound to this cell.
        final SortedEntry sortedEntry = items.get(position);
        // load thumbnail image
        Glide.with(context).load(sortedEntry.getSubtitle()).placeholder(R.drawable.piclist_icon_default).into(viewHolder.imageView);

        // Rebound on each call, so a recycled cell passes its current entry. Taps do nothing until
        // a listener is set.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onResult(sortedEntry);

            }
        });
        return rowView;
    }
}
