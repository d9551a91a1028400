// Stand-in for the Play Billing library (an outside billing service), see BillingClient.
package com.android.billingclient.api;

public class SkuDetails {

    private final String sku;

    /**
     * Keeps only the id; the real constructor parses store JSON.
     */
    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
