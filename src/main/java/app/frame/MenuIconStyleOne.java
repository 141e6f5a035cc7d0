/*
 * Frame provider that loads the menu_icon_style_one drawable from the superclass context and
 * reports a constant index.
 */
package app.frame;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.edit.AbstractFrameProvider;
import com.caltefen.fitpix.R;

public class MenuIconStyleOne extends AbstractFrameProvider {

    public MenuIconStyleOne(Context context) {
        super(context);
    }

    @Override
    public Drawable loadDrawable() {
        // Each call goes back to the Resources, because this class keeps no reference to the
        // drawable.
        return context.getResources().getDrawable(R.drawable.menu_icon_style_one);
    }

    @Override
    public int getIndex() {
        // The index is a literal and the same on every call.
        return 100122;
    }
}
