package com.caltefen.lovecollage.view;

import android.graphics.Bitmap;

/** Receives a rendered bitmap, or null when there is nothing to render. */
public interface BitmapCallback {
    void onBitmapReady(Bitmap bitmap);
}
