// Stand-in for Google Play Billing's BillingClient (old API): not the real library (see below).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for Google Play Billing's BillingClient (old API): not the real library.
 * Works in memory: owned purchases are kept in one static store shared by all clients;
 * a billing flow pays only when a test armed it with {@link #setTestPurchaseApproved}.
 */
public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * Does nothing here, whereas the library's build throws unless pending purchases were
         * enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static final List<Purchase> owned = new ArrayList<>();
    private static boolean purchaseApproved;
    private static int orderCount;

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Test hook: true makes the next billing flows pay; false (default) makes the user cancel them. */
    public static void setTestPurchaseApproved(boolean approved) {
        purchaseApproved = approved;
    }

    /** Test hook: an owned, unacknowledged purchase left over from an earlier run. */
    public static Purchase addTestPurchase(String packageName, String sku) {
        Purchase purchase = newPurchase(packageName, sku);
        owned.add(purchase);
        return purchase;
    }

    /** Test hook: empties the store and disarms payment. */
    public static void clearTestPurchases() {
        owned.clear();
        purchaseApproved = false;
    }

    /** Read-only view of the owned (not yet consumed) purchases. */
    public static List<Purchase> ownedPurchases() {
        return Collections.unmodifiableList(owned);
    }

    private static Purchase newPurchase(String packageName, String sku) {
        orderCount++;
        return new Purchase("GPA." + orderCount, packageName, sku, UUID.randomUUID().toString(),
                Purchase.PurchaseState.PURCHASED, false);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, "");
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Always succeeds and posts OK on the main looper, whereas the library binds to the Play
     * service, can fail, and may later report a disconnect.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> list = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            // Every requested sku comes back with one fixed price and currency, whereas the
            // library returns only products it knows.
            list.add(new SkuDetails(sku, "NT$30", "TWD", params.getSkuType()));
        }
        post(() -> responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), list));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase screen is shown, and the static test flag alone decides the outcome; owned
        // skus are not refused.
        if (purchaseApproved) {
            Purchase purchase = newPurchase(activity.getPackageName(), params.getSkuDetails().getSku());
            owned.add(purchase);
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(purchase);
            post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK), purchases));
        } else {
            post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        }
        return result(BillingResponseCode.OK);
    }

    /** Any type is accepted (callers sometimes pass a sku): answers all owned purchases. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), new ArrayList<>(owned));
    }

    /**
     * Runs whether or not the client is connected, whereas the library answers
     * SERVICE_DISCONNECTED.
     */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        String token = params.getPurchaseToken();
        boolean removed = owned.removeIf(p -> p.getPurchaseToken().equals(token));
        int code = removed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        post(() -> responseListener.onConsumeResponse(result(code), token));
    }
}
