/*
 * Frame with id 9 built directly on BaseFrame, so it keeps its own context and loads a separate
 * image bitmap and mask bitmap, posting half then full progress.
 */
package app.frame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.caltefen.fitpix.R;

public class Frame9 extends BaseFrame {
    private Context context;

    Frame9(Context context) {
        this.context = context;
    }



    @Override
    public Drawable loadDrawable() {
        return context.getResources().getDrawable(R.drawable.frame_9);
    }

    @Override
    public int getIndex() {
        return 9;
    }

    /**
     * Progress is posted before decoding, so fetching the frame and then the mask yields 50 then
     * 100.
     */
    @Override
    public Bitmap getFrame() {
        reportHalfProgress();
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.frame_9_image);
    }

    @Override
    public Bitmap getMask() {
        reportFullProgress();
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.frame_9_mask);
    }
}
