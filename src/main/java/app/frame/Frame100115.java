/*
 * Catalog frame with the fixed id 100115, which FrameCatalog matches against its frameOrder list;
 * loadDrawable fetches the frame_100115 drawable through the shared context.
 */
package app.frame;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.edit.AbstractFrameProvider;
import com.caltefen.fitpix.R;

public class Frame100115 extends AbstractFrameProvider {
    public Frame100115(Context context) {
        super(context);
    }



    @Override
    public Drawable loadDrawable() {
        return context.getResources().getDrawable(R.drawable.frame_100115);
    }

    @Override
    public int getIndex() {
        return 100115;
    }
}
