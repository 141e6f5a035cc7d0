package app.offers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import app.promo.OurAppDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import app.promo.SharedPrefs;

import com.caltefen.fitpix.R;
import com.caltefen.lovecollage.PhotoApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class OffersTest {
    private FragmentActivity activity;
    private SharedPreferences prefs;
    private final int[] calls = new int[2];

    private final OfferListener listener = new OfferListener() {
        @Override
        public void onClaim() {
            calls[0]++;
        }

        @Override
        public void cancel() {
            calls[1]++;
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        prefs = activity.getSharedPreferences(activity.getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lifetimeOfferStartsItsWindowAndCloseSetsLtUac() {
        LifetimeOfferDialog dialog = LifetimeOfferDialog.Companion.newInstance();
        dialog.show(activity.getSupportFragmentManager(), "PromoOfferDialogLT");
        idle();
        long end = prefs.getLong("lt_st_time", -1);
        long left = end - System.currentTimeMillis();
        assertTrue("15 min window", left > 14 * 60 * 1000L && left <= 15 * 60 * 1000L);
        dialog.getDialog().findViewById(R.id.cancel).performClick();
        idle();
        assertTrue(prefs.getBoolean("lt_uac", false));
        assertFalse(dialog.isAdded());
    }

    @Test
    public void promoOfferOpensA24HourWindowAndCloseCancels() {
        PromoOfferDialog dialog = PromoOfferDialog.FACTORY.create();
        dialog.setListener(listener);
        dialog.show(activity.getSupportFragmentManager(), "PromoOfferDialog");
        idle();
        assertTrue(SharedPrefs.isPromoActive());
        SharedPrefs.putString("purchase_offer_core_users_view",
                String.valueOf(System.currentTimeMillis() - 23 * 3600 * 1000L));
        assertTrue(SharedPrefs.isPromoActive());
        SharedPrefs.putString("purchase_offer_core_users_view",
                String.valueOf(System.currentTimeMillis() - 25 * 3600 * 1000L));
        assertFalse(SharedPrefs.isPromoActive());
        dialog.getDialog().findViewById(R.id.cancel).performClick();
        idle();
        assertEquals(1, calls[1]);
        assertFalse(dialog.isAdded());
    }

    @Test
    public void appWallCloseAppearsAfterNineSeconds() throws InterruptedException {
        OurAppDialog dialog = OurAppDialog.FACTORY.show(activity.getSupportFragmentManager());
        dialog.setOnCloseListener(() -> calls[1]++);
        idle();
        View close = dialog.requireView().findViewById(R.id.dialog_close);
        assertEquals(View.GONE, close.getVisibility());
        // the countdown's delay runs on the coroutines' own timer thread, in real time
        long started = System.currentTimeMillis();
        while (close.getVisibility() != View.VISIBLE && System.currentTimeMillis() - started < 20_000) {
            Thread.sleep(50);
            idle();
        }
        long waited = System.currentTimeMillis() - started;
        assertEquals(View.VISIBLE, close.getVisibility());
        assertTrue("after nine 1 s steps: " + waited, waited >= 8_500);
        close.performClick();
        idle();
        assertEquals(1, calls[1]);
        assertFalse(dialog.isAdded());
    }

    @Test
    public void promoClaimSubscribesAndClosesOncePaid() throws Exception {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.caltefen.fitpix.lifecycle-process");
        idle();
        BillingClient.testPurchases.add(new Purchase(
                "{\"productId\":\"fp_promo2_1m_t\",\"orderId\":\"o3\",\"purchaseToken\":\"t3\",\"autoRenewing\":true}", ""));
        try {
            PromoOfferDialog dialog = PromoOfferDialog.FACTORY.create();
            dialog.show(activity.getSupportFragmentManager(), "PromoOfferDialog");
            idle();
            dialog.getDialog().findViewById(R.id.claimOffer).performClick();
            idle();
            assertFalse(dialog.isAdded());
        } finally {
            // the billing singleton outlives this test: leave it holding no purchase
            BillingClient.testPurchases.clear();
            ((PhotoApp) activity.getApplication()).getBillingClientLifecycle().queryPurchases();
            idle();
        }
    }
}
