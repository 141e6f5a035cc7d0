/*
 * Base for a numbered image held as a file path, with a selection flag and an index that callers
 * read back.
 */
package app.resources3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

abstract class FrameImage {

    protected Context context;
    protected String path;
    protected int index;
    protected boolean selected = false;

    public FrameImage(Context context, int index, String path) {
        this.context = context;
        this.index = index;
        this.path = path;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Decodes the whole file at path and returns null when the file cannot be decoded, for example
     * when it is missing.
     */
    public Drawable loadDrawable() {
        Bitmap b = BitmapFactory.decodeFile(path);
        if (b != null)
            return new BitmapDrawable(context.getResources(), b);
        return null;
    }

    public int getIndex() {
        return index;
    }
}
