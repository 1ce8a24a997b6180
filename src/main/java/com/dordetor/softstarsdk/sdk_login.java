/*
 * Runs a game platform's login screen, which offers Facebook, quick-account, phone and
 * account-recovery login. On first run it shows only a terms page, and later runs show the login
 * buttons. Every path ends in loginWithServer, which signs a form POST and sends it
 * asynchronously. handleLoginResponse then stores the returned account fields in the "Preference"
 * SharedPreferences, logs analytics, and either opens InstantLogin or broadcasts SDK_LOGIN_SUCCESS
 * before finishing. The stored SDK_LOGIN and LoginType keys are shared state, and onResume reads
 * them to replay the last login automatically. Buttons are disabled while a request is in flight
 * and re-enabled on any failure.
 */
package com.dordetor.softstarsdk;

import app.lornerex.FeedbackDialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.koushikdutta.ion.Ion;

import java.net.ConnectException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements FeedbackDialog.DialogCallback so the alert dialogs built in showAlertDialog can call
 * back into dismissDialog.
 */
public class sdk_login extends Activity implements app.lornerex.FeedbackDialog.DialogCallback {
    public String appVersion, sdkVersion;
    public SharedPreferences prefs;
    public Button fbLoginButton, sdkLoginButton, phoneLoginButton, recoverButton, confirmButton;
    public EditText accountInput, passwordInput;
    public CheckBox agreeCheckBox;
    /**
     * Hold the string resource ids of the contract and privacy texts, which showPolicyPage
     * resolves by name. The view ids there are separate locals that share these names.
     */
    public int privacyResId, contractResId;
    public TextView contractView, privacyView;
    public ScrollView leftScrollView, rightScrollView;
    public FirebaseAnalytics analytics;
    /**
     * Stays null until loginWithFacebook creates it, so onActivityResult must check for null
     * before forwarding results.
     */
    public CallbackManager callbackManager = null;
    public String gameId;
    public static final int DEFAULT_VALUE = 0;
    /**
     * testMode picks the test or production auth endpoint. firstRun and firstRunFB are read in
     * onCreate with a default of true, so a fresh install counts as first run.
     */
    public boolean testMode = AnalyticsApplication.isDebug(), firstRun, firstRunFB;
    /**
     * guid is set by handleLoginResponse and optionally carries a "G." prefix. authUrl is
     * recomputed on every request.
     */
    public String guid, authUrl;
    public FeedbackDialog dialog;
    /**
     * The intent this activity was started with, kept so onBackPressed and onActivityResult can
     * relaunch the same screen with the same extras.
     */
    public Intent launchIntent;

    /**
     * loginType values used across the class: 0 creates a new quick account, 3 re-logs a stored
     * quick account, 4 is Facebook (accountId is the Facebook id), 6 is account-and-password
     * recovery and 7 is phone. For types 3 and 7 the password argument carries the stored token.
     * The call returns at once and the result arrives in handleLoginResponse with the original
     * loginType.
     */
    public final void loginWithServer(String accountId, int loginType, String password, String email) {
        // getString with a non-null default does not return null here, so a phone login (7) is
        // sent to the server as type 3. The callback still receives 7, so storage and routing use
        // the phone branches.
        int requestLoginType = loginType == 7 && prefs.getString("AccID_7", "") != null ? 3 : loginType;

        // Unix time in seconds, shared by the signature and the timecall field so the server can
        // check both against each other.
        long timeCall = System.currentTimeMillis() / 1000L;
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids doubling the brand. Manufacturer "samsung" with model "samsung SM-X" gives
        // "Samsung SM-X", and manufacturer "Google" with model "Pixel 7" gives "Google Pixel 7".
        String deviceModel = model.startsWith(manufacturer) ? capitalize(model) : capitalize(manufacturer) + " " + model;

        String encodedDeviceModel;
        String encodedPassword;

        String phoneId = "";
        String encodedPhoneId;

        encodedDeviceModel = URLEncoder.encode(deviceModel);
        encodedPhoneId = URLEncoder.encode(phoneId);
        String osVersion = Build.VERSION.RELEASE;

        // The encoded password is both signed and sent, so the server must verify the signature
        // against this encoded text rather than the raw password.
        encodedPassword = URLEncoder.encode(password);

        final String secretKey = "YOUR_SIGN_SECRET";
        // Plain concatenation with no separators, in this exact order, using requestLoginType
        // rather than loginType. Reordering any part changes the digest and the server will reject
        // it.
        String sign = accountId + encodedPassword + timeCall + gameId + secretKey + requestLoginType;
        try {
            // Each digest byte is formatted as two uppercase hex digits and then lowered, giving
            // 32 characters. Formatting a Byte adds 256 to negatives, so -1 becomes "FF" and then
            // "ff".
            MessageDigest md = MessageDigest.getInstance("md5");
            md.update(sign.getBytes());

            StringBuilder stringbuilder;
            stringbuilder = new StringBuilder();
            for (byte b : md.digest()) {
                stringbuilder.append(String.format("%02X", b));
            }
            sign = stringbuilder.toString().toLowerCase();
        } catch (Exception e) {
            // If hashing fails the request is still sent, but with an empty signature.
            sign = "";
        }

        // Pick the auth URL by test mode
        authUrl = testMode
                ? "https://test.login-service.example/auth_login/auth_game/"
                : "https://login-service.example/auth_login/auth_game/";

        // Get AppsFlyer UID
        String appsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(this);

        // Retrieve shared preferences
        SharedPreferences Preference = this.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        // Attribution values default to "null_source" and "null_campaign" when nothing is stored
        // under these keys.
        String media_source = Preference.getString("mediasource", "null_source");
        String campaign = Preference.getString("campaign", "null_campaign");

        // A 15-second timeout. A timeout or connection failure reaches the callback as the
        // exception argument and is turned into a message in handleLoginResponse.
        Ion.with(this)
                .load("POST", authUrl)
                .setTimeout(15000)
                .setBodyParameter("LoginType", String.valueOf(requestLoginType))
                .setBodyParameter("AccID", accountId)
                .setBodyParameter("SdkNo", sdkVersion)
                .setBodyParameter("ApkNo", appVersion)
                .setBodyParameter("Pwd", encodedPassword)
                .setBodyParameter("GameID", gameId)
                .setBodyParameter("timecall", String.valueOf(timeCall))
                .setBodyParameter("Email", email)
                .setBodyParameter("sign", sign)
                .setBodyParameter("PhoneID", encodedPhoneId)
                .setBodyParameter("PhoneModel", encodedDeviceModel)
                .setBodyParameter("OsVersion", osVersion)
                .setBodyParameter("Platform", "1")
                .setBodyParameter("AppsflyerId", appsFlyerId)
                .setBodyParameter("AppsflyerMediaSource", media_source)
                .setBodyParameter("AppsflyerCampaign", campaign)
                .asString()
                .setCallback((e, s) -> handleLoginResponse(loginType, e, s));
    }

    /**
     * Replaces the dialog field each time, so dismissDialog only dismisses the most recently shown
     * dialog.
     */
    public final void showAlertDialog(String title, String message) {
        dialog = new FeedbackDialog(this, title, message);
        dialog.callback = this; // 设置 DialogCallback
        dialog.show();
    }

    /**
     * Parses {"auth", "desc"}. Any auth other than 1 is a failure whose desc is a message string.
     * On success desc is an object holding the account fields. Every failure path re-enables the
     * buttons and shows a dialog.
     */
    private void handleLoginResponse(int loginType, Exception e, String s) {

        try {
            if (e != null) {
                // Rethrowing sends network errors into the shared catch blocks below, where they
                // are sorted by type.
                throw e; // 連線錯誤交給下方的錯誤處理
            }
            JSONObject jobjloginResult = new JSONObject(s);
            // auth arrives as a string. A non-numeric value throws NumberFormatException, which
            // falls into the generic "平台登入錯誤" branch.
            int iAuth = Integer.valueOf(jobjloginResult.getString("auth"));
            if (iAuth != 1) {
                enableButtons();
                SharedPreferences prefs = getSharedPreferences("Preference", Context.MODE_PRIVATE);
                // Clearing SDK_LOGIN stops onResume from retrying the failed login automatically.
                prefs.edit().putBoolean("SDK_LOGIN", false).apply();

                String desc = jobjloginResult.getString("desc");

                Intent desc_intent = new Intent();
                desc_intent.putExtra("desc", desc);
                desc_intent.setAction("com.dordetorSDK.SDK_LOGIN_ERROR");//设定intent过滤器
                // The error broadcast carries only desc. Unlike the success broadcasts, it has no
                // package restriction.
                sendBroadcast(desc_intent);

                showAlertDialog("平台登入", desc);

                return;
            }
            JSONObject data = jobjloginResult.getJSONObject("desc");

            final SharedPreferences prefs = getSharedPreferences("Preference", Context.MODE_PRIVATE);
            // LoginType is written before any field is read, so a later JSONException still leaves
            // the new type stored.
            prefs.edit().putInt("LoginType", loginType).apply();  // 记住登入平台

            // SocialLoginStatus is a JSON object encoded as a string, so it is parsed a second
            // time. Its key "4" matches the Facebook login type.
            JSONObject socialLoginStatus = new JSONObject(data.getString("SocialLoginStatus"));
            String sso_facebook = socialLoginStatus.getString("4"); ///Facebook的status

            // 若Facebook綁定解除，原有裝置重登帳號即翻轉SDK_LOGIN為False
            if (sso_facebook.equals("0") && prefs.getString("PartnerName", "").equals("FaceBook") && loginType == 3) {
                prefs.edit().putBoolean("SDK_LOGIN", false).apply();
            }

            HashMap<String, Object> eventValue = new HashMap<>();

            HashMap<String, Object> eventValue_total = new HashMap<>();
            // One per-method AppsFlyer event is logged. Type 6 counts as login_playnow, and
            // login_total is logged for every successful login.
            if (loginType == 4) { ////FB 登入
                eventValue.put("login_facebook", "login_facebook");
                AppsFlyerLib.getInstance().logEvent(this, "login_facebook", eventValue);
            } else if (loginType == 0 || loginType == 3 || loginType == 6) {
                eventValue.put("login_playnow", "login_playnow");
                AppsFlyerLib.getInstance().logEvent(this, "login_playnow", eventValue);
            } else if (loginType == 7) {
                eventValue.put("login_mobile", "login_mobile");
                AppsFlyerLib.getInstance().logEvent(this, "login_mobile", eventValue);
            }
            eventValue_total.put("login_total", "login_total");
            AppsFlyerLib.getInstance().logEvent(this, "login_total", eventValue_total);

            AppsFlyerLib.getInstance().setCustomerUserId(data.getString("Uid"));//使用uid同步至appsflyer

            // With Guid "12345", games NAC, NAD, LAD and NAN store "12345" and all other games
            // store "G.12345".
            if (gameId.equals("NAC") || gameId.equals("NAD") || gameId.equals("LAD") || gameId.equals("NAN")) {
                guid = data.getString("Guid");//這幾款遊戲的Guid不加 G. 前綴
            } else {
                guid = "G." + data.getString("Guid");
            }
            //Facebook帳號
            if (loginType == 4) {
                // Each field gets its own edit and apply. apply updates the in-memory preferences
                // immediately, so later reads in this method already see these values.
                prefs.edit().putString("Guid", guid).apply();
                prefs.edit().putString("Uid", data.getString("Uid")).apply();
                prefs.edit().putString("AccID", data.getString("AccID")).apply();

                prefs.edit().putString("SGAccID", data.getString("SGAccID")).apply();
                prefs.edit().putString("RecoveryID", data.getString("RecoveryID")).apply();
                prefs.edit().putString("Token", data.getString("Token")).apply();
                prefs.edit().putString("ProjectID", data.getString("ProjectID")).apply();

                prefs.edit().putString("CreateDate", data.getString("CreateDate")).apply();
                prefs.edit().putString("LastLogin", data.getString("LastLogin")).apply();
                prefs.edit().putString("AccWSGFlag", data.getString("AccWSGFlag")).apply();


                prefs.edit().putBoolean("SDK_LOGIN", true).apply();
                prefs.edit().putInt("LoginType", loginType).apply();

            }

            if (loginType == 0 || loginType == 3 || loginType == 6) {
                prefs.edit().putString("Uid_0", data.getString("Uid")).apply();
                prefs.edit().putString("Guid_0", guid).apply();
                prefs.edit().putString("AccID_0", data.getString("AccID")).apply();
                prefs.edit().putString("SGAccID_0", data.getString("SGAccID")).apply();
                prefs.edit().putString("RecoveryID_0", data.getString("RecoveryID")).apply();
                prefs.edit().putString("Token_0", data.getString("Token")).apply();
                prefs.edit().putString("ProjectID_0", data.getString("ProjectID")).apply();

                prefs.edit().putString("CreateDate_0", data.getString("CreateDate")).apply();
                prefs.edit().putString("LastLogin_0", data.getString("LastLogin")).apply();
                // AccWSGFlag is unsuffixed in every branch, so it always reflects the most recent
                // login of any type.
                prefs.edit().putString("AccWSGFlag", data.getString("AccWSGFlag")).apply();
            }

            if (loginType == 7) {
                prefs.edit().putString("Uid_7", data.getString("Uid")).apply();
                prefs.edit().putString("Guid_7", guid).apply();
                prefs.edit().putString("AccID_7", data.getString("AccID")).apply();
                prefs.edit().putString("SGAccID_7", data.getString("SGAccID")).apply();
                prefs.edit().putString("RecoveryID_7", data.getString("RecoveryID")).apply();
                prefs.edit().putString("Token_7", data.getString("Token")).apply();
                prefs.edit().putString("ProjectID_7", data.getString("ProjectID")).apply();

                prefs.edit().putString("CreateDate_7", data.getString("CreateDate")).apply();
                prefs.edit().putString("LastLogin_7", data.getString("LastLogin")).apply();
                prefs.edit().putString("AccWSGFlag", data.getString("AccWSGFlag")).apply();
            }///////

            // Firebase gets the same Uid as AppsFlyer. Type 6 is reported with the InstantLogin
            // method, and an unlisted type logs LOGIN with no method.
            analytics.setUserId(data.getString("Uid"));
            Bundle bundle = new Bundle();
            if (loginType == 7) {
                bundle.putString(FirebaseAnalytics.Param.METHOD, "PhoneLogin");
            } else if (loginType == 0 || loginType == 3 || loginType == 6) {
                bundle.putString(FirebaseAnalytics.Param.METHOD, "InstantLogin");
            } else if (loginType == 4) {
                bundle.putString(FirebaseAnalytics.Param.METHOD, "Facebook");
            }
            analytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);

            // optString returns "" for a missing key, so a missing PartnerName is stored as "0".
            // The Float_ keys below use getString, so a missing one throws JSONException after
            // earlier fields are already saved.
            if ("".equals(data.optString("PartnerName"))) {
                prefs.edit().putString("PartnerName", "0").apply();
            } else {
                prefs.edit().putString("PartnerName", data.getString("PartnerName")).apply();
            }
            prefs.edit().putString("Float_Acc", data.getString("Float_Acc")).apply();
            prefs.edit().putString("Float_Order", data.getString("Float_Order")).apply();
            prefs.edit().putString("Float_Service", data.getString("Float_Service")).apply();
            prefs.edit().putString("Float_Fans", data.getString("Float_Fans")).apply();
            prefs.edit().putString("Float_News", data.getString("Float_News")).apply();
            prefs.edit().putString("Float_Award", data.getString("Float_Award")).apply();
            if ("".equals(data.optString("Float_Award_Hami"))) {
                prefs.edit().putString("Float_Award_Hami", "0").apply();
            } else {
                prefs.edit().putString("Float_Award_Hami", data.getString("Float_Award_Hami")).apply();
            }
            // Setting SDK_LOGIN true is what lets onResume repeat this login the next time the
            // activity resumes.
            prefs.edit().putBoolean("SDK_LOGIN", true).apply();
            prefs.edit().putInt("LoginType", loginType).apply();
            ////////////////////////// intent--------------------------
            if (loginType == 0) {
                Intent instant = new Intent();
                instant.putExtra("Uid", data.getString("Uid")); ////
                instant.putExtra("RecoveryID", data.getString("RecoveryID"));
                instant.putExtra("Guid", guid);
                instant.putExtra("Token", data.getString("Token"));

                instant.setClass(this, InstantLogin.class);
                this.startActivity(instant);
            } else if (loginType == 4) {
                if (firstRunFB) {
                    Intent instant = new Intent();
                    instant.putExtra("Uid", data.getString("Uid"));
                    instant.putExtra("RecoveryID", data.getString("RecoveryID"));
                    instant.putExtra("Guid", guid);
                    instant.putExtra("Token", data.getString("Token"));

                    instant.setClass(this, InstantLogin.class);
                    this.startActivity(instant);
                } else {
                    Intent desc_intent = new Intent(); //创建Intent对象
                    desc_intent.putExtra("Guid", guid);
                    desc_intent.putExtra("Token", data.getString("Token"));
                    desc_intent.setAction("com.dordetorSDK.SDK_LOGIN_SUCCESS");//设定intent过滤器
                    desc_intent.setPackage(getPackageName());
                    sendBroadcast(desc_intent);
                }
            } else if (loginType == 3 || loginType == 6 || loginType == 7) {
                Intent desc_intent = new Intent(); //创建Intent对象
                desc_intent.putExtra("Guid", guid); ////
                desc_intent.putExtra("Token", data.getString("Token"));
                desc_intent.setAction("com.dordetorSDK.SDK_LOGIN_SUCCESS");//设定intent过滤器
                desc_intent.setPackage(getPackageName());
                sendBroadcast(desc_intent);
            } else {
                return;
            }
            // Finishing only after routing means InstantLogin or the broadcast receivers take over
            // from this screen.
            this.finish(); //登入成功後結束
        } catch (JSONException err) {
            showAlertDialog("平台登入", "資料庫讀取資料錯誤");

            enableButtons();
        } catch (final Exception err) {
            enableButtons();
            if (err instanceof TimeoutException) {

                showAlertDialog("平台登入", "連線逾時，請確認您的網路狀態再重新嘗試");
            } else if (err instanceof ConnectException) {
                showAlertDialog("平台登入", "連線失敗，請確認您的網路狀態再重新嘗試");
            } else {
                showAlertDialog("平台登入", "平台登入錯誤");
            }

            return;
        }
    }

    ////////////login function/////////////
    //sdk登入
    private void onSdkLoginClick(View view) {///SDK登入

        // With no stored Uid_0, a new account is requested with type 0 and an empty account.
        // Otherwise the stored AccID_0 and Token_0 re-log the account as type 3.
        if (prefs.getString("Uid_0", "").isEmpty()) {
            this.loginWithServer("", 0, "", "");
        } else {
            this.loginWithServer(prefs.getString("AccID_0", ""), 3, prefs.getString("Token_0", ""), "");
        }

        // Buttons are disabled once the request is queued. handleLoginResponse re-enables them on
        // any failure.
        disableButtons();
    }

    ////手機登入
    private void onPhoneLoginClick(View view) {//跳到手機登入

        // Hands the game id to PhoneLogin and finishes this screen, so the phone flow continues
        // there.
        Intent intent = new Intent();
        intent.putExtra("GameID", gameId);
        intent.setClass(this, PhoneLogin.class);
        this.startActivity(intent);
        finish();//手機登入
    }

    ////帳密登入
    private void onRecoverClick(View view) {//找回帳號
        // Swaps the content view in place. The original login buttons are no longer on screen, but
        // their field references are kept.
        this.showAccountLoginPage();//顯示帳密登入頁面
    }

    ////帳密登入
    private void onAccountLoginClick(View view) {//找回帳號登入
        // The password must be 6 to 16 characters inclusive, and the account text is not checked.
        // This path does not disable any buttons.
        if (this.passwordInput.getText().length() >= 6 && this.passwordInput.getText().length() <= 16) {
            this.loginWithServer(accountInput.getText().toString(), 6, passwordInput.getText().toString(), "");//找回帳號登入
        } else {
            Toast.makeText(sdk_login.this, "請確認密碼長度正確", Toast.LENGTH_LONG).show();
        }
    }

    //同意條款
    private void onAgreeCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The confirm button is enabled exactly while the checkbox is ticked.
        confirmButton.setEnabled(agreeCheckBox.isChecked());//如果agree打勾

    }

    //同意確認
    private void onAgreeConfirmClick(View v) {
        if (agreeCheckBox.isChecked()) {
            // Storing firstRun as false before restarting with the same intent makes onCreate show
            // the login layout instead of the terms page.
            prefs.edit().putBoolean("firstRun", false).apply();
            this.finish();
            this.startActivity(this.getIntent());
        } else {
            Toast.makeText(sdk_login.this, "請同意以上條款後進行登入", Toast.LENGTH_SHORT).show();
        }

    }

    /////////////////////////////////////
    public final String capitalize(String s) {
        // null or "" gives "". A string that already starts uppercase is returned unchanged, and
        // "pixel" becomes "Pixel".
        if (s != null && s.length() != 0) {
            char first = s.charAt(0);
            if (Character.isUpperCase(first)) {
                return s;
            } else {
                return Character.toUpperCase(first) + s.substring(1);
            }
        } else {
            return "";
        }
    }

    @Override
    public void dismissDialog() {
        // Assumes showAlertDialog has already created dialog, since only a shown dialog calls this
        // back.
        dialog.dismiss();
    }

    public final void loginWithFacebook() {

        // A fresh CallbackManager is created on every attempt, and onActivityResult forwards the
        // Facebook login result to it.
        callbackManager = CallbackManager.Factory.create();


        final LoginManager manager = LoginManager.getInstance();
        SharedPreferences prefs = getSharedPreferences("Preference", Context.MODE_PRIVATE);
        // Cleared before the Facebook screen opens, so onResume running on return does not start
        // another automatic login while this one is pending.
        prefs.edit().putBoolean("SDK_LOGIN", false).apply();

        //FB 帳號綁定---------
        manager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() { //註冊一個FB callback
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Asks the Graph API for id, name and email. optString leaves email empty when the
                // user has not granted it.
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        (object, response) -> {
                            //Callback Listener
                            if (response.getError() == null) {
                                String email = object.optString("email");
                                String fb_id = object.optString("id");
                                SharedPreferences sharedPreferences = getSharedPreferences("Preference", MODE_PRIVATE);
                                sharedPreferences.edit().putString("FBID", fb_id).apply();
                                sharedPreferences.edit().putString("FBEmail", email).apply();
                                // The Facebook id is sent as the account with type 4, and the
                                // email goes in the Email field.
                                loginWithServer(fb_id, 4, "", email);            //要打server 進行 FB 帳號登入
                            } else {
                                enableButtons();
                                showAlertDialog("Facebook登入", "錯誤:無法取得Facebook帳號資料");
                            }

                        });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name,email");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onError(FacebookException error) {
                enableButtons();
                // Drops any cached Facebook token so the next attempt starts a fresh login.
                if (AccessToken.getCurrentAccessToken() != null) {
                    LoginManager.getInstance().logOut();
                }
                String errMsg = "錯誤:" + error.getMessage();

                // A message containing "Invalid key hash" gets a shorter fixed text. Every other
                // error shows its raw message.
                if (error.getMessage().contains("Invalid key hash")) {
                    showAlertDialog("Facebook登入", "錯誤: key hash 錯誤");
                } else {
                    showAlertDialog("Facebook登入", errMsg);
                }
            }

            @Override
            public void onCancel() {
                enableButtons();

                LoginManager.getInstance().logOut();
            }
        });
        // Opens the Facebook login activity. The outcome returns through onActivityResult to the
        // callback registered above.
        manager.logInWithReadPermissions(this, Arrays.asList("public_profile", "email")); //請求 FB 權限

    }

    /**
     * Starts Facebook login and disables the buttons. The Facebook callbacks re-enable them on
     * error, cancel or a failed profile request.
     */
    public class FacebookLoginClickListener implements View.OnClickListener {


        @Override
        public void onClick(View view) {
            loginWithFacebook();

            disableButtons();

        }
    }

    /**
     * Covers only the four login-screen buttons. confirmButton is managed by the terms checkbox
     * instead.
     */
    public final void enableButtons() {
        fbLoginButton.setEnabled(true);
        sdkLoginButton.setEnabled(true);
        recoverButton.setEnabled(true);
        phoneLoginButton.setEnabled(true);

    }

    public final void disableButtons() {
        fbLoginButton.setEnabled(false);
        sdkLoginButton.setEnabled(false);
        recoverButton.setEnabled(false);
        phoneLoginButton.setEnabled(false);

    }

    //帳密登入頁面
    public final void showAccountLoginPage() {
        ////連結layout
        int btnResId = getResources().getIdentifier("accountlogin", "layout", getPackageName());

        int typeAccountId = getResources().getIdentifier("typeAccount", "id", getPackageName());
        int typePwdId = getResources().getIdentifier("typePwd", "id", getPackageName());
        int btnId = getResources().getIdentifier("findaccountlogin", "id", getPackageName());

        sdk_login.this.setContentView(btnResId);

        getWindow().setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
        );

        // Keeps the window full-size with a transparent background and ignores outside touches,
        // matching the other layouts.
        setFinishOnTouchOutside(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // 获取 EditText 控件
        accountInput = findViewById(typeAccountId);
        passwordInput = findViewById(typePwdId);
        // 设置按钮点击事件
        Button loginButton = findViewById(btnId);
        // Each tap sends a type 6 request with whatever account and password are currently typed.
        loginButton.setOnClickListener(v -> onAccountLoginClick(v));
    }

    public final void showPolicyPage() {
        // 设置字体大小
        Configuration config = getResources().getConfiguration();
        // Fixes fontScale at 1.0 and sets scaledDensity equal to density, so sp units render like
        // dp. With density 2.75, scaledDensity also becomes 2.75 whatever the system font size.
        config.fontScale = 1.0f;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        metrics.scaledDensity = config.fontScale * metrics.density;
        getBaseContext().getResources().updateConfiguration(config, metrics);

        // 获取同意书播放画面
        int rsid = getResources().getIdentifier("policies", "layout", getPackageName());// 连结同意书
        // 设置布局文件
        sdk_login.this.setContentView(rsid);
        getWindow().setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
        );

        setFinishOnTouchOutside(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));// 背景透明

        // 获取资源 id
        int checkboxResId = getResources().getIdentifier("agree", "id", getPackageName());
        int btnResId = getResources().getIdentifier("memberrule", "id", getPackageName());
        int loginResId = getResources().getIdentifier("login", "id", getPackageName());

        int leftScrollResId = getResources().getIdentifier("scrollViewLeft", "id", getPackageName());
        int rightScrollResId = getResources().getIdentifier("scrollViewRight", "id", getPackageName());

        int contractResId = getResources().getIdentifier("showcontract", "id", getPackageName());
        int privacyResId = getResources().getIdentifier("showprivacy", "id", getPackageName());



        // 获取组件
        agreeCheckBox = findViewById(checkboxResId);
        confirmButton = findViewById(loginResId);
        // Stores string resource ids in the fields. The local contractResId and privacyResId
        // shadow them and hold view ids.
        this.contractResId = getResources().getIdentifier("contract", "string", getPackageName());
        this.privacyResId = getResources().getIdentifier("privacy", "string", getPackageName());


        this.contractView = findViewById(contractResId);
        this.privacyView = findViewById(privacyResId);
        this.leftScrollView = findViewById(leftScrollResId);
        this.rightScrollView = findViewById(rightScrollResId);

        // 设置款契和隐私权政策文本
        this.contractView.setText(this.contractResId);
        this.privacyView.setText(this.privacyResId);

        // 处理 ScrollView 到顶部
        this.leftScrollView.scrollTo(0, 0);
        this.rightScrollView.scrollTo(0, 0);

        // 设置复选框监听器
        agreeCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onAgreeCheckedChanged(buttonView, isChecked);
        });

        // 处理确认登入按钮点击事件
        this.confirmButton.setOnClickListener(v -> onAgreeConfirmClick(v));
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards to Facebook's CallbackManager only after Facebook login has created one.
        super.onActivityResult(requestCode, resultCode, data);
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        // A RESULT_OK for request code 1 relaunches the original intent of this screen.
        if (resultCode == RESULT_OK && requestCode == 1)
        {
            startActivity(launchIntent);
        }
    }

    @Override
    public void onBackPressed() {
        // Back never leaves the login flow. It finishes and relaunches the same intent, which
        // recreates the screen.
        finish();
        startActivity(launchIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved before anything else so onBackPressed and onActivityResult can always relaunch
        // with the original extras.
        launchIntent = getIntent();
        // requestWindowFeature must run before any setContentView in this method, otherwise
        // Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//不要有title and status bar

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);//不要有title and status bar

        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                        View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        AppEventsLogger.newLogger(this);

        prefs = getSharedPreferences("Preference", Context.MODE_PRIVATE);
        firstRun = prefs.getBoolean("firstRun", true);
        firstRunFB = prefs.getBoolean("firstRunFB", true);
        analytics = FirebaseAnalytics.getInstance(this);


        // 判断是否为第一次执行游戏
        if (firstRun) {
            prefs.edit().putBoolean("SDK_LOGIN", false).apply();
            showPolicyPage();

        } else {

            //////////////進入登入頁面---------------------------------------
            // 获取登入布局ID
            int loginResId = getResources().getIdentifier("login", "layout", getPackageName());
            // 设置登入布局页面
            sdk_login.this.setContentView(loginResId);

            getWindow().setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT, // 宽度
                    WindowManager.LayoutParams.MATCH_PARENT // 高度
            );

            setFinishOnTouchOutside(false);  // 点击外部不 dismiss
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));// 背景透明
            ////////////////////////

            // 获取布局和按钮资源 ID
            int fbButtonResId = getResources().getIdentifier("btnFBLogin", "id", getPackageName());
            int sdkButtonResId = getResources().getIdentifier("btnSDKLogin", "id", getPackageName());
            int phoneButtonResId = getResources().getIdentifier("btnPhoneLogin", "id", getPackageName());
            int versionResId = getResources().getIdentifier("version", "id", getPackageName());
            int recoverButtonResId = getResources().getIdentifier("btnRecover", "id", getPackageName());

            ////////////////////////////////////
            fbLoginButton = findViewById(fbButtonResId);
            sdkLoginButton = findViewById(sdkButtonResId);
            phoneLoginButton = findViewById(phoneButtonResId);
            recoverButton = findViewById(recoverButtonResId);

            ///////
            Bundle extras = getIntent().getExtras();
            // The GAME_ID extra takes precedence over the stored GameID, which is used only when
            // the intent has no extras.
            if (extras != null) {
                gameId = extras.getString("GAME_ID");
            } else {
                gameId = prefs.getString("GameID", "");
            }

            /////////////////////////////
            // NAC 不顯示手機登入按鈕，NBD 隱藏三個登入按鈕
            if (gameId.equals("NAC")) {
                phoneLoginButton.setVisibility(View.GONE);
            } else {
                phoneLoginButton.setVisibility(View.VISIBLE);
            }
            if (gameId.equals("NBD")) {
                fbLoginButton.setVisibility(View.GONE);
                sdkLoginButton.setVisibility(View.GONE);
                phoneLoginButton.setVisibility(View.GONE);
            }
            ////////////////////////////

            fbLoginButton.setOnClickListener(new FacebookLoginClickListener());//使用FaceBook帳號登入

            sdkLoginButton.setOnClickListener(v -> onSdkLoginClick(v));
            recoverButton.setOnClickListener(v -> onRecoverClick(v));
            phoneLoginButton.setOnClickListener(v -> onPhoneLoginClick(v));

            sdkVersion = prefs.getString("Version", "");
            // Takes the text between the first ':' and the first '_'. "x:1.2.3_y" becomes "1.2.3"
            // and then "G_1.2.3", so the stored Version must contain a ':' before its first '_'.
            sdkVersion = sdkVersion.split("_")[0];
            sdkVersion = sdkVersion.split(":")[1];
            sdkVersion = "G_" + sdkVersion;

            PackageManager pm = this.getPackageManager();
            int versionCode = 0;
            try {
                // If the package lookup fails, versionCode stays 0 and appVersion becomes "G_0".
                versionCode = pm.getPackageInfo(getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            appVersion = "G_" + versionCode;
        }

    }


    //////////////////////
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {//從其他activity 回來
        super.onResume();
        SharedPreferences prefs = getSharedPreferences("Preference", Context.MODE_PRIVATE);

        // Requires all four buttons to be enabled, which means no request is in flight. This keeps
        // repeated resumes from sending duplicate logins.
        if (prefs.getBoolean("SDK_LOGIN", false) && fbLoginButton.isEnabled() && sdkLoginButton.isEnabled() && recoverButton.isEnabled() && phoneLoginButton.isEnabled()) {
            disableButtons();
            // Quick-login types replay as in onSdkLoginClick, Facebook replays the whole Facebook
            // flow, and phone re-logs with AccID_7 and Token_7. Any other type just re-enables the
            // buttons.
            if (prefs.getInt("LoginType", 0) == 0 || prefs.getInt("LoginType", 0) == 3 || prefs.getInt("LoginType", 0) == 6) {

                if (prefs.getString("Uid_0", "").isEmpty()) {
                    loginWithServer("", 0, "", "");
                } else {
                    loginWithServer(prefs.getString("AccID_0", ""), 3, prefs.getString("Token_0", ""), "");
                }
            } else if (prefs.getInt("LoginType", 0) == 4) {//Facebook loadAccount
                loginWithFacebook();

            } else if (prefs.getInt("LoginType", 0) == 7) {//PHone loadaccount
                loginWithServer(prefs.getString("AccID_7", ""), 7, prefs.getString("Token_7", ""), "");
            } else {
                enableButtons();
            }

        }
    }
}
