package res;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.caltefen.fitpix.R;

import java.util.ArrayList;

/** The paywall's feature carousel: one picture and one title per feature, read from resources. */
public class Features {
    private static final int[] IMAGES = {
            R.drawable.carousel_1, R.drawable.carousel_2, R.drawable.carousel_3, R.drawable.carousel_4,
            R.drawable.carousel_5, R.drawable.carousel_6, R.drawable.carousel_7, R.drawable.carousel_8
    };

    public static Items items;

    public Features(Context context) {
        items = new Items(context);
    }

    public static class Items {
        private final ArrayList<Bitmap> images = new ArrayList<>();
        private final String[] titles;

        Items(Context context) {
            for (int id : IMAGES) {
                images.add(BitmapFactory.decodeResource(context.getResources(), id));
            }
            titles = context.getResources().getStringArray(R.array.paywall_features);
        }

        public ArrayList<Bitmap> images() {
            return images;
        }

        public String[] titles() {
            return titles;
        }
    }
}
