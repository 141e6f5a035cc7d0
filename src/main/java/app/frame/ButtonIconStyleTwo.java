/*
 * Provides the button_icon_style_two drawable as a frame, read through the context passed to the
 * superclass, plus a constant index.
 */
package app.frame;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.edit.AbstractFrameProvider;
import com.caltefen.fitpix.R;

public class ButtonIconStyleTwo extends AbstractFrameProvider {

    public ButtonIconStyleTwo(Context context) {
        super(context);
    }

    @Override
    public Drawable loadDrawable() {
        return context.getResources().getDrawable(R.drawable.button_icon_style_two);
    }

    @Override
    public int getIndex() {
        // The index is fixed at compile time; nothing here computes or validates it.
        return 100168;
    }
}
