/*
 * Catalog frame with the fixed id 100114, which FrameCatalog matches against its frameOrder list;
 * loadDrawable fetches the frame_100114 drawable through the shared context.
 */
package app.frame;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.edit.AbstractFrameProvider;
import com.caltefen.fitpix.R;

public class Frame100114 extends AbstractFrameProvider {
    public Frame100114(Context context) {
        super(context);
    }



    @Override
    public Drawable loadDrawable() {
        return context.getResources().getDrawable(R.drawable.frame_100114);
    }

    @Override
    public int getIndex() {
        return 100114;
    }
}
