package appopen;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import adsdk.AdError;
import adsdk.AdLoadError;
import adsdk.AdRequestWrapper;
import adsdk.FullScreenCallback;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

/** An app-open ad: loads through the Mobile Ads SDK and shows over an activity. */
public class OpenAd {
    private final AppOpenAd ad;

    private OpenAd(AppOpenAd ad) {
        this.ad = ad;
    }

    public static void load(Context context, String adUnitId, AdRequestWrapper request, int orientation,
                            final LoadCallback callback) {
        AppOpenAd.load(context, adUnitId, request.getRequest(), orientation,
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull AppOpenAd appOpenAd) {
                        callback.onLoaded(new OpenAd(appOpenAd));
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError error) {
                        callback.onLoadFailed(new AdLoadError(error));
                    }
                });
    }

    public void setCallback(final FullScreenCallback callback) {
        ad.setFullScreenContentCallback(callback == null ? null : new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                callback.onAdDismissed();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull com.google.android.gms.ads.AdError error) {
                callback.onAdFailedToShow(new AdError(error));
            }

            @Override
            public void onAdShowedFullScreenContent() {
                callback.onAdShown();
            }
        });
    }

    public void show(Activity activity) {
        ad.show(activity);
    }

    /** Result of {@link #load}. */
    public abstract static class LoadCallback {
        public void onLoaded(OpenAd ad) {
        }

        public void onLoadFailed(AdLoadError error) {
        }
    }
}
