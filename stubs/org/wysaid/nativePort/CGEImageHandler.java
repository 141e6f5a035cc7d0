// Stand-in for CGE's org.wysaid.nativePort.CGEImageHandler (native GL image handler, not served by
// Maven Central). It renders nothing: it keeps the image it is given, and the filtered result is a
// copy of that image.
package org.wysaid.nativePort;

import android.graphics.Bitmap;

public class CGEImageHandler {
    private Bitmap image;

    public boolean initWithBitmap(Bitmap bmp) {
        if (bmp == null) {
            return false;
        }
        image = bmp.copy(Bitmap.Config.ARGB_8888, true);
        return true;
    }

    public Bitmap getResultBitmap() {
        return image == null ? null : image.copy(Bitmap.Config.ARGB_8888, true);
    }

    public void setFilterWithConfig(String config) {
        CGENativeLibrary.loadConfigImages(config);
    }

    public void setFilterIntensity(float value) {
    }

    /** Takes a filter made on the native side, such as CGEDeformFilterWrapper.getNativeAddress(). */
    public void setFilterWithAddres(long address) {
    }

    public void processFilters() {
        // Nothing to draw: the result stays the image as given.
    }

    public void release() {
        image = null;
    }
}
