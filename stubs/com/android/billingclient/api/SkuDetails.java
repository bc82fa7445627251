// Stand-in for Google Play Billing (com.android.billingclient.api): the store details of a
// product, here only its sku.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }
}
