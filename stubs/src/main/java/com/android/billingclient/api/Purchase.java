package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Google Play Billing's Purchase (old API, one sku): not the real library. */
public class Purchase {

    /**
     * Lacks UNSPECIFIED_STATE (0), which the real class also defines.
     */
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        public PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public BillingResult getBillingResult() {
            return billingResult;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }

    private final String orderId;
    private final String packageName;
    private final String sku;
    private final String purchaseToken;
    private final int purchaseState;
    private final boolean acknowledged;

    /**
     * Built from separate fields here; the real Purchase is built from the purchase JSON and its
     * signature.
     */
    Purchase(String orderId, String packageName, String sku, String purchaseToken, int purchaseState, boolean acknowledged) {
        this.orderId = orderId;
        this.packageName = packageName;
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    @Override
    public String toString() {
        // The real toString gives the raw purchase JSON instead.
        return "Purchase{orderId=" + orderId + ", packageName=" + packageName + ", sku=" + sku
                + ", purchaseToken=" + purchaseToken + ", purchaseState=" + purchaseState
                + ", acknowledged=" + acknowledged + "}";
    }
}
