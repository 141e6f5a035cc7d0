package com.caltefen.billinglib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import app.ads2.AdManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.caltefen.fitpix.R;
import com.caltefen.lovecollage.PhotoApp;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import devserver.DevServer;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PaywallActivityTest {
    private PhotoApp app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = (PhotoApp) RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE);
        // Robolectric creates no manifest providers; the device creates this one at start
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.caltefen.fitpix.lifecycle-process");
        BillingClient.testPurchases.clear();
        app.getBillingClientLifecycle().queryPurchases();
        idle();
    }

    @After
    public void tearDown() {
        // the billing singleton outlives this test: leave it holding no purchase
        BillingClient.testPurchases.clear();
        app.getBillingClientLifecycle().queryPurchases();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Activity openPaywall() {
        Intent intent = new Intent(app, PaywallActivity.class).putExtra("FROM", "main_screen");
        ActivityController<PaywallActivity> controller = Robolectric.buildActivity(PaywallActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    @Test
    public void cancelledPurchaseLeavesThePaywallOpenAndUnpaid() {
        Activity paywall = openPaywall();
        paywall.findViewById(R.id.annual_card).performClick();
        idle();
        assertFalse(paywall.isFinishing());
        assertFalse(prefs.getBoolean("fp_lifetime", false));
        assertTrue(app.isAdDue());
    }

    @Test
    public void paidLifetimePurchaseIsSavedAndReported() throws Exception {
        BillingClient.testPurchases.add(new Purchase(
                "{\"productId\":\"fp_lifetime\",\"orderId\":\"o1\",\"purchaseToken\":\"t1\",\"autoRenewing\":false}", ""));
        Activity paywall = openPaywall();
        paywall.findViewById(R.id.lifetime_card).performClick();
        idle();
        assertTrue(paywall.isFinishing());
        assertTrue(shadowOf(paywall).getResultIntent().getBooleanExtra("withPurchase", false));
        assertTrue(prefs.getBoolean("fp_lifetime", false));
        assertFalse(app.isAdDue());
    }

    @Test
    public void closeWithoutAnInterstitialFinishesUnpaid() {
        AdManager.obtainInstance().setInterstitialAd(null);
        Activity paywall = openPaywall();
        paywall.findViewById(R.id.close_button).performClick();
        idle();
        assertTrue(paywall.isFinishing());
        assertFalse(prefs.getBoolean("fp_lifetime", false));
    }

    @Test
    public void closeShowsTheInterstitialThenFinishes() {
        AdManager ads = AdManager.obtainInstance();
        ads.loadInterstitial(app);
        idle();
        InterstitialAd first = ads.getInterstitialAd();
        assertNotNull(first);
        Activity paywall = openPaywall();
        paywall.findViewById(R.id.close_button).performClick();
        assertFalse("waits for the ad to close", paywall.isFinishing());
        idle();
        assertTrue(paywall.isFinishing());
        assertNotNull(ads.getInterstitialAd());
        assertNotSame("a fresh one is loaded for next time", first, ads.getInterstitialAd());
    }

    @Test
    public void paidSubscriptionIsReportedToTheBackend() throws Exception {
        DevServer server = DevServer.start(Files.createTempDirectory("devserver"));
        try {
            BillingClient.testPurchases.add(new Purchase(
                    "{\"productId\":\"fp_monthly_3dt\",\"orderId\":\"o2\",\"purchaseToken\":\"t2\",\"autoRenewing\":true}", ""));
            Activity paywall = openPaywall();
            paywall.findViewById(R.id.weekly_card).performClick();
            idle();
            assertTrue(paywall.isFinishing());
            assertFalse("a subscription is not the lifetime flag", prefs.getBoolean("fp_lifetime", false));
            long started = System.currentTimeMillis();
            while (server.requests().isEmpty() && System.currentTimeMillis() - started < 10_000) {
                Thread.sleep(50);
                idle();
            }
            List<String> urls = new ArrayList<>();
            for (DevServer.Request request : server.requests()) urls.add(request.toString());
            assertTrue(urls.toString(), urls.contains(
                    "GET https://app.example/reg_purch.php?sku=fp_monthly_3dt&order=o2&token=t2&from=main_screen"));
        } finally {
            DevServer.stop();
        }
    }

    @Test
    public void subscriptionPageOpensTheStoreAndCloses() {
        Intent intent = new Intent(app, PaywallActivity.class).putExtra("subFragment", true);
        Activity page = Robolectric.buildActivity(PaywallActivity.class, intent).setup().get();
        idle();
        page.findViewById(R.id.cancel_subscription).performClick();
        Intent store = shadowOf(page).getNextStartedActivity();
        assertEquals("https://play.google.com/store/account/subscriptions", store.getDataString());
        page.findViewById(R.id.paywall_close).performClick();
        assertTrue(page.isFinishing());
    }
}
