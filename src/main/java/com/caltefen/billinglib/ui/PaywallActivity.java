package com.caltefen.billinglib.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.paywall.OnboardingHostActivity;
import app.paywall.PaywallFragment;
import app.paywall.SubscriptionFragment;

import com.caltefen.fitpix.R;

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

    @Override
    public void finishPaywall(boolean purchased) {
        setResult(RESULT_OK, new Intent().putExtra("withPurchase", purchased));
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
