package com.caltefen.lovecollage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.caltefen.fitpix.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
}
