/*
 * Fills a list with one row per SortedEntry, showing its title, its key and a thumbnail that Glide
 * loads from the file path held in its subtitle. Row and image sizes are fixed fractions of the
 * screen width, computed once in the constructor. Each row view is inflated once and then reused
 * through a holder kept in the view's tag. Tapping a row reports that row's position to the
 * IntListener set through setListener.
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
import android.widget.TextView;

import app.listener.IntListener;
import entries.SortedEntry;
import com.bumptech.glide.Glide;

import com.caltefen.fitpix.R;

import java.io.File;
import java.util.ArrayList;

public class AlbumAdapter extends ArrayAdapter<SortedEntry> {

    /**
     * Caches the child views of one inflated row, so a recycled row skips the findViewById
     * lookups.
     */
    static class AlbumViewHolder {
        RelativeLayout rootLayout;
        TextView nameText, pathText;
        ImageView albumIcon, nextIcon;
    }

    /**
     * Pixel sizes set in the constructor: imageSize is the row height and the side of the album
     * icon, and iconSize is the side of the next icon.
     */
    int layoutId, imageSize = 0, iconSize = 0;
    Context context;
    ArrayList<SortedEntry> items = new ArrayList<SortedEntry>();
    IntListener listener;

    public static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = activity.getWindow().getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);
        return displayMetrics;
    }

    public AlbumAdapter(Context _context, int resourceId, ArrayList<SortedEntry> _items) {
        super(_context, resourceId, _items);

        layoutId = resourceId;
        context = _context;
        items = _items;

        // The context must be an Activity or this cast throws. With a 1080 pixel wide screen,
        // integer division gives an imageSize of 180 and an iconSize of 45.
        int screenWidth = getDisplayMetrics((Activity) _context).widthPixels;
        imageSize = screenWidth / 6;
        iconSize = imageSize / 4;
    }

    public void setListener(IntListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        AlbumViewHolder viewHolder = null;

        // Only a freshly inflated row gets its sizes set and its holder attached, because a
        // recycled row already carries both in its tag.
        if (rowView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            rowView = inflater.inflate(layoutId, parent, false);
            viewHolder = new AlbumViewHolder();
            viewHolder.nameText = (TextView) rowView.findViewById(R.id.name_album);
            viewHolder.pathText = (TextView) rowView.findViewById(R.id.path_album);
            viewHolder.albumIcon = (ImageView) rowView.findViewById(R.id.icon_album);
            viewHolder.nextIcon = (ImageView) rowView.findViewById(R.id.iconNext);
            viewHolder.rootLayout = (RelativeLayout) rowView.findViewById(R.id.layoutRoot);

            // set image sizes
            viewHolder.rootLayout.getLayoutParams().height = imageSize;
            viewHolder.albumIcon.getLayoutParams().width = imageSize;
            viewHolder.albumIcon.getLayoutParams().height = imageSize;
            viewHolder.nextIcon.getLayoutParams().width = iconSize;
            viewHolder.nextIcon.getLayoutParams().height = iconSize;
            rowView.setTag(viewHolder);
        } else
            viewHolder = (AlbumViewHolder) rowView.getTag();

        SortedEntry sfik = items.get(position);
        viewHolder.nameText.setText(sfik.getTitle());
        viewHolder.pathText.setText(sfik.getKey());

        // generate image path
        File file = new File(sfik.getSubtitle());
        // load thumbnail image
        Glide.with(context).load(file).placeholder(R.drawable.piclist_icon_default).into(viewHolder.albumIcon);

        // The listener is replaced on every bind, so a recycled row reports the position it shows
        // now rather than its earlier one. With no listener set, taps are ignored.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onValue(position);

            }
        });

        return rowView;
    }
}
