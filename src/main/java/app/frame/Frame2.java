/*
 * Catalog frame with id 2 that marks itself ready in its constructor; loadDrawable fetches the
 * frame_2 drawable, and getIndex is what FrameCatalog matches in frameOrder.
 */
package app.frame;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.edit.AbstractFrameProvider;
import com.caltefen.fitpix.R;

public class Frame2 extends AbstractFrameProvider {
    public Frame2(Context context) {
        super(context);
        this.ready = true;
    }



    @Override
    public Drawable loadDrawable() {
        return context.getResources().getDrawable(R.drawable.frame_2);
    }

    @Override
    public int getIndex() {
        return 2;
    }
}
