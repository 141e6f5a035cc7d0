/*
 * Catalog frame with id 20, loading the frame_20 drawable from the context's resources; the id is
 * what FrameCatalog matches against frameOrder.
 */
package app.frame;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.edit.AbstractFrameProvider;
import com.caltefen.fitpix.R;

public class Frame20 extends AbstractFrameProvider {
    public Frame20(Context context) {
        super(context);
    }

    @Override
    public Drawable loadDrawable() {
        return context.getResources().getDrawable(R.drawable.frame_20);
    }

    @Override
    public int getIndex() {
        return 20;
    }
}
