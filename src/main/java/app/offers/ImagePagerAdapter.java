/*
 * Supplies a ViewPager with one page per drawable resource ID in the array. instantiateItem
 * inflates the image_page layout, shows the image for that position, adds the view to the
 * container and returns it as the page key. isViewFromObject matches that key by identity, and
 * destroyItem removes the same view.
 */
package app.offers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.caltefen.fitpix.R;

public class ImagePagerAdapter extends PagerAdapter {

    Context context;
    int[] images;
    LayoutInflater inflater;

    // Constructor
    public ImagePagerAdapter(Context context, int[] images) {
        this.context = context;
        this.images = images;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return images.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page object is the view returned by instantiateItem. The cast requires the image_page
        // layout root to be a LinearLayout.
        return view == ((LinearLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // With attachToRoot false, inflate returns the page view itself rather than the container.
        // That view is added once below and returned as the key.
        View view = inflater.inflate(R.layout.image_page, container, false);

        ImageView imageView = (ImageView) view.findViewById(R.id.image);

        imageView.setImageResource(images[position]);
        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((LinearLayout) object);
    }
}
