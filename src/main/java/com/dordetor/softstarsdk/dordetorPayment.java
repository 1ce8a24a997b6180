/*
 * Runs an in-game top-up screen. A full-screen WebView loads a signed payment page, and the page
 * reports back through a JavaScript bridge with a Base64 JSON result. For channel "G", that result
 * names a Play Billing product, which is bought (or, if an unacknowledged purchase of it already
 * exists, resumed) and then posted to a verify endpoint; a successful verify consumes the purchase
 * and logs revenue to Facebook and AppsFlyer. For channel "A" and for failures, the result is
 * broadcast inside the app and shown in a dialog whose dismissal finishes the activity. Fields
 * such as uid, gameId, pendingSku and orderId are shared state, set in onCreate or by the bridge
 * and read by later asynchronous callbacks.
 */
package com.dordetor.softstarsdk;

import app.lornerex.FeedbackDialog;
import app.lornerex.PaymentWebViewClient;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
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
import java.nio.charset.StandardCharsets;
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
 * The activity is its own billing listener and dialog callback, so purchase updates and dialog
 * dismissal both come back here.
 */
public class dordetorPayment extends Activity implements FeedbackDialog.DialogCallback, PurchasesUpdatedListener {
    public FeedbackDialog dialog;
    public AppEventsLogger eventsLogger;
    /**
     * Raw "auth" string from the latest bridge result; showResult parses it, treating 1 as success
     * and 0 as failure.
     */
    public String authResult = "";
    public BillingClient billingClient;

    public int layoutId;
    public int webViewId;
    public int cancelButtonId;

    public WebView webView;
    public Button cancelButton;

    public String gameId;
    public String serverId, chaName;
    public String uid, token;

    /**
     * Replaced in onCreate by the "PayTag" extra. "G" takes the Play Billing path and "A" the
     * broadcast path, and the value is also part of the page signature.
     */
    public String payTag = "G";
    /**
     * Product id named by the payment page. handlePurchases consumes only purchases of this SKU,
     * and AppsFlyer gets an event named after it.
     */
    public String pendingSku;

    // 驗證上架
    public String productSku;
    /**
     * Server order id from the page's "desc" object; verifyPurchase signs and sends this one, not
     * Play's order id.
     */
    public String orderId;
    public String verifyUrl;
    /**
     * Fixed once in the constructor; it picks the test or live host for both the page and the
     * verify request.
     */
    public final boolean testMode;

    public dordetorPayment(){
        testMode = AnalyticsApplication.isDebug();
    }

    /**
     * The dialog field is replaced on every call, so dismissDialog acts on the most recent dialog.
     */
    public final void showDialog(String title, String message)
    {
        // the page's bridge calls in on the WebView's own thread: dialogs are made on the UI thread
        runOnUiThread(() -> {
            dialog = new FeedbackDialog(this, title, message);
            dialog.callback = this;
            dialog.show();
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Channel, game, server and character name all come from the launching intent's extras.
        Bundle bundle = getIntent().getExtras();
        payTag = bundle.getString("PayTag");
        gameId = bundle.getString("GAME_ID");

        // 帳號
        SharedPreferences Sp = getSharedPreferences("Preference", MODE_PRIVATE);
        // LoginType selects the key holding the uid: 7 reads "Uid_7", 4 reads "Uid", and anything
        // else, including a missing value (default 0), reads "Uid_0". A missing key gives "".
        int loginType = Sp.getInt("LoginType", 0);
        String str_uid = "Uid";
        if(loginType == 4){
            str_uid = "Uid";
        }
        else if(loginType == 7){
            str_uid = "Uid_7";
        }
        else{
            str_uid = "Uid_0";
        }
        uid = Sp.getString(str_uid, "");

        // token
        SharedPreferences Sptoken = getSharedPreferences("Preference", MODE_PRIVATE);
        // Same LoginType mapping as above, applied to the token keys.
        int loginType_2 = Sptoken.getInt("LoginType", 0);
        String str_token = "Token";
        if(loginType_2 == 4){
            str_token = "Token";
        }
        else if(loginType_2 == 7){
            str_token = "Token_7";
        }
        else{
            str_token = "Token_0";
        }
        token = Sptoken.getString(str_token, "");

        serverId = bundle.getString("server_id");
        chaName = bundle.getString("chaname");

        // 回報要儲值
        eventsLogger = AppEventsLogger.newLogger(this);

        // 取得 resource ID
        layoutId = getResources().getIdentifier("sdk_payment_layout", "layout", getPackageName());
        webViewId = getResources().getIdentifier("webView", "id", getPackageName());
        cancelButtonId = getResources().getIdentifier("btnCancel","id", getPackageName());

        setContentView(layoutId);
        webView = findViewById(webViewId);
        cancelButton = findViewById(cancelButtonId);

        // Pending purchases are allowed, and purchase results arrive in onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        // Both callbacks are empty, so nothing waits for setup; the bridge's billing calls come
        // later, after the page has loaded and replied.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
            }

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
            }
        });


        String query = "";

        // Seconds since the epoch; this same value is both signed and sent as timecall.
        long unixTime = System.currentTimeMillis() / 1000L;

        // The parts are concatenated with no separators: uid "42", gameId "7", time 1000 and tag
        // "G" give "42" + key + "7" + "1000" + "G".
        String encryptStr = uid+"YOUR_SIGN_KEY" + gameId + unixTime + payTag;
        String sign = md5(encryptStr);

        // Only uid, gameId, time and payTag are covered by sign; server, character name and token
        // are sent alongside it.
        query = "?Uid="+uid+"&GameID="+gameId+"&ChannelID="+payTag+"&ServerID="+serverId+"&chaname="+chaName+"&PaySite=Mobile&Toek="+token;
        query = query + "&timecall=" + unixTime + "&sign=" + sign;

        WebSettings webSettings;

        // Clearing the cache first makes the page load fresh rather than from an earlier visit.
        webView.clearCache(true);
        webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        // The page calls objResult.showResult(...), which works only because JavaScript is enabled
        // on the line above.
        webView.addJavascriptInterface(new JsBridge(), "objResult");
        webView.setWebViewClient(new PaymentWebViewClient(this));
        if(testMode) {
            webView.loadUrl("https://pay-test.example/mobile_main/index/" + query);
        }
        else{
            webView.loadUrl("https://pay.example/mobile_main/index/" + query);
        }

        cancelButton.setOnClickListener(this::onCancelClick);


    }

    /**
     * Hashes the string's bytes in the platform default charset and prints each byte as two hex
     * digits, giving 32 lowercase characters. Any exception returns "".
     */
    public static final String md5(final String s){
        try {
            MessageDigest digest = MessageDigest.getInstance("md5");
            digest.update(s.getBytes());

            byte messageDigest[] = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (int i=0;i<messageDigest.length;i++) {
                // %02X pads and treats a byte as unsigned: 0x0A becomes "0A" and -1 becomes "FF".
                hexString.append(String.format("%02X",messageDigest[i]));
            }
            return hexString.toString().toLowerCase();
        } catch (Exception e) {}
        return "";
    }

    /** JavaScript bridge exposed to the payment page as "objResult". */
    public class JsBridge {

        /**
         * Called from the page on a WebView background thread. The input is Base64 of UTF-8 JSON
         * holding at least "auth" and "desc".
         */
        @JavascriptInterface
        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
        public void showResult(String urlResult) {

            byte[] decoderByte = Base64.decode(urlResult, Base64.DEFAULT);

            String decodedString = new String(decoderByte, StandardCharsets.UTF_8);

            // A JSON or number error in here, such as a missing field or a non-numeric auth,
            // silently finishes the activity.
            try{
                JSONObject obj = new JSONObject(decodedString);
                authResult = obj.getString("auth");

                // Auth values other than 1 or 0 do nothing at all.
                int result = Integer.parseInt(authResult);
                if(result == 1){

                    if(payTag.equals("G")){
                        // For "G", desc is an object with FacPayID, OrderID and Uid. The uid is
                        // overwritten with the server's value, which verifyPurchase then signs.
                        JSONObject jo = obj.getJSONObject("desc");
                        productSku = jo.getString("FacPayID");
                        pendingSku = productSku;
                        orderId = jo.getString("OrderID");
                        uid = jo.getString("Uid");
                        jo.getString("GoogleKey");

                        List<String> skuList = new ArrayList<>();
                        skuList.add(pendingSku);
                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                        // The query is asynchronous, and only the first returned detail is used; a
                        // failed or empty query leaves the screen as it is.
                        billingClient.querySkuDetailsAsync(params.build(), (detailsResult, skuDetailsList) -> {
                            if (detailsResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null && skuDetailsList.size() > 0) {
                                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                        .setSkuDetails(skuDetailsList.get(0)).build();

                                // Owned purchases are checked before buying. If the first owned
                                // purchase is this SKU and unacknowledged, it is verified instead
                                // of bought again. If it is this SKU and acknowledged, a new flow
                                // starts. If it is another SKU, nothing happens. If none are
                                // owned, the flow starts.
                                Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                                // !!未下架inapp 自動購買 -> 驗證
                                if(Objects.requireNonNull(purchasesResult.getPurchasesList()).size() > 0){
                                    boolean acknowledged = purchasesResult.getPurchasesList().get(0).isAcknowledged();

                                    if(purchasesResult.getPurchasesList().get(0).getSku().equals(pendingSku) && !acknowledged){

                                        verifyPurchase(purchasesResult.getPurchasesList().get(0));

                                        // 再次確認是否有未處理的購買
                                        Purchase.PurchasesResult recheckedResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                                        if(recheckedResult != null && Objects.requireNonNull(recheckedResult.getPurchasesList()).size() > 0){
                                            verifyPurchase(recheckedResult.getPurchasesList().get(0));
                                        }

                                    }
                                    else if(purchasesResult.getPurchasesList().get(0).getSku().equals(pendingSku) && acknowledged){
                                        billingClient.launchBillingFlow(dordetorPayment.this, flowParams);
                                    }
                                }
                                else{
                                    billingClient.launchBillingFlow(dordetorPayment.this, flowParams);
                                }

                            }
                        });


                    }else if(payTag.equals("A") ){
                        // 返回字串
                        Intent intent = new Intent();
                        intent.putExtra("RESULT", decodedString);
                        intent.setAction("com.dordetorSDK.SDK_PAYMENT_RESULT");
                        intent.setPackage(getPackageName());
                        sendBroadcast(intent);

                        String desc = obj.getString("desc");
                        showDialog("\u904a\u6232\u5132\u503c", desc);
                    }

                }else if(result == 0){
                    // On failure, desc is shown without any broadcast; dismissing the dialog ends
                    // the activity.
                    String desc = obj.getString("desc");
                    showDialog("\u904a\u6232\u5132\u503c", desc);
                }

            }catch(Exception e){
                finish();
            }
        }

    }

    /**
     * Returns RESULT_OK to the caller even though the user cancelled, and sends no broadcast.
     */
    private void onCancelClick(View v) {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Price is the text after the first "$" with commas removed: "NT$1,490.00" splits into ["NT",
     * "1,490.00"] and gives 1490.0, while a price with no "$" gives 0. Facebook gets the store's
     * currency code, but AppsFlyer is always told TWD.
     */
    private void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList){

        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (skuDetailsList != null) {

                final String priceStr = skuDetailsList.get(0).getPrice();
                final String currencyCodeStr = skuDetailsList.get(0).getPriceCurrencyCode();
                final String[] split = priceStr.split("\\$");
                double price = 0.00;
                if (split.length > 1) {
                    split[1] = split[1].replace(",","");
                    price = Double.parseDouble(split[1]);
                }
                eventsLogger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance(currencyCodeStr));

                // AF回報
                AppsFlyerLib.getInstance().setCurrencyCode("TWD");
                Map<String, Object> eventValues = new HashMap<String, Object>();
                eventValues.put(AFInAppEventParameterName.REVENUE, (float)price);
                eventValues.put(AFInAppEventParameterName.CONTENT_TYPE, skuDetailsList.get(0).getType());
                eventValues.put(AFInAppEventParameterName.CONTENT_ID, pendingSku);
                eventValues.put(AFInAppEventParameterName.CURRENCY, "TWD");
                AppsFlyerLib.getInstance().logEvent(this, AFInAppEventType.PURCHASE, eventValues);
                // The same values are logged twice to AppsFlyer: as the standard purchase event
                // and as an event named after the SKU.
                AppsFlyerLib.getInstance().logEvent(this, pendingSku, eventValues);

            }

        }

    }

    /**
     * The server's raw response is broadcast first, whatever it contains; the exception argument
     * is not inspected. Auth 1 consumes the purchase, logs revenue and shows desc. Auth 0 only
     * shows desc. Any other code returns without a dialog. A parse failure shows a fixed error
     * dialog.
     */
    private void onVerifyResponse(Purchase purchase, Exception e, String result){

        // 返回字串
        Intent intent = new Intent();
        intent.putExtra("RESULT", result);
        intent.setAction("com.dordetorSDK.SDK_PAYMENT_RESULT");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);

        try {
            JSONObject obj = new JSONObject(result);

            String auth = obj.getString("auth");
            int auth_code = Integer.parseInt(auth);
            if(auth_code == 1){
                List<String> skuList = new ArrayList<>();
                skuList.add(purchase.getSku());
                ArrayList<Purchase> purchaseList = new ArrayList<>();
                purchaseList.add(purchase);
                handlePurchases(purchaseList);

                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                billingClient.querySkuDetailsAsync(params.build(),
                        (detailsResult, skuDetailsList) -> onSkuDetailsResponse(detailsResult, skuDetailsList));

            }else if(auth_code == 0){

            }else{
                return;
            }
            String desc = obj.getString("desc");
            showDialog("\u904a\u6232\u5132\u503c", desc);

        }catch(Exception ex) {
            // 錯誤
            showDialog("\u8cfc\u8cb7", "\u9023\u7dda\u5931\u6557\uff0c\u8acb\u6d3d\u5ba2\u670d");
        }
}

    /** Dialog */
    @Override
    public void dismissDialog() {
        // Every dialog dismissal ends the activity, whether the result was success or failure.
        dialog.dismiss();
        finish();
    }

    /** 驗證購買 */
    public final void verifyPurchase(final Purchase purchase) {

        // 取得串接所需的 所有資料
        final String sku = purchase.getSku();
        // The Play purchase's package, order id, token and SKU go into the Desc JSON for the
        // server to check.
        final String packageName = purchase.getPackageName();
        final String orderId = purchase.getOrderId();
        final String purchaseToken = purchase.getPurchaseToken();

        JSONObject jsObj = new JSONObject();
        try {
            jsObj.put("PackageName", packageName);
            jsObj.put("FacOid", orderId);
            jsObj.put("FacToken", purchaseToken);
            jsObj.put("FacPayID", sku);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        long unixTime = System.currentTimeMillis() / 1000L;
        // Unlike the page signature, this one ends with the server's order id (this.orderId, not
        // the local Play order id) instead of payTag.
        String encryptStr = uid+"YOUR_SIGN_KEY" + gameId + unixTime + this.orderId;
        String sign = md5(encryptStr);

        String query = "?Uid="+uid+"&GameID="+gameId+"&OrderID="+this.orderId+"&PaySite=Mobile";
        query = query + "&timecall=" + unixTime + "&ServerID="+serverId;
        query = query + "&sign=" + sign;
        // The request is a POST with everything, the JSON included, in the URL query.
        query = query + "&Desc=" + jsObj.toString();

        verifyUrl = testMode ? "https://pay-test.example/pay/google/verify/"
                : "https://pay.example/pay/google/verify/";
        // Ion runs the request asynchronously, and the purchase is captured so the callback
        // consumes the same one it verified.
        Ion.with(this)
                .load("POST", verifyUrl + query)
                .asString()
                .setCallback((ex, result) -> onVerifyResponse(purchase, ex, result));
    }

    /** Consumes purchases of the pending SKU that are purchased but not yet acknowledged. */
    public void handlePurchases(List<Purchase> purchases) {
        // Only purchases of pendingSku that are PURCHASED and not yet acknowledged are consumed,
        // which lets that SKU be bought again. The consume listener is empty, so its result is
        // ignored, and pending purchases are left untouched.
        for (Purchase purchase : purchases) {

            if(pendingSku!=null && pendingSku.equals(purchase.getSku()) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                if (!purchase.isAcknowledged()) {
                    // 消耗
                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();

                    ConsumeResponseListener listener = (billingResult,s) -> {
                    };

                    billingClient.consumeAsync(consumeParams, listener);

                }

            }
            else if (pendingSku!=null && pendingSku.equals(purchase.getSku()) &&
                     purchase.getPurchaseState() == Purchase.PurchaseState.PENDING){

            }
            else {

                if(pendingSku!=null && pendingSku.equals(purchase.getSku())){
                    purchase.getPurchaseState();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The connection is ended when the activity is destroyed, and the field is cleared
        // afterwards.
        if(billingClient != null){
            try{
                billingClient.endConnection();
            }catch(IllegalArgumentException e){
                Objects.requireNonNull(e.getMessage());
            }
        }
        billingClient = null;
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {

        // Only the first purchase in the update is verified, and its SKU is not compared with
        // pendingSku here.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            // 通知後端驗證>>支付>>回報
            verifyPurchase(purchases.get(0));

        } else {

            switch(billingResult.getResponseCode()) {
                case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                    break;
                case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                    break;
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:

                    // On cancel, a fixed auth "0" JSON in the server's result format is broadcast
                    // before finishing. Every other error code leaves the screen open with no
                    // message.
                    Intent intent_purchasesUpdated = new Intent();
                    intent_purchasesUpdated.putExtra("RESULT", "{\"auth\":\"0\",\"desc\":\"\\u5132\\u503c\\u5df2\\u53d6\\u6d88\"}");
                    intent_purchasesUpdated.setAction("com.dordetorSDK.SDK_PAYMENT_RESULT");
                    intent_purchasesUpdated.setPackage(getPackageName());
                    sendBroadcast(intent_purchasesUpdated);
                    finish();
                    break;
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                    break;
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                    break;
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                    break;
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                    break;
                case BillingClient.BillingResponseCode.ERROR:
                    break;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    break;
                case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                    break;
                default:
                    break;
            }
        }

    }



}
