package com.caltefen.billinglib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import app.ads2.AdManager;

import com.android.billingclient.api.BillingClient;
import com.caltefen.billinglib.BillingClientLifecycle;
import com.android.billingclient.api.Purchase;
import com.caltefen.fitpix.Launch;
import com.caltefen.fitpix.R;
import com.caltefen.lovecollage.PhotoApp;
import com.caltefen.lovecollage.main.activity.AfterStart;
import com.caltefen.lovecollage.main.activity.MainActivity;
import com.google.android.gms.ads.interstitial.InterstitialAd;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PaywallActivityTest {
    private PhotoApp app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = (PhotoApp) RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE);
        BillingClient.testPurchases.clear();
    }

    @After
    public void tearDown() {
        AfterStart.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The paywall as the home screen's premium card opens it. */
    private Activity openPaywall() {
        MainActivity home = Launch.home();
        home.findViewById(R.id.unlimited).performClick();
        Activity paywall = Launch.start(shadowOf(app).getNextStartedActivity(), PaywallActivity.class);
        idle();
        return paywall;
    }

    @Test
    public void paidLifetimePurchaseIsSavedAndEndsThePaywall() throws Exception {
        Activity paywall = openPaywall();
        BillingClient.testPurchases.add(new Purchase(
                "{\"productId\":\"fp_lifetime\",\"orderId\":\"o1\",\"purchaseToken\":\"t1\",\"autoRenewing\":false}", ""));
        paywall.findViewById(R.id.lifetime_card).performClick();
        idle();
        assertTrue(paywall.isFinishing());
        assertTrue(shadowOf(paywall).getResultIntent().getBooleanExtra("withPurchase", false));
        assertTrue(prefs.getBoolean("fp_lifetime", false));
        assertFalse(app.isAdDue());
    }

    @Test
    public void aStoreWithNoProductsEndsThePaywallUnpaid() {
        Activity paywall = openPaywall();
        BillingClientLifecycle.getInstance(app).subsSkuDetails.setValue(null);   // the store's OK with no products
        AlertDialog unavailable = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.billing_unavailable), shadowOf(unavailable).getMessage().toString());
        unavailable.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(paywall.isFinishing());
        assertFalse(shadowOf(paywall).getResultIntent().getBooleanExtra("withPurchase", true));
    }

    @Test
    public void closeWithoutAnInterstitialFinishesUnpaid() {
        Activity paywall = openPaywall();
        AdManager.obtainInstance().setInterstitialAd(null);
        paywall.findViewById(R.id.close_button).performClick();
        idle();
        assertTrue(paywall.isFinishing());
        assertFalse(prefs.getBoolean("fp_lifetime", false));
    }

    @Test
    public void closeShowsTheInterstitialThenFinishes() {
        Activity paywall = openPaywall();
        AdManager ads = AdManager.obtainInstance();
        ads.loadInterstitial(app);
        idle();
        InterstitialAd first = ads.getInterstitialAd();
        assertNotNull(first);
        paywall.findViewById(R.id.close_button).performClick();
        assertFalse("waits for the ad to close", paywall.isFinishing());
        idle();
        assertTrue(paywall.isFinishing());
        assertNotNull(ads.getInterstitialAd());
        assertNotSame("a fresh one is loaded for next time", first, ads.getInterstitialAd());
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
