/*
 * Catalog frame with id 34, loading the frame_34 drawable from the context's resources; the id is
 * what FrameCatalog matches against frameOrder.
 */
package app.frame;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.edit.AbstractFrameProvider;
import com.caltefen.fitpix.R;

public class Frame34 extends AbstractFrameProvider {
    public Frame34(Context context) {
        super(context);
    }



    @Override
    public Drawable loadDrawable() {
        return context.getResources().getDrawable(R.drawable.frame_34);
    }

    @Override
    public int getIndex() {
        return 34;
    }
}
