/*
 * Runs one in-game payment as a transparent, full-screen Activity. It reads the channel, game,
 * server, character and item from the launching intent and the uid from preferences, then posts a
 * signed order request. For channel "G" a successful order reply fills orderId, uid and productId,
 * queries that SKU and opens the Google Play billing flow, or re-verifies an unacknowledged
 * purchase of it. Billing results come back through onPurchasesUpdated and are posted to a verify
 * endpoint. A successful verification broadcasts the result, consumes the purchase, shows
 * PayDialog and logs revenue to Facebook and AppsFlyer. Verification depends on the order reply
 * having arrived first, since it signs with orderId.
 */
package com.dordetor.softstarsdk;

import app.lornerex.FeedbackDialog;
import app.lornerex.PayDialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.koushikdutta.ion.Ion;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the billing purchase listener and as the callback for both dialogs, whose dismissal
 * finishes the Activity.
 */
public class IngamePayment extends Activity implements FeedbackDialog.DialogCallback, PurchasesUpdatedListener, PayDialog.Callback {
    public BillingClient billingClient;
    public LinearLayout loadingLayout;
    public TextView statusText;
    /**
     * Overwritten in onCreate from the "PayTag" extra; handleOrderResponse branches on "G" and
     * "A".
     */
    public String payTag = "G";
    public String gameId;
    /**
     * Fixed once at construction; selects between the test and live endpoints for both requests.
     */
    public final boolean useTestServer;

    public FeedbackDialog resultDialog;
    public PayDialog payDialog;
    public String requestUrl;
    public String uid;
    /**
     * Filled only by a successful "G" order reply; verifyPurchase signs with it, so verification
     * needs the order step first.
     */
    public String orderId;
    public String googleKey;
    public String payId;
    public String serverId,chaName;

    /**
     * productId is set to the order reply's FacPayID and is the SKU that consumePurchases and
     * launchPurchaseFlow match purchases against.
     */
    public String itemId,productId;
    public String authResult = "";
    public AppEventsLogger appEventsLogger;

    public IngamePayment() {
        useTestServer = AnalyticsApplication.isDebug();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        getWindow().getDecorView().setSystemUiVisibility(flags);

        Intent intent = getIntent();
        Bundle extras;
        extras = intent.getExtras();
        // Assumes the launching intent carries extras, because getExtras() is dereferenced without
        // a check.
        payTag = extras.getString("PayTag");

        gameId = extras.getString("GAME_ID");
        SharedPreferences loginSettings = getSharedPreferences("Preference", Context.MODE_PRIVATE);
        String uidKey = "Uid";

        // The login type picks the preference key holding the uid: 4 reads "Uid", 7 reads "Uid_7",
        // and any other value reads "Uid_0"; a missing key gives "".
        int loginType = loginSettings.getInt("LoginType", 0);
        if (loginType == 4) {
            uidKey = "Uid";
        } else if (loginType == 7) {
            uidKey = "Uid_7";
        } else {
            uidKey = "Uid_0";
        }
        uid = loginSettings.getString(uidKey, "");
        serverId = extras.getString("server_id");

        chaName = extras.getString("chaname");

        appEventsLogger = AppEventsLogger.newLogger(this);
        itemId = extras.getString("item_id");

        // Layout and view ids are resolved by name, so the host app must ship a "sdk_custom"
        // layout with these ids; getIdentifier returns 0 when a name is missing.
        int layoutId = getResources().getIdentifier("sdk_custom", "layout", getPackageName());

        int progressBarId = getResources().getIdentifier("progressBar", "id", getPackageName());

        int titleId = getResources().getIdentifier("loadingTitle", "id", getPackageName());
        int loadingLayoutId = getResources().getIdentifier("loadinglayout", "id", getPackageName());

        setContentView(layoutId);

        loadingLayout = findViewById(loadingLayoutId);
        ProgressBar progressBar = findViewById(progressBarId);
        statusText = findViewById(titleId);

        progressBar.setVisibility(View.VISIBLE);
        statusText.setText("建立訂單中");
        loadingLayout.setVisibility(View.VISIBLE);

        setFinishOnTouchOutside(false);

        this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // Registering this Activity as listener routes every billing-flow outcome to
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();

        // The setup callbacks do nothing and the order request is sent without waiting; the client
        // is first used only after the network reply arrives.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
            }

            @Override
            public void onBillingServiceDisconnected() {

            }


        });

        sendOrderRequest();
    }

    /**
     * The exception argument is not examined; a null or malformed reply, a missing key or a
     * non-numeric "auth" all land in the catch and finish the Activity. For auth 1 and channel "G"
     * it starts the SKU query and returns. For channel "A" it broadcasts the raw reply, then falls
     * through to the message dialog. Auth 0 also shows that dialog. Any other auth value, or
     * another channel, returns silently with the loading view still visible.
     */
    private void handleOrderResponse(Exception e, String s) {

        try {
            JSONObject responseObj = new JSONObject(s);
            authResult = responseObj.getString("auth");
            int authValue = Integer.parseInt(authResult);
            if (authValue == 1) {

                if (payTag.equals("G")) {
                    JSONObject descObj = responseObj.getJSONObject("desc");
                    payId = descObj.getString("FacPayID");
                    orderId = descObj.getString("OrderID");
                    uid = descObj.getString("Uid");
                    googleKey = descObj.getString("GoogleKey");

                    List<String> skuList = new ArrayList<> ();
                    productId = payId;
                    skuList.add(productId);
                    // Both FacPayID and GoogleKey are requested as SKUs; launchPurchaseFlow buys
                    // only the first returned entry.
                    skuList.add(googleKey);
                    SkuDetailsParams.Builder getSkuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
                    getSkuDetailsParamsBuilder .setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

                    billingClient.querySkuDetailsAsync(getSkuDetailsParamsBuilder .build(), (billingResult, skuDetailsList) -> launchPurchaseFlow(billingResult, skuDetailsList));
                    return;
                } else if (payTag.equals("A")) {
                    Intent mIntent = new Intent();
                    mIntent.putExtra("RESULT", s);
                    mIntent.setAction("com.dordetorSDK.SDK_PAYMENT_RESULT");
                    sendBroadcast(mIntent);
                } else {
                    return;
                }
            } else if (authValue != 0) {
                return;
            }
            // Here "desc" is read as a string, whereas the auth 1 "G" branch reads it as an
            // object.
            showMessageDialog("遊戲儲值", responseObj.getString("desc"));
        } catch (Exception ex) {
            finish();
        }

    }

    /**
     * Hides the spinner first so it does not sit behind the dialog; dismissing the dialog reaches
     * dismissDialog, which finishes the Activity.
     */
    public final void showMessageDialog(String title, String message) {

        if (loadingLayout != null)
            loadingLayout.setVisibility(View.INVISIBLE);
        resultDialog = new FeedbackDialog(this, title, message);
        resultDialog.callback = this;
        resultDialog.show();
    }

    /**
     * Each digest byte becomes two uppercase hex digits, and the string is lowercased at the end,
     * giving 32 lowercase characters; for example, byte 0x0A becomes "0A" and then "0a". The
     * string is encoded with the platform default charset, and any exception yields "".
     */
    public static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("md5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                hexString.append(String.format("%02X", aMessageDigest));
            }
            return hexString.toString().toLowerCase();
        } catch (Exception ex) {
            return "";
        }
    }


    /**
     * Only the first SKU entry is used. Revenue comes from the text after "$" in the formatted
     * price: "NT$1,490.00" splits into "NT" and "1,490.00", the comma is dropped and 1490.0 is
     * parsed. A price with no "$" leaves revenue at 0.0. Facebook gets the SKU's own currency
     * code, while AppsFlyer is given "TWD". AppsFlyer receives the same values twice: as the
     * standard purchase event and as an event named after productId.
     */
    private void reportPurchase(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (skuDetailsList != null) {
                String price = skuDetailsList.get(0).getPrice();
                String str_priceCurrencyCode = skuDetailsList.get(0).getPriceCurrencyCode();
                String[] priceParts = price.split("\\$");

                double revenue = 0.0;
                if (priceParts.length > 1) {
                    priceParts[1] = priceParts[1].replace(",", "");
                    revenue = Double.parseDouble(priceParts[1]);
                }
                appEventsLogger.logPurchase(BigDecimal.valueOf(revenue), Currency.getInstance(str_priceCurrencyCode));

                AppsFlyerLib.getInstance().setCurrencyCode("TWD");
                Map <String, Object> eventValue = new HashMap <String, Object> ();
                eventValue.put(AFInAppEventParameterName.REVENUE, (float) revenue);
                eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, skuDetailsList.get(0).getType());
                eventValue.put(AFInAppEventParameterName.CONTENT_ID, productId);
                eventValue.put(AFInAppEventParameterName.CURRENCY, "TWD");
                AppsFlyerLib.getInstance().logEvent(this, AFInAppEventType.PURCHASE, eventValue);
                AppsFlyerLib.getInstance().logEvent(this, productId, eventValue);
            }
        }
    }

    /**
     * Packs the purchase's package name, order id, token and SKU into a JSON object sent as the
     * Desc parameter. The signature covers uid, the sign key, gameId, the time in seconds and the
     * orderId from the order reply. Everything travels in the query string of a POST, with Desc
     * appended last as raw JSON text. The reply goes to handleVerifyResult together with the
     * purchase.
     */
    public final void verifyPurchase(Purchase purchase) {
        loadingLayout.setVisibility(View.VISIBLE);
        statusText.setText("訂單處理中");


        String web_packageName = purchase.getPackageName();
        String web_orderId = purchase.getOrderId();
        String web_purchaseToken = purchase.getPurchaseToken();
        String web_purchaseId = purchase.getSku();


        JSONObject json = new JSONObject();
        try {
            json.put("PackageName", web_packageName);
            json.put("FacOid", web_orderId);
            json.put("FacToken", web_purchaseToken);
            json.put("FacPayID", web_purchaseId);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        long timecall = System.currentTimeMillis() / 1000;


        String strMD5 = md5(uid + "YOUR_SIGN_KEY" + gameId + timecall + orderId);


        String statusUrl = "?Uid=" + uid +
                "&GameID=" + gameId +
                "&OrderID=" + orderId +
                "&PaySite=" + "Mobile" +

                "&timecall=" + timecall +
                "&ServerID=" + serverId;
        statusUrl = statusUrl + "&sign=" + strMD5;
        statusUrl = statusUrl + "&Desc=" + json.toString();


        if (useTestServer) {
            requestUrl = "https://pay-test.example/pay/google/verify/";
        } else {
            requestUrl = "https://pay.example/pay/google/verify/";
        }
        Ion.with(this)
                .load("POST", requestUrl + statusUrl)
                .asString()

                .setCallback((e, paymentResult) -> {
                    handleVerifyResult(purchase, e, paymentResult);
                });
    }

    /**
     * The raw reply is broadcast before it is parsed, so listeners get it even when it is not
     * valid JSON. On auth 1 it shows PayDialog, consumes the purchase and logs analytics. On auth
     * 0 it shows the server's message. Any other value, or a parse failure, does nothing further:
     * the Activity stays open with the spinner hidden.
     */
    private void handleVerifyResult(Purchase purchase, Exception e, String paymentResult) {

        if (loadingLayout != null)
            loadingLayout.setVisibility(View.INVISIBLE);
        Intent mIntent = new Intent();
        mIntent.putExtra("RESULT", paymentResult);
        mIntent.setAction("com.dordetorSDK.SDK_PAYMENT_RESULT");
        sendBroadcast(mIntent);

        try {
            JSONObject responseObj = new JSONObject(paymentResult);
            String auth = responseObj.getString("auth");
            String desc = responseObj.getString("desc");
            int authResult = Integer.parseInt(auth);
            if (authResult == 1) {


                billingClient.queryPurchases(purchase.getSku());
                payDialog = new PayDialog(this);
                payDialog.callback = this;
                payDialog.show();

                desc = "auth:" + auth + ",desc:" + desc;
                List<Purchase> purchases = new ArrayList<>();
                purchases.add(purchase);
                // The purchase is consumed only if its SKU equals productId; see consumePurchases.
                consumePurchases(purchases);

                List<String> skuList = new ArrayList<> ();

                skuList.add(purchase.getSku());
                SkuDetailsParams.Builder getSkuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
                getSkuDetailsParamsBuilder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                // Analytics use a fresh SKU-details query, so revenue is logged only if that query
                // succeeds and returns a list.
                billingClient.querySkuDetailsAsync(getSkuDetailsParamsBuilder.build(), (billingResult, skuDetailsList) -> reportPurchase(billingResult, skuDetailsList));
            } else if (authResult == 0) {

                showMessageDialog("遊戲儲值", responseObj.getString("desc"));
            }
        } catch (Exception ex) {
        }
    }


    /**
     * endConnection is wrapped because it may throw IllegalArgumentException during teardown.
     * loadingLayout is nulled, so the callbacks that null-check it skip it after destroy.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.billingClient != null) {
            try {
                billingClient.endConnection();
            } catch (IllegalArgumentException ex) {
                String log = Objects.requireNonNull(ex.getMessage());
            }
        }
        this.billingClient = null;
        if (this.loadingLayout != null) {
            loadingLayout.setVisibility(View.INVISIBLE);
            loadingLayout = null;
        }
    }

    /**
     * Called by FeedbackDialog when closed; every message dialog therefore ends the payment
     * Activity.
     */
    @Override
    public void dismissDialog() {
        resultDialog.dismiss();
        finish();
    }

    /**
     * Called by PayDialog after a successful verification; closing it ends the Activity.
     */
    @Override
    public void onDismissed() {
        payDialog.dismiss();
        finish();
    }

    /**
     * The signature covers uid, the sign key, gameId, the time in seconds since the epoch and
     * payTag. The same timecall value goes into the body, so the server can recompute the
     * signature. The reply is handled in handleOrderResponse.
     */
    public final void sendOrderRequest() {

        long timecall = System.currentTimeMillis() / 1000;
        String strMD5 = md5(uid + "YOUR_SIGN_KEY" + gameId + timecall + payTag);
        if (useTestServer) {
            requestUrl = "https://pay-test.example/mobile_main/api_askpay/";
        } else {
            requestUrl = "https://pay.example/mobile_main/api_askpay/";
        }
        Ion.with(this)
                .load("POST", requestUrl)
                .setBodyParameter("Uid", uid)
                .setBodyParameter("ChannelID", payTag)
                .setBodyParameter("GameID", gameId)
                .setBodyParameter("timecall", String.valueOf(timecall))
                .setBodyParameter("ServerID", serverId)
                .setBodyParameter("sign", strMD5)
                .setBodyParameter("chaname", chaName)
                .setBodyParameter("CardPayID", itemId)

                .asString()

                .setCallback((e, result) -> {
                    handleOrderResponse(e, result);
                });
    }


    /**
     * On OK with a list, only the first purchase is verified. A user cancel broadcasts a fixed
     * failure result and finishes. Every other code changes nothing beyond hiding the spinner,
     * leaving the Activity open.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {

        if (loadingLayout != null)
            loadingLayout.setVisibility(View.INVISIBLE);
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {

            verifyPurchase(purchases.get(0));


        } else {
            switch (billingResult.getResponseCode()) {
                case BillingClient.BillingResponseCode.USER_CANCELED: {
                    Intent mIntent = new Intent();
                    // Fixed reply shaped like the server's, with auth "0", so receivers can parse
                    // cancels the same way as server failures.
                    mIntent.putExtra("RESULT", "{\"auth\":\"0\",\"desc\":\"\\u5132\\u503c\\u5df2\\u53d6\\u6d88\"}");
                    mIntent.setAction("com.dordetorSDK.SDK_PAYMENT_RESULT");
                    sendBroadcast(mIntent);
                    finish();
                    return;
                }

                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: {
                    break;
                }


                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: {
                    break;
                }
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: {
                    break;
                }
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR: {
                    break;
                }

                case BillingClient.BillingResponseCode.ERROR: {
                    break;
                }
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: {
                    break;
                }
                case BillingClient.BillingResponseCode.ITEM_NOT_OWNED: {
                    break;
                }
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: {
                    break;
                }
                case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED: {
                    break;
                }
                case BillingClient.BillingResponseCode.SERVICE_TIMEOUT: {
                    break;
                }
                default:
                    return;

            }


        }


    }

    /**
     * Only a purchase whose SKU equals productId, whose state is PURCHASED and which is not yet
     * acknowledged is consumed; the consume result is ignored. Pending and other states pass
     * without action. With a null productId nothing is consumed.
     */
    public void consumePurchases(List<Purchase> purchases) {


        for (Purchase purchase : purchases) {
            if (productId != null && productId.equals(purchase.getSku()) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if (!purchase.isAcknowledged()) {
                    ConsumeParams consumeParams = ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
                    billingClient.consumeAsync(consumeParams, (result, s) -> {
                    });
                }
            } else if (productId != null && productId.equals(purchase.getSku()) && purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {

            } else if (productId != null && productId.equals(purchase.getSku())) {

            }

        }
    }

    /**
     * Proceeds only on an OK result with at least one SKU. It then checks the client's cached
     * INAPP purchases synchronously, and only the first cached purchase is examined. With no
     * cached purchases the billing flow opens directly.
     */
    private void launchPurchaseFlow(BillingResult billingResult, List<SkuDetails> list) {

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (list != null && list.size() > 0) {
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(list.get(0))
                        .build();
                Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);

                if (Objects.requireNonNull(purchasesResult.getPurchasesList()).size() > 0) {

                    String purchasedSku = Objects.requireNonNull(Objects.requireNonNull(purchasesResult.getPurchasesList()).get(0).getSku());
                    boolean acknowledged = Objects.requireNonNull(purchasesResult.getPurchasesList()).get(0).isAcknowledged();

                    // An unacknowledged purchase of this product is verified instead of buying again
                    if (purchasedSku.equals(productId) && !acknowledged) {
                        // Re-queries right after verifying; if the cache still holds a purchase,
                        // its first entry is passed to verifyPurchase again.
                        verifyPurchase(purchasesResult.getPurchasesList().get(0));

                        Purchase.PurchasesResult recheckedResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                        List<Purchase> recheckedPurchases;
                        if (Objects.requireNonNull(recheckedResult.getPurchasesList()).size() > 0) {
                            verifyPurchase(recheckedResult.getPurchasesList().get(0));
                        }
                        recheckedPurchases = billingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
                        Purchase firstPurchase = Objects.requireNonNull(recheckedPurchases).get(0);
                        return;
                    }
                    // Only an acknowledged purchase of the same product goes on to a new billing flow
                    if (!purchasedSku.equals(productId) || !acknowledged) {
                        return;
                    }
                }
                // Reached when no purchase is cached, or the cached one is an acknowledged
                // purchase of this product; the outcome arrives in onPurchasesUpdated.
                billingClient.launchBillingFlow(this, billingFlowParams);
            }
        }
    }
}
