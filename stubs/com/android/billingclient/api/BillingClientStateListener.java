// Stand-in for Google Play Billing's BillingClientStateListener (callback of the stand-in BillingClient).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
