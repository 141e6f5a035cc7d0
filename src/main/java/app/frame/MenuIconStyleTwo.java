/*
 * Loads the menu_icon_style_two drawable as a frame through the superclass context and exposes a
 * constant index.
 */
package app.frame;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.edit.AbstractFrameProvider;
import com.caltefen.fitpix.R;

public class MenuIconStyleTwo extends AbstractFrameProvider {

    public MenuIconStyleTwo(Context context) {
        super(context);
    }

    @Override
    public Drawable loadDrawable() {
        // No caching: each call fetches the resource again.
        return context.getResources().getDrawable(R.drawable.menu_icon_style_two);
    }

    @Override
    public int getIndex() {
        // The index is a literal returned unchanged on every call.
        return 100170;
    }
}
