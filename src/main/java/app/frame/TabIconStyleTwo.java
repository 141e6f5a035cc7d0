/*
 * Frame provider that loads the tab_icon_style_two drawable from the superclass context and
 * reports a fixed index.
 */
package app.frame;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.edit.AbstractFrameProvider;
import com.caltefen.fitpix.R;

public class TabIconStyleTwo extends AbstractFrameProvider {

    public TabIconStyleTwo(Context context) {
        super(context);
    }

    @Override
    public Drawable loadDrawable() {
        // Each call fetches the drawable again, because this class keeps no cached copy.
        return context.getResources().getDrawable(R.drawable.tab_icon_style_two);
    }

    @Override
    public int getIndex() {
        // The index is hard-coded and is not derived from anything.
        return 100171;
    }
}
