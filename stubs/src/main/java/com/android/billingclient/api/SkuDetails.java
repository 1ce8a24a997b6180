package com.android.billingclient.api;

/** Stand-in for Google Play Billing's SkuDetails (old API): not the real library. */
public class SkuDetails {
    private final String sku;
    private final String price;
    private final String priceCurrencyCode;
    private final String type;

    /**
     * The real SkuDetails is built from a JSON string instead.
     */
    SkuDetails(String sku, String price, String priceCurrencyCode, String type) {
        this.sku = sku;
        this.price = price;
        this.priceCurrencyCode = priceCurrencyCode;
        this.type = type;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getType() {
        return type;
    }
}
