/*
 * A started service that settles one purchase with the pay host. onStartCommand reads the game,
 * server and pay tag from the intent, picks the UID by login type, builds a BillingClient and
 * starts its connection with a BillingSetupListener. handlePurchase posts the purchase's details,
 * signed, to the verify endpoint. onVerified broadcasts the raw answer and consumes the purchase
 * only when auth is "1"; either way the service ends with stopSelf, and onDestroy ends the billing
 * connection.
 */
package com.dordetor.softstarsdk;

import app.lornerex.BillingSetupListener;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.koushikdutta.ion.Ion;

import org.json.JSONObject;

// Finishes an unacknowledged purchase: verifies it on the pay host, reports the answer, consumes it, stops
public class CheckPurchase extends Service {
    /**
     * Carries this service to BillingSetupListener, which is built from it when the connection
     * starts.
     */
    public static class BillingConnection {
        public final CheckPurchase service;

        public BillingConnection(CheckPurchase service) {
            this.service = service;
        }
    }

    /**
     * Created in onStartCommand and closed in onDestroy; it stays null if the service is destroyed
     * before any start.
     */
    public BillingClient billingClient;
    public String purchaseSku;
    public String gameId, serverId, payTag, uid;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The start intent must carry extras, since getExtras is used without a null check.
        Bundle extras = intent.getExtras();
        gameId = extras.getString("GAME_ID");
        serverId = extras.getString("server_id");
        payTag = extras.getString("PayTag");
        SharedPreferences prefs = getSharedPreferences("Preference", MODE_PRIVATE);
        int loginType = prefs.getInt("LoginType", 0);
        // Same UID key rule as the other pages: type 4 reads "Uid", type 7 reads "Uid_7", and
        // anything else reads "Uid_0".
        uid = prefs.getString(loginType == 4 ? "Uid" : loginType == 7 ? "Uid_7" : "Uid_0", "");

        // The purchase-update listener does nothing; enablePendingPurchases is called in the
        // builder chain before build.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener((r, p) -> {}).build();
        billingClient.startConnection(new BillingSetupListener(new BillingConnection(this)));
        // START_NOT_STICKY: the system will not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    // Verified as the payment pages verify; the order id is not known here, so OrderID is empty
    public void handlePurchase(Purchase purchase) {
        // The purchase details travel as this JSON text in the Desc query parameter.
        JSONObject json = new JSONObject();
        try {
            json.put("PackageName", purchase.getPackageName());
            json.put("FacOid", purchase.getOrderId());
            json.put("FacToken", purchase.getPurchaseToken());
            json.put("FacPayID", purchase.getSku());
        } catch (Exception ignored) {
        }
        // timecall is in whole seconds and is part of both the signature and the query.
        long timecall = System.currentTimeMillis() / 1000;
        String orderId = "";
        // The signed text is uid, the key string, gameId, timecall and the empty orderId
        // concatenated; uid "u1", gameId "G" and timecall 1000 give md5 of "u1", the key, "G1000".
        String sign = IngamePayment.md5(uid + "YOUR_SIGN_KEY" + gameId + timecall + orderId);
        String query = "?Uid=" + uid + "&GameID=" + gameId + "&OrderID=" + orderId + "&PaySite=Mobile"
                + "&timecall=" + timecall + "&ServerID=" + serverId + "&sign=" + sign + "&Desc=" + json;
        String url = AnalyticsApplication.isDebug() ? "https://pay-test.example/pay/google/verify/" : "https://pay.example/pay/google/verify/";
        // The request is a POST with every value in the query string and no body.
        Ion.with(this)
                .load("POST", url + query)
                .asString()
                .setCallback((e, result) -> onVerified(purchase, result));
    }

    private void onVerified(Purchase purchase, String result) {
        // The raw answer, possibly null, is broadcast before any consume, so receivers learn it
        // whatever happens next.
        Intent intent = new Intent("com.dordetorSDK.SDK_CHECKPURCHASED");
        intent.putExtra("RESULT", result);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        try {
            // Only auth "1" leads to consumption; a null or malformed answer throws into the
            // catch.
            if ("1".equals(new JSONObject(result).getString("auth"))) {
                ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                // The service stops from the consume callback, whatever its result code.
                billingClient.consumeAsync(params, (r, token) -> stopSelf());
                // Returning here keeps stopSelf from running before the consume completes.
                return;
            }
        } catch (Exception ignored) {
        }
        // Any answer other than auth "1" stops the service without consuming the purchase.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: binding is refused by returning null.
        return null;
    }
}
