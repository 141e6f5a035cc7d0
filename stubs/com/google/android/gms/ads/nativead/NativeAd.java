// Stand-in for Google Mobile Ads' nativead.NativeAd (no ad network here): an ad without content,
// given by the stand-in AdLoader.
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public abstract void destroy();
}
