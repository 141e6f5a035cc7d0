package com.caltefen.lovecollage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import app.ads.AdLoadListener;
import app.ads.AppOpenAdPrefetcher;
import app.ads2.AdManager;
import app.promo.SharedPrefs;
import appopen.OpenAd;
import adsdk.FullScreenCallback;

import com.caltefen.fitpix.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoAppTest {
    private PhotoApp app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = (PhotoApp) RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE);
        PhotoApp.isShowingAd = false;
        // Robolectric creates no manifest providers; the device creates this one before onCreate ends
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.caltefen.fitpix.lifecycle-process");
    }

    @Test
    public void startsWithItsServices() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("FitPix"));
        assertNotNull(PhotoApp.getAdPrefetcher());
        assertNotNull(AdManager.instance);
        // SharedPrefs writes the one preferences file that the app_name readers use
        SharedPrefs.putBoolean("fp_test_key", true);
        assertTrue(prefs.getBoolean("fp_test_key", false));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(app.getBillingClientLifecycle().billingClient);
    }

    @Test
    public void adIsDueEveryFourHoursOutsideTheTimeoutPause() {
        long now = System.currentTimeMillis();
        assertTrue("no launch stored", app.isAdDue());
        prefs.edit().putLong("time_launch", now - (4 * 3600 - 60) * 1000L).commit();
        assertFalse("launch 3 h 59 min ago", app.isAdDue());
        prefs.edit().putLong("time_launch", now - 4 * 3600 * 1000L - 1000).commit();
        assertTrue("launch over 4 h ago", app.isAdDue());
        prefs.edit().putLong("time_out", now - 5 * 60 * 1000L).commit();
        assertFalse("ad timed out 5 min ago", app.isAdDue());
        prefs.edit().putLong("time_out", now - 11 * 60 * 1000L).commit();
        assertTrue("time-out pause over", app.isAdDue());
        prefs.edit().putBoolean("fp_lifetime", true).commit();
        assertFalse("lifetime member", app.isAdDue());
    }

    @Test
    public void showAdOpensTheSplashOnce() {
        app.showAd(false);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.caltefen.lovecollage.main.activity.SplashActivity", intent.getComponent().getClassName());
        assertTrue(PhotoApp.isShowingAd);
        app.showAd(false);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void appOpenAdLoadsThenShowsAndIsDismissed() {
        AppOpenAdPrefetcher prefetcher = new AppOpenAdPrefetcher();
        List<String> events = new ArrayList<>();
        prefetcher.setListener(new AdLoadListener() {
            @Override
            public void onAdLoaded() {
                events.add("loaded");
            }

            @Override
            public void onAdFailed() {
                events.add("failed");
            }
        });
        prefetcher.loadAd(app);
        assertTrue(prefetcher.isLoadingAd());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefetcher.isLoadingAd());
        assertTrue(prefetcher.isLoadedWithinHours(4));
        OpenAd ad = prefetcher.consumeAd();
        assertNotNull(ad);
        assertNull(prefetcher.consumeAd());
        ad.setCallback(new FullScreenCallback() {
            @Override
            public void onAdShown() {
                events.add("shown");
            }

            @Override
            public void onAdDismissed() {
                events.add("dismissed");
            }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ad.show(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("loaded", "shown", "dismissed"), events);
        assertTrue(prefetcher.isInterstitialShown());
    }
}
