/*
 * Base for one frame that loads its picture and mask bitmaps on demand through FrameLoader, using
 * the handler given by setHandler. Each getFrame or getMask call builds a new loader and loads
 * again, keeping the last bitmap in a field. The file name comes from getIndex.
 */
package app.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import app.ixlara.FrameLoader;

public abstract class AbstractFrameProvider implements HandlerAware,
        FrameProvider {
    protected Context context;
    Handler handler;
    protected Bitmap frameBitmap;
    protected Bitmap maskBitmap;
    protected boolean ready;
    /**
     * Holds the value passed to setSelected, and is what isVisible reports.
     */
    protected boolean busy;
    protected boolean cancelled;

    public AbstractFrameProvider(Context context) {
        this.context = context;
        this.ready = false;
        this.busy = false;
        this.cancelled = false;
    }

    @Override
    public Bitmap getFrame() {
        loadFrame();
        return frameBitmap;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public Bitmap getMask() {
        loadMask();
        return maskBitmap;
    }

    // -- HandlerAware

    @Override
    public void setSelected(boolean value) {
        busy = value;
    }

    @Override
    public boolean isVisible() {
        return busy;
    }

    @Override
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    protected void loadFrame() {
        FrameLoader loader = new FrameLoader(context, handler, 0);
        // With getIndex 3 this asks for frame3_pic.jpg, and loadMask asks for frame3_mask_pic.jpg.
        // The frame loader gets 0 as its last argument and the mask loader gets 1.
        String url = "frame" + getIndex() + "_pic.jpg";
        frameBitmap = loader.loadFrame(url);
    }

    protected void loadMask() {
        FrameLoader loader = new FrameLoader(context, handler, 1);
        String url = "frame" + getIndex() + "_mask_pic.jpg";
        maskBitmap = loader.loadFrame(url);
    }
}
