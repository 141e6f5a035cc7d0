/*
 * Caches at most one app-open ad for later display. loadAd starts a request only when nothing is
 * cached or loading. Its callback either stores the ad with its load time, or records the failure
 * time under time_out. Either way it notifies the registered listener once and then clears it.
 * consumeAd hands the ad out and empties the cache, which lets a later loadAd fetch again.
 * isLoadedWithinHours measures the age of the last load.
 */
package app.ads;

import adsdk.AdLoadError;
import adsdk.AdRequestWrapper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import appopen.OpenAd;

import com.caltefen.fitpix.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Date;

public class AppOpenAdPrefetcher {
    private final String logTag = "LogApp";
    /**
     * Same preferences key the presentation fragment sets on timeout and resets to -1 when an ad
     * is shown.
     */
    private final String timeOutKey = "time_out";
    /** Ad unit id for app open ad requests. */
    private final String adUnitId = "";
    /**
     * While non-null, loadAd refuses new requests until consumeAd takes the ad.
     */
    private OpenAd appOpenAd = null;
    private OpenAd.LoadCallback loadCallback;
    /**
     * True from the moment loadAd issues a request until either load callback runs.
     */
    private Boolean isLoading = false;
    /**
     * Epoch milliseconds of the last successful load; it stays 0 before any load, which makes the
     * measured age huge.
     */
    private long loadTime = 0;
    /**
     * Set just before OpenAd.load. onLoaded logs the wait in whole seconds, so 2500 ms becomes 2.
     */
    private long requestTime = 0;
    private FirebaseAnalytics analytics;
    /**
     * Only one listener at a time; each callback clears it after notifying, so every registration
     * gets at most one call.
     */
    private AdLoadListener listener;
    /**
     * Set by consumeAd and never reset.
     */
    private boolean adShown = false;
    public AppOpenAdPrefetcher() {
    }

    /**
     * The callback captures appContext and opens preferences with it after the load completes, so
     * a long-lived context fits.
     */
    public void loadAd(final Context appContext) {
        // Do not load ad if there is an unused ad or one is already loading.
        if (appOpenAd != null || isLoading) {
            return;
        }
        isLoading = true;
        loadCallback =
                new OpenAd.LoadCallback() {
                    @Override
                    public void onLoadFailed(AdLoadError loadAdError) {
                        // Handle the error.
                        super.onLoadFailed(loadAdError);
                        Log.w("AppOpenDemo", "Ad failed to load. Error Code " + loadAdError);
                        appOpenAd = null;
                        isLoading = false;
                        if (null != listener){
                            listener.onAdFailed();
                            listener = null;
                        }
                        // Records the failure time under the same key the fragment's timeout uses.
                        SharedPreferences sharedPref = appContext.getSharedPreferences(
                                appContext.getString(R.string.app_name), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putLong(timeOutKey, (new Date( System.currentTimeMillis())).getTime());
                        editor.apply();

                    }

                    @Override
                    public void onLoaded(OpenAd ad) {
                        super.onLoaded(ad);
                        appOpenAd = ad;
                        loadTime = (new Date()).getTime();
                        if (analytics != null) {
                            long load_time = (loadTime - requestTime)/1000;
                            Bundle bundle = new Bundle();
                            bundle.putLong("load_time", load_time);
                            analytics.logEvent("app_open_ad_loaded", bundle);
                            Log.d(logTag, "app_open_ad_loaded " + load_time);
                        }

                        Log.d(logTag, "onAppOpenAdLoaded");
                        isLoading = false;
                        if (null != listener){
                            listener.onAdLoaded();
                            listener = null;
                        }
                        Log.d(logTag, "onAppOpenAdLoaded()");

                    }
                };
        Log.d("AdPrefetcher", "Load new request");
        analytics = FirebaseAnalytics.getInstance(appContext);
        if (analytics != null) {
            analytics.logEvent("app_open_ad_load", null);
        }

            requestTime = (new Date()).getTime();
        OpenAd.load(
                appContext,
                adUnitId,
                new AdRequestWrapper.Builder().build(),
                1,
                loadCallback);
        Log.d(logTag, "fetchAd()");
    }

    public  boolean isLoadingAd(){
        Log.d(logTag, "app open ad loading = " +isLoading );
        return isLoading;
    }
    /**
     * Returns the cached ad or null and always empties the cache; adShown is set only when an ad
     * was actually returned.
     */
    public OpenAd consumeAd(){
        OpenAd ad = appOpenAd;
        appOpenAd = null;
        if (ad != null) adShown = true;
        return ad;
    }

    /** True once an app-open ad has been handed out to be shown. */
    public boolean isInterstitialShown() {
        return adShown;
    }
    /**
     * Passing null detaches the listener, as the fragment's timeout does.
     */
    public void setListener(AdLoadListener listener) {
        this.listener = listener;
    }

    /** Check if ad was loaded less than n hours ago. */
    public boolean isLoadedWithinHours(long hours) {
        Date now = new Date();
        // Age in whole seconds compared strictly with hours times 3600. An ad loaded 9000 s ago
        // passes for hours = 4 (limit 14400) but fails for hours = 2 (limit 7200).
        long dateDifference = (now.getTime() - loadTime) / 1000;
        Log.d("AdPrefetcher", "dateDifference: " + dateDifference);
        Log.d("AdPrefetcher", "loadTime: " + loadTime);
        long numSecondsPerHour = hours * 3600;
        Log.d("AdPrefetcher", "numSecondsPerHour*numHours: " + numSecondsPerHour);

        return dateDifference <  numSecondsPerHour;
    }
}
