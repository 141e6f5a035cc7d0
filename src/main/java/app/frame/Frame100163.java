/*
 * Catalog frame with the fixed id 100163, which FrameCatalog matches against its frameOrder list;
 * loadDrawable fetches the frame_100163 drawable through the shared context.
 */
package app.frame;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.edit.AbstractFrameProvider;
import com.caltefen.fitpix.R;

public class Frame100163 extends AbstractFrameProvider {
    public Frame100163(Context context) {
        super(context);
    }



    @Override
    public Drawable loadDrawable() {
        return context.getResources().getDrawable(R.drawable.frame_100163);
    }

    @Override
    public int getIndex() {
        return 100163;
    }
}
