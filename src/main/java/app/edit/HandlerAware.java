package app.edit;

import android.os.Handler;

import ixlara.FrameSource;

/**
 * A FrameSource.DrawableHolder that can also be given a Handler.
 */
public interface HandlerAware extends FrameSource.DrawableHolder {
    void setHandler(Handler handler);
}
