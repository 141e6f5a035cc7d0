// Stand-in for Google Play Billing's AcknowledgePurchaseResponseListener (callback of the stand-in BillingClient).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
