/*
 * Either a drawable with its bitmap or a text, told apart by isDrawable.
 */
package cyretor;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public interface ImageSource {

    boolean isDrawable();
    String getText();
    Drawable getDrawable();
    Bitmap getBitmap2();
}
