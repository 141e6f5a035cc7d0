/*
 * Catalog frame with id 36, loading the frame_36 drawable from the context's resources; the id is
 * what FrameCatalog matches against frameOrder.
 */
package app.frame;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.edit.AbstractFrameProvider;
import com.caltefen.fitpix.R;

public class Frame36 extends AbstractFrameProvider {
    public Frame36(Context context) {
        super(context);
    }



    @Override
    public Drawable loadDrawable() {
        return context.getResources().getDrawable(R.drawable.frame_36);
    }

    @Override
    public int getIndex() {
        return 36;
    }
}
