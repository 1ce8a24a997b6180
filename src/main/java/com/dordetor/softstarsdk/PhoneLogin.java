/*
 * Runs a phone-number sign-in screen: the user picks a region, requests a verification code, then
 * either logs in with phone plus code or binds the phone to the account already stored on the
 * device. onCreate wires the views and reads the stored SDK and app version numbers, while
 * requestCode, loginGame and bindAccount post form requests with Ion and pass the replies to the
 * two response handlers. State is shared through fields set earlier (countryCode from the spinner,
 * gameID and bindMode from the launching Intent, sdkNo and apkNo from onCreate) and through the
 * "Preference" SharedPreferences file, which the login handler fills and bindAccount reads back.
 * Outcomes reach the user through FeedbackDialog, and a successful login is also announced by a
 * broadcast limited to this package before the screen closes.
 */
package com.dordetor.softstarsdk;

import app.lornerex.FeedbackDialog;
import sdk.support.ui.SendCodeCallback;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.koushikdutta.ion.Ion;

import java.net.ConnectException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the FeedbackDialog callback, so closing any dialog shown here comes back
 * through dismissDialog.
 */
public class PhoneLogin extends Activity implements FeedbackDialog.DialogCallback {

    public int layoutId;

    public Button request_phone_code, login_finish;
    public EditText phone_edittext, phone_code;
    public FeedbackDialog dialog;
    public FirebaseAnalytics firebaseAnalytics;

    public static final int NO_STATE = 0;
    public Spinner phone_spinners;
    public Handler handler;
    public String sdkNo, apkNo, requestType;
    /**
     * Read once from the Bind extra; it decides which endpoint the submit button calls, which
     * request type is sent for codes, and where Back leads.
     */
    public boolean bindMode;
    //ion
    public String url;
    public Runnable code_run;
    /**
     * Zero lets requestCode send a new code request; any other value blocks it and is shown as the
     * remaining wait in the toast.
     */
    public int second = 0;
    public SharedPreferences prefs;
    public String guid;
    public String verificationcode;
    public String gameID;
    /**
     * Chooses between the test and production hosts for all three endpoints used by this screen.
     */
    public boolean useTestServer = AnalyticsApplication.isDebug();

    //userinfo
    public String phone;
    public ArrayAdapter<String> nationAdapter;

    /**
     * Dialling prefix sent with code, login and bind requests; it stays 0 until the spinner
     * reports a selection.
     */
    public int countryCode;

    @Override
    public void onBackPressed() {
        // Bind mode returns to the account screen, otherwise to the SDK login screen with the game
        // id under the key GAME_ID; both paths finish this activity so it is not left on the back
        // stack.
        if (bindMode) {
            Intent it = new Intent();
            it.setClass(PhoneLogin.this, AccountManager.class);
            startActivity(it);
            this.finish();
        } else {
            Intent it = new Intent();
            it.putExtra("GAME_ID", gameID);
            it.setClass(PhoneLogin.this, sdk_login.class);
            startActivity(it);
            this.finish();
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
        );
        // Layout and view ids are resolved by name at runtime from the running app's package, so
        // each name must exist there; an unknown name yields id 0.
        layoutId = getResources().getIdentifier("phonelogin", "layout", this.getPackageName());

        int nationSpinnerId = getResources().getIdentifier(("nationspinner"), "id", this.getPackageName());

        int phone_edittext_id = getResources().getIdentifier(("phonefield"), "id", this.getPackageName());
        int phone_code_id = getResources().getIdentifier("typeverification", "id", this.getPackageName());
        int request_phone_id = getResources().getIdentifier("verify", "id", this.getPackageName());
        // The same name serves as the layout and as the finish button's id; the resource type
        // argument keeps the two lookups apart.
        int id_login_finish = getResources().getIdentifier("phonelogin", "id", this.getPackageName());
        int id_spinner = getResources().getIdentifier("spinner", "layout", this.getPackageName());

        // The launching Intent must carry extras holding GameID and Bind, because getExtras is
        // used directly.
        Bundle extras = getIntent().getExtras();
        gameID = extras.getString("GameID");
        bindMode = extras.getBoolean("Bind");

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(layoutId);

        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        setFinishOnTouchOutside(false);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        phone_spinners = findViewById(nationSpinnerId);
        phone_edittext = findViewById(phone_edittext_id);
        phone_code = findViewById(phone_code_id);
        request_phone_code = findViewById(request_phone_id);
        login_finish = findViewById(id_login_finish);


        // Entry order must match the position mapping below: position 0 gives 886, 1 gives 852 and
        // 2 gives 853. Picking the second entry, for example, sets countryCode to 852, later sent
        // as "852".
        String[] ctype = new String[]{"台灣", "香港", "澳門"};
        nationAdapter = new ArrayAdapter<>(this, id_spinner, ctype);
        nationAdapter.setDropDownViewResource(id_spinner);

        //將adapter加入spinner中
        phone_spinners.setAdapter(nationAdapter);

        //spinner預設選項
        phone_spinners.setSelection(0);
        phone_spinners.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                phone_spinners.setSelection(position);
                if (position == 0) {
                    countryCode = 886;
                } else if (position == 1) {
                    countryCode = 852;
                } else if (position == 2) {
                    countryCode = 853;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        request_phone_code.setTextColor(Color.BLACK);
        request_phone_code.setOnClickListener(this::requestCode);

        login_finish.setOnClickListener(this::submitLogin);

        prefs = this.getSharedPreferences("Preference", Activity.MODE_PRIVATE);
        // The stored Version must contain a ':' before its first '_'; otherwise no second piece
        // exists and indexing it throws. For example "A:5_x" splits to "A:5", then to "5", which
        // becomes sdkNo.
        String Sdk_No = prefs.getString("Version", "");
        String[] sdk_split = Sdk_No.split("_");
        String ver_sdk = sdk_split[0];
        String[] split_sdk = ver_sdk.split(":");
        sdkNo = split_sdk[1];//取得sdk編號

        PackageManager pm = this.getPackageManager();
        int versionCode;
        // A versionCode of 42 gives apkNo "G_42"; if the package lookup fails, the code falls back
        // to 0 and sends "G_0".
        try {
            versionCode = pm.getPackageInfo(this.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            versionCode = 0;
            e.printStackTrace();
        }
        apkNo = "G_" + versionCode;

    }

    private void requestCode(View view) {
        // Only a zero counter lets a request go out, so repeated taps while a wait is active just
        // show the toast.
        if (second == 0) {
            if (bindMode)
                requestType = "AccBind";
            else
                requestType = "Login";
            phone = phone_edittext.getText().toString();

            // The phone is sent exactly as typed, and the country code is sent separately as its
            // own parameter.
            url = useTestServer ? "https://auth-test.example/auth_sdk/sendPhoneAuth/" : "https://auth.example/auth_sdk/sendPhoneAuth/";
            Ion.with(PhoneLogin.this)
                    .load("POST", url)
                    .setTimeout(15 * 1000)
                    .setBodyParameter("Type", requestType)
                    .setBodyParameter("GameID", gameID)
                    .setBodyParameter("Codes", String.valueOf(countryCode))
                    .setBodyParameter("Phone", phone)
                    .asString()
                    .setCallback(new SendCodeCallback(PhoneLogin.this));

        } else {
            Toast.makeText(this, "請等待" + second + "秒後再獲取驗證碼", Toast.LENGTH_SHORT).show();
        }
    }

    private void submitLogin(View view) {
        if (bindMode) {
            // The checks only exclude null Editables; empty fields are still read and sent to the
            // server.
            if ((phone_edittext.getText() != null) && (phone_code.getText() != null)) {
                phone = phone_edittext.getText().toString();
                verificationcode = phone_code.getText().toString();
                bindAccount(phone, verificationcode, "MobilePhone");
            }
        } else {
            if ((phone_edittext.getText() != null) && (phone_code.getText() != null)) {
                phone = phone_edittext.getText().toString();
                verificationcode = phone_code.getText().toString();
                // Phone login always uses type 7 with an empty email, which is why the success
                // handler writes its values under the "_7" keys.
                loginGame(phone, 7, verificationcode, "");
            }
        }

    }

    public final void loginGame(String accid, int logintype, String pwd, String email) {
        // The timestamp is in whole seconds, and the same value goes into both the signature and
        // the timecall parameter, so the two match.
        long timecall = System.currentTimeMillis() / 1000L;


        String manufacturer = Build.MANUFACTURER;

        //model前一個字如果大寫了，後面也不會再大寫
        String model = Build.MODEL;
        // For manufacturer "samsung" and model "SM-G9" this builds "Samsung SM-G9", but a model
        // such as "Google Pixel" that already starts with "Google" is only capitalized.
        if (model.startsWith(manufacturer)) {
            model = capitalize(model);
        } else {
            model = capitalize(manufacturer) + " " + model;
        }
        // Encoding happens before the value becomes a form parameter, so a space reaches the
        // server as "+".
        model = URLEncoder.encode(model);
        String PhoneID = URLEncoder.encode("");

        String OsVersion = android.os.Build.VERSION.RELEASE;
        // The password is encoded before the signature is built, so the signature covers the
        // encoded form that is sent.
        pwd = URLEncoder.encode(pwd);

        // The signature concatenates account, encoded password, seconds, game id, key and login
        // type in this fixed order, so with type 7 the string ends in "7".
        String sign_string = accid + pwd + timecall + gameID + "YOUR_SDK_SIGN_KEY" + logintype;
        String sign = md5(sign_string);


        JSONObject json = new JSONObject();

        try {
            // Desc carries the region as JSON, for example {"Codes":886}.
            json.put("Codes", countryCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String sendData = json.toString();

        url = useTestServer ? "https://auth-test.example/auth_login/auth_game/" : "https://auth.example/auth_login/auth_game/";

        Ion.with(PhoneLogin.this)
                .load("POST", url)
                .setTimeout(15 * 1000)
                .setBodyParameter("LoginType", String.valueOf(logintype))
                .setBodyParameter("AccID", accid)
                .setBodyParameter("Pwd", pwd)
                .setBodyParameter("GameID", gameID)
                .setBodyParameter("SdkNo", sdkNo)
                .setBodyParameter("ApkNo", apkNo)
                .setBodyParameter("timecall", String.valueOf(timecall))
                .setBodyParameter("Email", email)
                .setBodyParameter("sign", sign)
                .setBodyParameter("PhoneID", PhoneID)
                .setBodyParameter("PhoneModel", model)
                .setBodyParameter("OsVersion", OsVersion)
                .setBodyParameter("Desc", sendData)
                .asString()
                .setCallback((excep, result) -> handleLoginResponse(logintype, excep,result));
    }

    public final void bindAccount(String accid, String authcodes, String partname) {

        // login type 4 keeps its values under the unsuffixed keys, type 7 under "_7", others under "_0"
        String uid;
        SharedPreferences sdp = PhoneLogin.this.getSharedPreferences("Preference", Activity.MODE_PRIVATE);
        // All three lookups read the same LoginType from the same file, so Uid, AccID and Token
        // always come from the same key group.
        int loginType = sdp.getInt("LoginType", 0);
        if (loginType == 4) {
            uid = sdp.getString("Uid", "");
        } else {
            uid = sdp.getString(loginType == 7 ? "Uid_7" : "Uid_0", "");
        }


        String AccID;
        SharedPreferences sdp2 = PhoneLogin.this.getSharedPreferences("Preference", Activity.MODE_PRIVATE);
        int loginType2 = sdp2.getInt("LoginType", 0);
        if (loginType2 == 4) {
            AccID = sdp2.getString("AccID", "");
        } else {
            AccID = sdp2.getString(loginType2 == 7 ? "AccID_7" : "AccID_0", "");
        }

        String Token;
        SharedPreferences sdp3 = PhoneLogin.this.getSharedPreferences("Preference", Activity.MODE_PRIVATE);
        int loginType3 = sdp3.getInt("LoginType", 0);
        if (loginType3 == 4) {
            Token = sdp3.getString("Token", "");
        } else {
            Token = sdp3.getString(loginType3 == 7 ? "Token_7" : "Token_0", "");
        }

        long timecall = System.currentTimeMillis() / 1000L;

        // Only AccID is URL-encoded before signing; uid and Token enter the signature and the
        // request unchanged.
        AccID = URLEncoder.encode(AccID);
        // The field order here differs from the login signature: account, uid, key, seconds, then
        // token.
        String sign_string = AccID + uid + "YOUR_SDK_SIGN_KEY" + timecall + Token;
        String sign = md5(sign_string);
        JSONObject json = new JSONObject();
        try {
            // The verification code travels inside Desc and the phone number goes as BindUid, for
            // example Desc {"Codes":852,"AuthCodes":"123456"}.
            json.put("Codes", countryCode);
            json.put("AuthCodes", authcodes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String desc = (json).toString();
        url = useTestServer ? "https://auth-test.example/auth_sdk/accBind/" : "https://auth.example/auth_sdk/accBind/";

        Ion.with(PhoneLogin.this)
                .load("POST", url)
                .setBodyParameter("AccID", AccID)
                .setBodyParameter("Uid", uid)
                .setBodyParameter("Token", Token)
                .setBodyParameter("timecall", String.valueOf(timecall))
                .setBodyParameter("GameID", gameID)
                .setBodyParameter("BindUid", accid)
                .setBodyParameter("PartID", partname)
                .setBodyParameter("sign", sign)
                .setBodyParameter("Desc", desc)
                .asString()
                .setCallback((excep, result) -> handleBindResponse(excep, result));

    }

    private void handleLoginResponse(int logintype, Exception excep, String result) {

        try {
            // A transport failure is rethrown so that the typed catch branches below choose the
            // message shown.
            if (excep != null) {
                throw excep;
            }
            JSONObject jsonObject = new JSONObject(result);
            // auth arrives as a string and is parsed, so a non-numeric value raises
            // NumberFormatException and ends in the generic error dialog.
            Integer intnum = Integer.valueOf(jsonObject.getString("auth"));


            if (intnum == 1) {
                JSONObject userinfo = jsonObject.getJSONObject("desc");

                SharedPreferences sharedPreferences = PhoneLogin.this.getSharedPreferences("Preference", Activity.MODE_PRIVATE);
                sharedPreferences.edit().putInt("LoginType", logintype).apply();
                //AppsFlyer
                HashMap<String, Object> eventValue = new HashMap<String, Object>();
                eventValue.put("login_mobile", "login_mobile");
                AppsFlyerLib.getInstance().logEvent(this, "login_mobile", eventValue);
                HashMap<String, Object> eventValue2 = new HashMap<String, Object>();
                eventValue2.put("login_total", "login_total");
                AppsFlyerLib.getInstance().logEvent(this, "login_total", eventValue2);

                AppsFlyerLib.getInstance().setCustomerUserId(userinfo.getString("Uid"));

                // These four game ids keep the raw Guid, while every other game gets the "G."
                // prefix, so "abc" becomes "G.abc".
                if (gameID.equals("NAC") || gameID.equals("NAD") || gameID.equals("LAD") || gameID.equals("NAN")) {
                    guid = userinfo.getString("Guid");
                } else {
                    guid = "G." + userinfo.getString("Guid");
                }
                // These keys match the type-7 group that bindAccount reads. Each getString throws
                // if its key is missing, which ends in the data-read dialog with the earlier keys
                // already saved.
                sharedPreferences.edit().putString("Uid_7", userinfo.getString("Uid")).apply();

                sharedPreferences.edit().putString("Guid_7", guid).apply();
                sharedPreferences.edit().putString("AccID_7", userinfo.getString("AccID")).apply();
                sharedPreferences.edit().putString("SGAccID_7", userinfo.getString("SGAccID")).apply();
                sharedPreferences.edit().putString("RecoveryID_7", userinfo.getString("RecoveryID")).apply();
                sharedPreferences.edit().putString("Token_7", userinfo.getString("Token")).apply();
                sharedPreferences.edit().putString("ProjectID_7", userinfo.getString("ProjectID")).apply();
                sharedPreferences.edit().putString("CreateDate_7", userinfo.getString("CreateDate")).apply();
                sharedPreferences.edit().putString("LastLogin_7", userinfo.getString("LastLogin")).apply();

                firebaseAnalytics.setUserId(userinfo.getString("Uid"));
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.METHOD, "PhoneLogin");
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);

                sharedPreferences.edit().putString("Float_Acc", userinfo.getString("Float_Acc")).apply();
                sharedPreferences.edit().putString("Float_Order", userinfo.getString("Float_Order")).apply();
                sharedPreferences.edit().putString("Float_Service", userinfo.getString("Float_Service")).apply();
                sharedPreferences.edit().putString("Float_Fans", userinfo.getString("Float_Fans")).apply();
                sharedPreferences.edit().putString("Float_News", userinfo.getString("Float_News")).apply();
                sharedPreferences.edit().putString("Float_Award", userinfo.getString("Float_Award")).apply();
                sharedPreferences.edit().putString("Float_Award_Hami", userinfo.getString("Float_Award_Hami")).apply();
                sharedPreferences.edit().putString("AccWSGFlag", userinfo.getString("AccWSGFlag")).apply();

                // The logged-in flag is set only after all account values are written.
                sharedPreferences.edit().putBoolean("SDK_LOGIN", true).apply();
                sharedPreferences.edit().putInt("LoginType", logintype).apply();

                // optString returns "" for a missing key, so an absent or empty PartnerName is
                // stored as "0".
                if (!"".equals(userinfo.optString("PartnerName"))) {
                    sharedPreferences.edit().putString("PartnerName", userinfo.getString("PartnerName")).apply();
                } else {
                    sharedPreferences.edit().putString("PartnerName", "0").apply();
                }

                Intent i = new Intent();
                i.putExtra("Guid", guid);
                i.putExtra("Token", userinfo.getString("Token"));


                i.setAction("com.dordetorSDK.SDK_LOGIN_SUCCESS");
                // Limiting the broadcast to this package means only this app's receivers get the
                // Guid and Token; the screen closes afterwards.
                i.setPackage(getPackageName());
                sendBroadcast(i);
                PhoneLogin.this.finish();
            } else {
                SharedPreferences sharedPreferences2 = PhoneLogin.this.getSharedPreferences("Preference", Activity.MODE_PRIVATE);
                // On failure the logged-in flag is cleared, the server's desc is broadcast, and
                // the same text is shown in a dialog.
                sharedPreferences2.edit().putBoolean("SDK_LOGIN", false).apply();
                String desc = jsonObject.getString("desc");
                Intent i = new Intent();
                i.putExtra("desc", desc);
                i.setAction("com.dordetorSDK.SDK_LOGIN_ERROR");
                sendBroadcast(i);
                showDialog("平台登入", desc);
            }
        } catch (JSONException e) {
            // Malformed JSON, or a missing auth or desc, lands here rather than in the generic
            // branch below.
            showDialog("平台登入", "資料庫讀取資料錯誤");
        } catch (Exception e2) {

            if (e2 instanceof TimeoutException) {
                showDialog("平台登入", "連線逾時，請確認您的網路狀態再重新嘗試");
            } else if (e2 instanceof ConnectException) {
                showDialog("平台登入", "連線失敗，請確認您的網路狀態再重新嘗試");
            } else {
                showDialog("平台登入", "平台登入錯誤");
            }
        }
    }

    private void handleBindResponse(Exception excep, String result) {
        try {

            // The catch below handles any failure, including a reply that is not JSON, so every
            // error shows the same bind error message.
            JSONObject jsonObject = new JSONObject(result);

            String auth1 = jsonObject.getString("auth");
            // desc is read as a string before the outcome is known; on success it is read again as
            // an object holding the account fields.
            String desc = jsonObject.getString("desc");
            Integer intnum = Integer.valueOf(auth1);

            if (intnum == 1) {

                JSONObject userinfo = jsonObject.getJSONObject("desc");
                // A successful bind writes unsuffixed keys through the prefs field from onCreate
                // and leaves the screen open behind the dialog.
                prefs.edit().putString("SGAccID", userinfo.getString("SGAccID")).apply();
                prefs.edit().putString("AccWSGFlag", userinfo.getString("AccWSGFlag")).apply();


                if (!"".equals(userinfo.optString("PartnerName"))) {
                    prefs.edit().putString("PartnerName", userinfo.getString("PartnerName")).apply();
                } else {
                    prefs.edit().putString("PartnerName", "0").apply();
                }

                showDialog("帳號綁定", "手機門號綁定成功");

            } else {
                showDialog("帳號綁定", desc);

            }
        } catch (Exception exception) {
            showDialog("帳號綁定", "錯誤:帳號綁定錯誤");
        }
    }

    public static String md5(String input) {
        StringBuilder buffer;
        try {
            MessageDigest digest = MessageDigest.getInstance("md5");
            // The bytes come from the platform default charset, so non-ASCII input hashes
            // according to that charset.
            digest.update(input.getBytes());
            byte[] t = digest.digest();
            buffer = new StringBuilder();
            for (byte b : t) {
                // Each of the 16 digest bytes becomes two uppercase hex digits, so 0x0A becomes
                // "0A" and the full result has 32 characters.
                buffer.append(String.format("%02X", b));
            }
            return buffer.toString().toLowerCase();
        } catch (Exception e) {
            // Any failure returns an empty string, which is then sent as the signature.
            return "";
        }
    }

    public final String capitalize(String s) {
        // Null or empty input gives "", "samsung" becomes "Samsung", and "Xiaomi" is returned
        // unchanged.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    @Override
    public void dismissDialog() {
        // Closes the dialog most recently created by showDialog.
        dialog.dismiss();
    }

    public final void showDialog(String title, String message) {
        // Each call replaces the stored dialog, so only the newest one can be dismissed through
        // dismissDialog.
        dialog = new FeedbackDialog(this, title, message);
        dialog.callback = this;
        dialog.show();
    }
}
