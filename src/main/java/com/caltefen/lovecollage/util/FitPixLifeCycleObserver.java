package com.caltefen.lovecollage.util;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.caltefen.lovecollage.PhotoApp;

/**
 * Follows the whole process: each time the app comes to the foreground it asks the app to open
 * the splash screen, which shows the app-open ad when one is due.
 */
public class FitPixLifeCycleObserver implements LifecycleObserver {
    private final PhotoApp app;

    public FitPixLifeCycleObserver(PhotoApp app) {
        this.app = app;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        app.showAd(false);
    }
}
