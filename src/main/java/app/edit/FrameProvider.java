/*
 * Supplies a frame bitmap, its mask bitmap and whether it is ready.
 */
package app.edit;

import android.graphics.Bitmap;

public interface FrameProvider {
    Bitmap getFrame();
    boolean isReady();
    Bitmap getMask();
}
