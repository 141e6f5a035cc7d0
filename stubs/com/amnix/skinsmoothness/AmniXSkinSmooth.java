// Stand-in for com.amnix.skinsmoothness.AmniXSkinSmooth (native skin-smoothing library, not served
// by Maven Central). It renders nothing: getBitmap() hands back a copy of the stored bitmap as
// given. Call order as in the callers: storeBitmap, initSdk(mask, region), startFullBeauty,
// unInitSdk, getBitmap; freeBitmap drops the stored image.
package com.amnix.skinsmoothness;

import android.graphics.Bitmap;

public class AmniXSkinSmooth {
    private static AmniXSkinSmooth instance;

    private Bitmap stored;

    private AmniXSkinSmooth() {
    }

    public static synchronized AmniXSkinSmooth getInstance() {
        if (instance == null) {
            instance = new AmniXSkinSmooth();
        }
        return instance;
    }

    /** Keeps a copy of bitmap; with recycle the caller's bitmap is freed afterwards. */
    public synchronized void storeBitmap(Bitmap bitmap, boolean recycle) {
        if (bitmap == null) {
            stored = null;
            return;
        }
        stored = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (recycle) {
            bitmap.recycle();
        }
    }

    /** Prepares smoothing limited to the skin mask within the region (left, top)-(right, bottom). */
    public void initSdk(byte[] skinMask, int left, int top, int right, int bottom) {
    }

    public void startFullBeauty(int smoothingLevel, float whiteningLevel) {
    }

    public void unInitSdk() {
    }

    public synchronized Bitmap getBitmap() {
        return stored == null ? null : stored.copy(Bitmap.Config.ARGB_8888, true);
    }

    public synchronized void freeBitmap() {
        stored = null;
    }
}
