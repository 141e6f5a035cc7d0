/*
 * Catalog frame with id 21, loading the frame_21 drawable from the context's resources; the id is
 * what FrameCatalog matches against frameOrder.
 */
package app.frame;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.edit.AbstractFrameProvider;
import com.caltefen.fitpix.R;

public class Frame21 extends AbstractFrameProvider {
    public Frame21(Context context) {
        super(context);
    }

    @Override
    public Drawable loadDrawable() {
        return context.getResources().getDrawable(R.drawable.frame_21);
    }

    @Override
    public int getIndex() {
        return 21;
    }
}
