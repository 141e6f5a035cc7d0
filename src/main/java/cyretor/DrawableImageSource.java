/*
 * ImageSource for a drawable. The constructor casts it to BitmapDrawable and keeps its bitmap, so
 * any other drawable type throws ClassCastException there. It always reports isDrawable as true
 * and has no text.
 */
package cyretor;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class DrawableImageSource implements ImageSource {
    private Drawable drawable;
    private Bitmap bitmap;

    public DrawableImageSource(Drawable drawable) {
        this.drawable = drawable;
        this.bitmap = ((BitmapDrawable)drawable).getBitmap();
    }

    @Override
    public boolean isDrawable() {
        return true;
    }

    @Override
    public String getText() {
        return null;
    }

    @Override
    public Drawable getDrawable() {
        return drawable;
    }

    @Override
    public Bitmap getBitmap2() {
        return bitmap;
    }
}
