/*
 * Catalog frame with id 26 that marks itself ready in its constructor; loadDrawable fetches the
 * frame_26 drawable, and getIndex is what FrameCatalog matches in frameOrder.
 */
package app.frame;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.edit.AbstractFrameProvider;
import com.caltefen.fitpix.R;

public class Frame26 extends AbstractFrameProvider {
    public Frame26(Context context) {
        super(context);
        this.ready = true;
    }



    @Override
    public Drawable loadDrawable() {
        return context.getResources().getDrawable(R.drawable.frame_26);
    }

    @Override
    public int getIndex() {
        return 26;
    }
}
