package app.edit;

import android.os.Handler;

import app.ixlara.ImageSource;

/**
 * An ImageSource.DrawableHolder that can also be given a Handler.
 */
public interface HandlerAware extends ImageSource.DrawableHolder {
    void setHandler(Handler handler);
}
