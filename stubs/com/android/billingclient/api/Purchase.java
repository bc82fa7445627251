// Stand-in for Google Play Billing (com.android.billingclient.api): a purchased in-app product.
// Only the stand-in BillingClient's test call creates one.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private static final int PURCHASED = 1;

    private final String sku;
    private final String purchaseToken;
    private boolean acknowledged;

    Purchase(String sku, String purchaseToken) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    /**
     * Always reports purchased, whereas the real class can also report a pending state.
     */
    public int getPurchaseState() {
        return PURCHASED;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /**
     * Always empty in this stub.
     */
    public String getDeveloperPayload() {
        return "";
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    void acknowledge() {
        acknowledged = true;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchasesList;

        PurchasesResult(List<Purchase> purchasesList) {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
