/*
 * Shows the signed-in user's payment orders in a full-screen list fetched from a payment endpoint.
 * onCreate reads the GAME_ID extra and the "PayTag" preference, opens a progress dialog and calls
 * fetchOrderRecords, which takes uid, AccID and token from preferences by login type, signs them
 * with MD5 and posts the form through Ion. The reply goes to parseResponse, which dismisses the
 * progress dialog and either fills the ListView through OrderAdapter or shows a FeedbackDialog
 * that dismissDialog closes through its callback. Closing by button or back key always returns
 * RESULT_OK.
 */
package com.dordetor.softstarsdk;

import app.lornerex.FeedbackDialog;
import app.lornerex.OrderAdapter;
import app.lornerex.OrderItem;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.RequiresApi;

import com.koushikdutta.ion.Ion;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderRecords extends Activity implements FeedbackDialog.DialogCallback{
    public Button closeButton;
    public String gameId;
    public String payTag;
    public String apiUrl;
    /**
     * Scratch values for the row being parsed; they are overwritten on each loop pass.
     */
    public String orderId, payDate, point, serverName;
    public SharedPreferences preferences;
    public int layoutId;
    public ListView orderListView;
    public ProgressDialog pDialog;
    /**
     * Created in onCreate before the fetch; parseResponse only appends to it.
     */
    public List<OrderItem> orders;
    public boolean isTestServer = AnalyticsApplication.isDebug(); //True如果要使用測試站
    public FeedbackDialog resultDialog;

    /**
     * The Ion error argument is not read; a failed request reaches here with no usable result,
     * parsing throws, and the catch shows the generic error dialog.
     */
    private void parseResponse(Exception ex, String jsonResponse) {
        if (pDialog != null) {
            pDialog.dismiss();
        }

        try {
            final JSONObject json = new JSONObject(jsonResponse);
            String auth = json.getString("auth");
            // On success "desc" holds a JSON array and getString returns its text, so this read
            // does not throw in either case.
            String desc = json.getString("desc");

            // An auth of 1 means the "desc" key holds the order array; any other number means it
            // holds a message to show, and a non-numeric auth throws into the catch.
            if (Integer.valueOf(auth) == 1) {
                JSONArray array = json.getJSONArray("desc");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject orderObject = array.getJSONObject(i);
                    orderId = orderObject.getString("OrderID");
                    payDate = orderObject.getString("PayDate");
                    point = orderObject.getString("Point");
                    serverName = orderObject.getString("ServerName");
                    orders.add(new OrderItem(orderId, payDate, point, serverName));
                }

                ColorDrawable divider = new ColorDrawable(Color.BLACK);
                orderListView.setDivider(divider);
                orderListView.setDividerHeight(1);

                OrderAdapter orderAdapter = new OrderAdapter(this, orders);
                orderListView.setAdapter(orderAdapter);
            } else {
                resultDialog = new FeedbackDialog(this, "訂單查詢", desc);
                resultDialog.callback = this;
                resultDialog.show();
            }
        }
        catch (Exception e) {
            resultDialog = new FeedbackDialog(this, "訂單查詢", "錯誤:訂單查詢出現錯誤");
            resultDialog.callback = this;
            resultDialog.show();
        }
    }

    /**
     * Builds and posts the signed order-tracking request; the response is handled asynchronously
     * by parseResponse.
     */
    public final void fetchOrderRecords() {
        SharedPreferences setting = this.getSharedPreferences("Preference", MODE_PRIVATE);
        String uid = "";
        // LoginType 4 uses the unsuffixed keys, 7 uses the "_7" keys and every other value,
        // including the default 0, uses the "_0" keys; the same choice is repeated for AccID and
        // token, and a missing key gives "".
        if(setting.getInt("LoginType", 0) == 4){
            uid = setting.getString("Uid", "");
        }
        else if(setting.getInt("LoginType", 0) != 7) {
            uid = setting.getString("Uid_0", "");
        }
        else{
            uid = setting.getString("Uid_7", "");
        }
        SharedPreferences setting1 = this.getSharedPreferences("Preference", MODE_PRIVATE);
        String accid = "";
        if(setting1.getInt("LoginType", 0) == 4){
            accid = setting1.getString("AccID", "");
        }
        else if(setting1.getInt("LoginType", 0) != 7) {
            accid = setting1.getString("AccID_0", "");
        }
        else{
            accid = setting1.getString("AccID_7", "");
        }
        SharedPreferences setting2 = this.getSharedPreferences("Preference", MODE_PRIVATE);
        String token = "";
        if(setting2.getInt("LoginType", 0) == 4){
            token = setting2.getString("Token", "");
        }
        else if(setting2.getInt("LoginType", 0) != 7) {
            token = setting2.getString("Token_0", "");
        }
        else{
            token = setting2.getString("Token_7", "");
        }
        // Timestamp in whole seconds, sent as "timecall" and also part of the signature.
        long tsLong = System.currentTimeMillis()/1000;

        // The URL-encoded AccID is used both in the signature input and as the posted AccID value.
        String encodeAccid = URLEncoder.encode(accid);

        // Signature input is encoded AccID, uid, a fixed string, timestamp and token in that
        // order; changing the order or any part changes the digest.
        String temp = encodeAccid+uid+"SIGN_SECRET_PLACEHOLDER"+String.valueOf(tsLong)+token;

        String sign = "";
        try {
            // Hex-encodes the MD5 digest with %02X and then lowercases it, so a byte 0x0A becomes
            // "0a" and the result is 32 lowercase hex characters; if MD5 is unavailable sign stays
            // empty.
            MessageDigest md = MessageDigest.getInstance("md5");
            md.update(temp.getBytes());
            byte[] md_bytes = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : md_bytes) {
                sb.append(String.format("%02X", b));
            }
            sign = sb.toString().toLowerCase();
        }
        catch (Exception ignored) {};

        String cardID = "";
        // payTag can't be null here since the preference read defaults to ""; "G" maps to Google,
        // "A" to APK and anything else sends an empty CardID.
        if(this.payTag.equals("G")){
            cardID = "Google";
        }
        else if(this.payTag.equals("A")){
            cardID = "APK";
        }

        if(isTestServer) {
            apiUrl = "https://test.payment.example/auth_sdk/payTracking/";
        }
        else {
            apiUrl = "https://payment.example/auth_sdk/payTracking/";
        }

        Ion.with(this)
                .load("POST", apiUrl)
                .setBodyParameter("AccID", encodeAccid)
                .setBodyParameter("Uid", uid)
                .setBodyParameter("CardID", cardID)
                .setBodyParameter("Token", token)
                .setBodyParameter("timecall", String.valueOf(tsLong))
                .setBodyParameter("GameID", this.gameId)
                .setBodyParameter("sign", sign)
                .asString()
                .setCallback((e, result) -> parseResponse(e, result));
    }

    private void onCloseClicked(View view) {
        onBackPressed();
    }

    /**
     * Called by FeedbackDialog; resultDialog is always assigned before it is shown in
     * parseResponse.
     */
    @Override
    public void dismissDialog() {
        resultDialog.dismiss();
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // Assigns layoutId and sets the content view in one step, with the layout found by name.
        this.setContentView(layoutId = this.getResources().getIdentifier("orderrecords", "layout", this.getPackageName()));

        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        //set desable clicks outside of the dialog
        this.setFinishOnTouchOutside(false);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Bundle params = this.getIntent().getExtras();
        this.gameId = params.getString("GAME_ID");

        preferences = this.getSharedPreferences("Preference", MODE_PRIVATE);
        this.payTag = preferences.getString("PayTag", "");

        this.closeButton = this.findViewById(getResources().getIdentifier("closeBtn", "id", this.getPackageName()));
        this.closeButton.setOnClickListener(this::onCloseClicked);
        orderListView = findViewById(getResources().getIdentifier("orderList", "id", this.getPackageName()));
        orders = new ArrayList<>();

        // Stays up until parseResponse dismisses it when the reply arrives.
        pDialog = ProgressDialog.show(this, "讀取中", "請稍候");

        fetchOrderRecords();
    }

    /**
     * The close button routes here as well, so both exits report RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        this.finish();
    }
}
