/*
 * Sets up process-wide state when the application starts: the billing lifecycle and another
 * observer go on the process lifecycle, the Mobile Ads SDK and ad helpers are initialized, and a
 * notification channel is created. isAdDue decides from saved timestamps whether an app-open ad
 * may be shown. showAd refreshes the static prefetcher, then opens SplashActivity unless
 * isShowingAd says an ad is already up. adPrefetcher is assigned only in onCreate, so showAd
 * depends on onCreate having run.
 */
package com.caltefen.lovecollage;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import androidx.lifecycle.ProcessLifecycleOwner;

import app.ads.AppOpenAdPrefetcher;
import app.ads2.AdManager;
import app.promo.SharedPrefs;

import com.caltefen.billinglib.BillingClientLifecycle;
import com.caltefen.fitpix.R;
import com.caltefen.lovecollage.main.activity.SplashActivity;
import com.caltefen.lovecollage.util.FitPixLifeCycleObserver;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import logging.DebugLog;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.Map;

import services.ServiceHelper;

public class PhotoApp extends Application {

    /**
     * Static, so it is shared across the process; showAd only ever sets it to true, and while it
     * is true showAd opens nothing.
     */
    public static boolean isShowingAd;
    public static AppOpenAdPrefetcher adPrefetcher;
    private FitPixLifeCycleObserver lifeCycleObserver;

    private BillingClientLifecycle billingLifecycle;


    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance lets notifications on this channel appear without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("FitPix", "FitPix", importance);
            channel.setDescription("FitPix Photo");

            NotificationManager notificationManager = ServiceHelper.Instance.getNotificationManager(this);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            if (notificationManager != null)
                notificationManager.createNotificationChannel(channel);
        }
    }

    public BillingClientLifecycle getBillingClientLifecycle() {
        // Asks BillingClientLifecycle.getInstance on each call instead of reading the
        // billingLifecycle field.
        return BillingClientLifecycle.getInstance(this);
    }

    /**
     * Returns false for a lifetime member and within 10 minutes after time_out; otherwise returns
     * true when time_launch is unset or at least 4 hours (14400 s) old. Example: time_out 5
     * minutes ago gives false; time_out unset and time_launch 5 hours ago gives 18000 >= 14400, so
     * true.
     */
    public boolean isAdDue() {

        String PREF_NAME = getString(R.string.app_name);
        boolean isAdDue = false;
        SharedPreferences mainLaunchPref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);

        Boolean isLifetime = mainLaunchPref.getBoolean("fp_lifetime", false);
        if (isLifetime) return false;  //Check if is lifetime member

        long timeLaunchLong = mainLaunchPref.getLong("time_launch", -1);
        long timeOutLong = mainLaunchPref.getLong("time_out", -1);
        Date timeCurrent = new Date(System.currentTimeMillis());  //time curent is

        // -1 is the default when the key was never written, so the ten-minute check applies only
        // once time_out is stored.
        if (timeOutLong != -1) {
            Log.d("dddd", "time case 1");
            Date timeOut = new Date(timeOutLong);
            long timeSinceOut = (timeCurrent.getTime() - timeOut.getTime()) / 1000; //seconds
            if (timeSinceOut <= (60 * 10)) {
                Log.d("dddd", "time case 2");
                return false;
            }
        }


        Date timeLaunch;
        long timeLaunchReal;
        // With no stored launch time, timeLaunch is set to now and the elapsed time is 0; the -1
        // test below still makes the ad due.
        if (timeLaunchLong != -1) timeLaunch = new Date(timeLaunchLong);
        else timeLaunch = timeCurrent;

        timeLaunchReal = (timeCurrent.getTime() - timeLaunch.getTime()) / 1000; //seconds

        // 4 hours in seconds
        if ((timeLaunchLong == -1) || timeLaunchReal >= 14400) {
            isAdDue = true;
        }
        return isAdDue;
    }

    public static AppOpenAdPrefetcher getAdPrefetcher() {
        return adPrefetcher;
    }

    /**
     * Logs one line for each adapter the Mobile Ads SDK reports, with its description and latency.
     */
    private static void logAdapterStatuses(InitializationStatus initializationStatus) {
        Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
        for (String adapterClass : statusMap.keySet()) {
            AdapterStatus status = statusMap.get(adapterClass);
            Log.d("MobileAds", String.format("Adapter name: %s, Description: %s, Latency: %d",
                    adapterClass, status.getDescription(), status.getLatency()));
        }
    }

    public void showAd(Boolean isMainLaunch) {
        Log.d("LogApp", "mayShowAd");

        // Prefetch a new ad if there isn't one already.
        if (!adPrefetcher.isLoadedWithinHours(4L)) {
            Log.d("AdPrefetcher", "4 howrs test");
            // Only the log depends on whether a load is running; loadAd is called either way.
            if (!adPrefetcher.isLoadingAd()) {
                DebugLog.log("fetchAd after 4 howrs test ");
            }
            adPrefetcher.loadAd(this);
        }

        // Check whether the first activity is currently showing an ad.
        if (!PhotoApp.isShowingAd) {
            Log.d("AdPrefetcher", "Will show ad.");
            PhotoApp.isShowingAd = true;
            DebugLog.log("isShowingAd set to true ");
            Intent intent = new Intent(this, SplashActivity.class);
            intent.putExtra("launch_main", isMainLaunch);
            // An Application context has no task of its own, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            DebugLog.log("isShowingAd is true ");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.billingLifecycle = BillingClientLifecycle.getInstance(this);
        // Observing ProcessLifecycleOwner ties the billing client to the whole app's foreground
        // and background state rather than to one activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this.billingLifecycle);

        MobileAds.initialize(
                this,
                new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        logAdapterStatuses(initializationStatus);
                    }
                });

        SharedPrefs.init(this);
        AdManager.obtainInstance().initAds(this);
        adPrefetcher = new AppOpenAdPrefetcher();

        lifeCycleObserver = new FitPixLifeCycleObserver(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(lifeCycleObserver);

        if (Build.VERSION.SDK_INT >= 24) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        createNotificationChannel();


    }
}
