/*
 * ImageSource holding only a text. isDrawable is false, and getDrawable and getBitmap2 return
 * null, so only getText carries content.
 */
package cyretor;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public class TextImageSource implements ImageSource {
    private String text;

    public TextImageSource(String text) {
        this.text = text;
    }

    @Override
    public boolean isDrawable() {
        return false;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public Drawable getDrawable() {
        return null;
    }

    @Override
    public Bitmap getBitmap2() {
        return null;
    }
}
