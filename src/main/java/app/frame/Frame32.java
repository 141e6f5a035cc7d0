/*
 * Catalog frame with id 32, marked ready at construction; it loads the frame_4_32 drawable, the
 * same resource Frame4 uses, so only the id tells the two apart.
 */
package app.frame;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.edit.AbstractFrameProvider;
import com.caltefen.fitpix.R;

public class Frame32 extends AbstractFrameProvider {
    public Frame32(Context context) {
        super(context);
        this.ready = true;
    }



    @Override
    public Drawable loadDrawable() {
        return context.getResources().getDrawable(R.drawable.frame_4_32);
    }

    @Override
    public int getIndex() {
        return 32;
    }
}
