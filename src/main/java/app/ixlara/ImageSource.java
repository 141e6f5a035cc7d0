/*
 * Item count plus per-item drawable loading, visibility, selection and index access.
 */
package app.ixlara;

import android.graphics.drawable.Drawable;

public interface ImageSource {
    int getSize();
    interface DrawableHolder{
        Drawable loadDrawable();
        boolean isVisible();
        void setSelected(boolean selected);
        int getIndex();
    }
}
