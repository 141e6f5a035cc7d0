/*
 * Catalog frame with the fixed id 100161, which FrameCatalog matches against its frameOrder list;
 * loadDrawable fetches the frame_100161 drawable through the shared context.
 */
package app.frame;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.edit.AbstractFrameProvider;
import com.caltefen.fitpix.R;

public class Frame100161 extends AbstractFrameProvider {
    public Frame100161(Context context) {
        super(context);
    }



    @Override
    public Drawable loadDrawable() {
        return context.getResources().getDrawable(R.drawable.frame_100161);
    }

    @Override
    public int getIndex() {
        return 100161;
    }
}
