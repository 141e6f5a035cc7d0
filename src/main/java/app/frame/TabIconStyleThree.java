/*
 * Supplies the tab_icon_style_three drawable as a frame, using the superclass context, along with
 * a constant index.
 */
package app.frame;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.edit.AbstractFrameProvider;
import com.caltefen.fitpix.R;

public class TabIconStyleThree extends AbstractFrameProvider {

    public TabIconStyleThree(Context context) {
        super(context);
    }

    @Override
    public Drawable loadDrawable() {
        // Nothing is stored here, so each call goes back to the Resources.
        return context.getResources().getDrawable(R.drawable.tab_icon_style_three);
    }

    @Override
    public int getIndex() {
        // The index is a constant literal, the same on every call.
        return 56;
    }
}
