// Stand-in for CGE's org.wysaid.nativePort.CGENativeLibrary (native image filters, not served by
// Maven Central). It renders nothing: a filtered image is a copy of the input. Images that a
// filter config names (such as a LUT file) are fetched and handed back through the app's
// LoadImageCallback, as the native side does.
package org.wysaid.nativePort;

import android.graphics.Bitmap;

public class CGENativeLibrary {
    private static LoadImageCallback loadImageCallback;
    private static Object callbackArg;

    private CGENativeLibrary() {
    }

    public interface LoadImageCallback {
        Bitmap loadImage(String name, Object arg);

        void loadImageOK(Bitmap bmp, Object arg);
    }

    public static void setLoadImageCallback(LoadImageCallback callback, Object arg) {
        loadImageCallback = callback;
        callbackArg = arg;
    }

    public static Bitmap filterImage_MultipleEffects(Bitmap bmp, String config, float intensity) {
        loadConfigImages(config);
        return bmp.copy(bmp.getConfig() != null ? bmp.getConfig() : Bitmap.Config.ARGB_8888, true);
    }

    /** Asks the callback for each image file that the config names, then releases it. */
    static void loadConfigImages(String config) {
        LoadImageCallback callback = loadImageCallback;
        if (callback == null || config == null) {
            return;
        }
        for (String token : config.split("\\s+")) {
            String lower = token.toLowerCase();
            if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
                Bitmap image = callback.loadImage(token, callbackArg);
                if (image != null) {
                    callback.loadImageOK(image, callbackArg);
                }
            }
        }
    }
}
