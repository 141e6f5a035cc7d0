/*
 * Catalog frame with id 4 loading the frame_4_32 drawable, which Frame32 also uses; the catalog
 * tells the two apart only by getIndex.
 */
package app.frame;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.edit.AbstractFrameProvider;
import com.caltefen.fitpix.R;

public class Frame4 extends AbstractFrameProvider {
    public Frame4(Context context) {
        super(context);
    }



    @Override
    public Drawable loadDrawable() {
        return context.getResources().getDrawable(R.drawable.frame_4_32);
    }

    @Override
    public int getIndex() {
        return 4;
    }
}
