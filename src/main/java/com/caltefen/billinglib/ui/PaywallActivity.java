package com.caltefen.billinglib.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.paywall.OnboardingHostActivity;
import app.paywall.PaywallFragment;
import app.paywall.SubscriptionFragment;

import com.android.billingclient.api.Purchase;
import com.caltefen.billinglib.BillingClientLifecycle;
import com.caltefen.fitpix.R;

import java.util.List;

/**
 * Shows the paywall (extras FROM, UNLOCK) or, with subFragment, the manage-subscription page. Its
 * result carries withPurchase.
 */
public class PaywallActivity extends FragmentActivity implements OnboardingHostActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paywall);
        if (savedInstanceState != null) return;
        if (getIntent().getBooleanExtra("subFragment", false)) {
            setSubscriptionVisible(true);
        } else {
            Fragment paywall = new PaywallFragment();
            Bundle args = new Bundle();
            args.putString("FROM", getIntent().getStringExtra("FROM"));
            args.putBoolean("UNLOCK", getIntent().getBooleanExtra("UNLOCK", false));
            paywall.setArguments(args);
            show(paywall);
        }
    }

    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commit();
    }

    @Override
    public void onOnboardingFinished() {
        finishPaywall(false);
    }

    /**
     * The paywall also finishes with true when the store has no products to offer; withPurchase is
     * true only when the billing client holds a purchase.
     */
    @Override
    public void finishPaywall(boolean purchased) {
        List<Purchase> held = BillingClientLifecycle.getInstance(getApplication()).purchases.getValue();
        setResult(RESULT_OK, new Intent().putExtra("withPurchase", purchased && held != null && !held.isEmpty()));
        finish();
    }

    @Override
    public void setSubscriptionVisible(boolean visible) {
        if (visible) {
            show(new SubscriptionFragment());
        } else {
            finish();
        }
    }
}
