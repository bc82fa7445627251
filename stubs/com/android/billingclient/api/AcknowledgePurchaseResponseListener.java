// Stand-in for Google Play Billing (com.android.billingclient.api): the acknowledgement listener.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
