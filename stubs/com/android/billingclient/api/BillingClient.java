// Stand-in for Google Play Billing's client (com.android.billingclient.api.BillingClient): there
// is no store behind it, so it answers unpaid. Setup reports OK at once, no purchase exists and
// the billing flow buys nothing (it reports BILLING_UNAVAILABLE). Only a test's own call to
// recordPurchaseForTest makes an in-app purchase exist.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    static final int SERVICE_DISCONNECTED = -1;
    static final int OK = 0;
    static final int BILLING_UNAVAILABLE = 3;
    static final int ITEM_NOT_OWNED = 8;
    private static final String INAPP = "inapp";

    /** The in-app purchases of the account, as the store would keep them. */
    private static final List<Purchase> purchases = new ArrayList<>();

    private boolean connected;

    private BillingClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * For tests only: makes a purchased, not yet acknowledged in-app product exist for every
     * client, as if it had been bought in the store.
     */
    public static Purchase recordPurchaseForTest(String sku) {
        synchronized (purchases) {
            Purchase purchase = new Purchase(sku, "test-token-" + purchases.size());
            purchases.add(purchase);
            return purchase;
        }
    }

    /**
     * For tests only: forgets the purchases recorded by recordPurchaseForTest.
     */
    public static void clearPurchasesForTest() {
        synchronized (purchases) {
            purchases.clear();
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        connected = true;
        listener.onBillingSetupFinished(new BillingResult(OK, ""));
    }

    public boolean isReady() {
        return connected;
    }

    public void endConnection() {
        connected = false;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!connected) {
            return new Purchase.PurchasesResult(null);
        }
        List<Purchase> list = new ArrayList<>();
        if (INAPP.equals(skuType)) {
            synchronized (purchases) {
                list.addAll(purchases);
            }
        }
        return new Purchase.PurchasesResult(list);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        if (!connected) {
            listener.onSkuDetailsResponse(
                    new BillingResult(SERVICE_DISCONNECTED, "Not connected"), null);
            return;
        }
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku));
        }
        listener.onSkuDetailsResponse(new BillingResult(OK, ""), details);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return new BillingResult(BILLING_UNAVAILABLE, "Stand-in: there is no store to buy from");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            AcknowledgePurchaseResponseListener listener) {
        synchronized (purchases) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                    purchase.acknowledge();
                    listener.onAcknowledgePurchaseResponse(new BillingResult(OK, ""));
                    return;
                }
            }
        }
        listener.onAcknowledgePurchaseResponse(new BillingResult(ITEM_NOT_OWNED, "Unknown token"));
    }

    public static final class Builder {
        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * The listener would receive the purchases a billing flow makes. The stand-in's flow
         * makes none, so it is never called.
         */
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }
}
