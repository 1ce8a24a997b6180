/*
 * Reacts to the billing connection: once setup succeeds it queries in-app purchases, and if the
 * first one is still unacknowledged it records that purchase's SKU on the service and passes the
 * purchase to handlePurchase. Otherwise, or when the connection drops, the service is stopped.
 */
package app.lornerex;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.dordetor.softstarsdk.CheckPurchase;

import java.util.Objects;

//檢查尚未確認的商品訂單
public class BillingSetupListener implements BillingClientStateListener {

    /**
     * Gives access to the service whose billing client, purchaseSku and handlePurchase are used
     * here.
     */
    public final CheckPurchase.BillingConnection checkPurchase;

    public BillingSetupListener(CheckPurchase.BillingConnection checkPurchase) {
        this.checkPurchase = checkPurchase;
    }

    @Override
    public void onBillingServiceDisconnected() {
        checkPurchase.service.stopSelf();
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {

        // A non-OK setup result takes no action here, so the service keeps running.
        if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {

            Purchase.PurchasesResult queryPurchases = checkPurchase.service.billingClient.queryPurchases(BillingClient.SkuType.INAPP);

            if (Objects.requireNonNull(queryPurchases.getPurchasesList()).size() > 0) {
                Purchase purchase =  Objects.requireNonNull(queryPurchases.getPurchasesList()).get(0);
                checkPurchase.service.purchaseSku = purchase.getSku();
                // Only the first purchase is examined, and an acknowledged one ends the work.
                if (!purchase.isAcknowledged()){
                    checkPurchase.service.handlePurchase(queryPurchases.getPurchasesList().get(0));
                    return;
                }
            }
            checkPurchase.service.stopSelf();

        }

    }
}
