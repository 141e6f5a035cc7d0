/*
 * Callbacks for frame processing: supply the result bitmap, react to a ready frame with progress
 * start and finish hooks, or to an error.
 */
package app.ixlara;

import android.graphics.Bitmap;

import app.edit.HandlerAware;

public interface FrameCallback {
    interface Marker{
    }
    interface ProgressCallback{
        void onStart();
        void onFinish();
    }

    Bitmap getResultImage();
    void onFrameReady(HandlerAware handlerAware, ProgressCallback progressCallback);
    void onFrameError();
}
