/*
 * Supplies a frame provider whose drawable is the button_icon_style_one resource, fetched through
 * the context handed to the superclass, together with a fixed index.
 */
package app.frame;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.edit.AbstractFrameProvider;
import com.caltefen.fitpix.R;

public class ButtonIconStyleOne extends AbstractFrameProvider {

    public ButtonIconStyleOne(Context context) {
        super(context);
    }

    @Override
    public Drawable loadDrawable() {
        return context.getResources().getDrawable(R.drawable.button_icon_style_one);
    }

    @Override
    public int getIndex() {
        // The same constant on every call; nothing here derives it or checks it against other
        // providers.
        return 100120;
    }
}
