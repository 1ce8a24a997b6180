/*
 * Connects a host Activity to a game SDK. The constructor splits the game ID, saves it to the
 * "Preference" shared preferences, and registers one broadcast receiver for all SDK result
 * actions. The sdk_* methods start SDK screens or a service, passing the game, server and
 * character values as extras. Those screens report back through broadcasts, which resultReceiver
 * routes by action to static listeners set by the setOn* methods. HTTP requests go through Ion to
 * a test or live host chosen by useTestServer. Call setServerID and setChaname before the
 * launchers, because each Intent copies serverId and chaName when it is built.
 */
package com.dordetor.softstarsdk;

import app.lornerex.LorneRexView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.security.MessageDigest;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Implements LorneRexView.CloseListener so that createLorneRexView can pass this instance to the
 * view; the callback itself does nothing.
 */
public class dordetorCoreKit implements LorneRexView.CloseListener {
    /**
     * The listeners are static, so the last instance to set one replaces it for every instance.
     * resultReceiver calls them directly, so each listener must be set before its action is
     * broadcast.
     */
    public static OnLoginEvent loginListener;
    public static OnBuyEvent buyListener;
    public static OnCheckPurchaseEvent checkPurchaseListener;
    public static OnVersionEvent versionListener;
    public static OnLogoutEvent logoutListener;
    public static OnGetServerListEvent serverListListener;

    public Activity activity;
    public SharedPreferences prefs;
    /**
     * Filled from the installed package by sdk_versioncheck just before the request is sent, so it
     * is ready when handleVersionResponse compares against it.
     */
    public int versionCode;
    /**
     * Every HTTP method overwrites requestUrl. latestVersion stays null until a successful version
     * reply, and openPlayStore uses it to choose between opening the store and just finishing.
     * serverId and chaName are copied into later Intents.
     */
    public String requestUrl, linkUrl, latestVersion, serverId, chaName;
    public LorneRexView lorneRex;

    /**
     * Static and set by the constructor. payTag changes only when the constructor input contains
     * an underscore; otherwise it keeps its previous value.
     */
    public static String gameId, payTag;
    public static boolean useTestServer = AnalyticsApplication.isDebug();

    /**
     * Handles the fan-page reply. The JSON "auth" field is parsed as an integer string. When it is
     * 1, "desc" holds the page URL; otherwise "desc" is shown as a toast. A network failure,
     * malformed JSON or a non-numeric auth all end in the catch block and show an "Error:" toast.
     */
    private void handleFanpageResponse(Exception e, String result) {
        try {
            if (e != null) {
                throw e; // 連線錯誤交給下方的錯誤處理
            }
            JSONObject json = new JSONObject(result);
            if (Integer.valueOf(json.getString("auth"))==1) {
                linkUrl = json.getString("desc");
                Uri uri;
                PackageManager packageManager = activity.getPackageManager();
                try {
                    // getPackageInfo throws NameNotFoundException when the Facebook app is not
                    // installed, and that exception selects the plain URL fallback.
                    packageManager.getPackageInfo("com.facebook.katana", 0);
                    uri = Uri.parse("fb://facewebmodal/f?href=" + linkUrl);
                } catch (PackageManager.NameNotFoundException e1) {
                    uri = Uri.parse(linkUrl);
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            }
            else {
                Toast.makeText(activity, json.getString("desc"), Toast.LENGTH_LONG).show();
            }
        } catch (Exception er) {
            String error = "Error:" + er.getLocalizedMessage();
            Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles the version reply. With auth 1, "desc" is the latest version code as an integer
     * string. For example, with versionCode 12: a reply of "12" broadcasts "Version Check OK",
     * while "13" shows the update dialog. Failures are broadcast as "Error:..." on the same
     * action, so versionListener hears about them instead of a dialog appearing.
     */
    private void handleVersionResponse(Exception e, String result) {
        String msg;
        try {
            if (e != null) {
                throw e; // 連線錯誤交給下方的錯誤處理
            }
            JSONObject json = new JSONObject(result);
            // A non-numeric auth throws NumberFormatException, which the catch block turns into an
            // error broadcast.
            if (Integer.valueOf(json.getString("auth"))==1) {
                latestVersion = json.getString("desc");
                if (latestVersion == null) {
                    msg = "版本檢查失敗";
                } else {
                    if(Integer.valueOf(latestVersion) <= versionCode) {
                        Intent intent = new Intent();
                        intent.putExtra("RESULT", "Version Check OK");
                        intent.setAction("com.dordetorSDK.SDK_VERSION_CHECK");
                        activity.sendBroadcast(intent);
                        return;
                    }
                    msg = "目前版本需要更新，將至Google Play下載更新版";
                }
            }
            else {
                // The server refused the check. latestVersion keeps its earlier value, which is
                // null on a first check, so OK in the dialog then only finishes the activity.
                msg = json.getString("desc") + "，還請至粉絲團私訊中心進行諮詢，謝謝。";
            }
            // Shared by the outdated and refused cases; the dialog cannot be dismissed except
            // through OK.
            showVersionDialog(msg);
        } catch (Exception er) {
            String error = "Error:" + er.getLocalizedMessage();
            Intent intent = new Intent();
            intent.putExtra("RESULT", error);
            intent.setAction("com.dordetorSDK.SDK_VERSION_CHECK");
            activity.sendBroadcast(intent);
        }
    }

    /**
     * Splits the ID on underscores and uses only the first two parts. For example, "123_abc" gives
     * gameId "123" and payTag "abc", and "1_2_3" gives payTag "2". Resets hasMessage to false,
     * stores the version string, registers the receivers, then starts AppsFlyer with IMEI and
     * Android ID collection turned off.
     */
    public dordetorCoreKit(Activity context, String getgameID) {
        activity = context;
        String[] parts = getgameID.split("_");
        gameId = parts[0];
        prefs = activity.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        prefs.edit().putString("GameID", gameId).apply();
        prefs.edit().putBoolean("hasMessage", false).apply();
        if(parts.length > 1) {
            payTag = parts[1];
            prefs.edit().putString("PayTag", payTag).apply();
        }
        this.sdk_version();
        this.registerReceivers();
        //AppsFlyer
        AppsFlyerLib.getInstance().start(this.activity.getApplication());
        AppsFlyerLib.getInstance().setCollectIMEI(false);
        AppsFlyerLib.getInstance().setCollectAndroidID(false);
    }

    /**
     * Not cancelable, so the only way out is the OK button, and openPlayStore always finishes the
     * activity afterwards.
     */
    public final void showVersionDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("版本檢查");
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setNeutralButton("OK", (dialog, i) ->openPlayStore(dialog, i));
        builder.show();
    }

    /**
     * If a latest version is known, tries the market: scheme first and falls back to the web store
     * page when no app handles it. It then removes the task on API 21 and above, where
     * finishAndRemoveTask exists, or finishes the activity on older versions.
     */
    private void openPlayStore(DialogInterface dialogInterface, int i) {
        if (latestVersion != null) {
            final String appPackageName = activity.getPackageName();
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                activity.finishAndRemoveTask();
            else
                activity.finish();
        }
        else {
            activity.finish();
        }
    }

    /**
     * Picks the stored GUID key by login type: 4 gives "Guid", 7 gives "Guid_7", and any other
     * type, including a missing one, gives "Guid_0". Returns "" when the key is absent.
     */
    public final String getGuid() {
        SharedPreferences preferences = activity.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        int loginType = preferences.getInt("LoginType", 0);
        return preferences.getString(loginType == 4 ? "Guid" : loginType == 7 ? "Guid_7" : "Guid_0" , "");
    }

    /**
     * Every filter is registered on the same resultReceiver, so the single unregisterReceiver call
     * removes all of them. Actions that have no branch in onReceive, such as GET_FBAPP_ID, arrive
     * and are ignored.
     */
    public final void registerReceivers() {
        registerResultReceiver(new IntentFilter("com.dordetorSDK.FB_LOGIN_SUCCESS"));
        registerResultReceiver(new IntentFilter("com.dordetorSDK.FB_LOGIN_CANCELED"));
        registerResultReceiver(new IntentFilter("com.dordetorSDK.FB_LOGIN_ERROR"));
        registerResultReceiver(new IntentFilter("com.dordetorSDK.FB_LOGIN_SUCCESS"));
        registerResultReceiver(new IntentFilter("com.dordetorSDK.SDK_LOGIN_SUCCESS"));
        registerResultReceiver(new IntentFilter("com.dordetorSDK.SDK_LOGIN_ERROR"));
        registerResultReceiver(new IntentFilter("com.dordetorSDK.GET_FBAPP_ID"));
        registerResultReceiver(new IntentFilter("com.dordetorSDK.SDK_PAYMENT_RESULT"));
        registerResultReceiver(new IntentFilter("com.dordetorSDK.SDK_VERSION_CHECK"));
        registerResultReceiver(new IntentFilter("com.dordetorSDK.SDK_LOOUT"));
        registerResultReceiver(new IntentFilter("com.dordetorSDK.SDK_CHECKPURCHASED"));
    }

    private void registerResultReceiver(IntentFilter filter) {
        // On API 33 and above, RECEIVER_NOT_EXPORTED stops other apps from delivering these
        // actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // only senders that hold this app's own signature permission, i.e. the app itself
            activity.registerReceiver(resultReceiver, filter, activity.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * Android throws IllegalArgumentException for a receiver that is not registered; swallowing it
     * lets this be called more than once without effect.
     */
    public void unregisterReceiver() {
        try {
            if (activity != null) {
                activity.unregisterReceiver(resultReceiver);
            }
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Each action is checked independently. A missing extras bundle becomes null arguments to the
     * listener rather than a skipped callback. Login success forwards "Guid" and "Token", login
     * error forwards "desc", and logout reads the "LogOut" key.
     */
    public BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result;
            Bundle bundle = intent.getExtras();

            if ("com.dordetorSDK.SDK_PAYMENT_RESULT".equals(intent.getAction())) {
                result = (bundle != null) ? bundle.getString("RESULT") : null;
                buyListener.onCompleted(result);
            }

            if ("com.dordetorSDK.SDK_CHECKPURCHASED".equals(intent.getAction())) {
                result = (bundle != null) ? bundle.getString("RESULT") : null;
                checkPurchaseListener.onCompleted(result);
            }

            if ("com.dordetorSDK.SDK_LOGIN_SUCCESS".equals(intent.getAction())) {
                String guid = null;
                String token = null;
                if (bundle != null) {
                    guid = bundle.getString("Guid");
                    token = bundle.getString("Token");
                }
                loginListener.onSuccess(guid, token);
            }

            if ("com.dordetorSDK.SDK_LOGIN_ERROR".equals(intent.getAction())) {
                String desc = null;
                if (bundle != null) {
                    desc = bundle.getString("desc");
                }
                loginListener.onError(desc);
            }

            if ("com.dordetorSDK.SDK_LOOUT".equals(intent.getAction())) {
                result = (bundle != null) ? bundle.getString("LogOut") : null;
                logoutListener.onCompleted(result);
            }

            if ("com.dordetorSDK.SDK_VERSION_CHECK".equals(intent.getAction())) {
                result = (bundle != null) ? bundle.getString("RESULT") : null;
                versionListener.onCompleted(result);
            }
        }
    };

    /**
     * Callbacks for login. onSuccess receives the GUID and token from the SDK_LOGIN_SUCCESS
     * extras, and onError receives the "desc" extra.
     */
    public interface OnLoginEvent {
        void onSuccess(String guid, String token);
        void onError(String errorInfo);
    }

    public interface OnBuyEvent {
        void onCompleted(String result);
    }

    public interface OnCheckPurchaseEvent {
        void onCompleted(String result);
    }

    public interface OnVersionEvent {
        void onCompleted(String result);
    }

    public interface OnLogoutEvent {
        void onCompleted(String result);
    }

    public interface OnGetServerListEvent {
        void onCompleted(String result);
    }

    /**
     * Writes the static field, so the listener applies to all instances.
     */
    public void setOnLoginEvent(OnLoginEvent listener) {
        loginListener = listener;
    }

    public void setOnBuyEvent(OnBuyEvent listener) {
        buyListener = listener;
    }

    public void setOnCheckPurchaseEvent(OnCheckPurchaseEvent listener) {
        checkPurchaseListener = listener;
    }

    public void setOnVersionEvent(OnVersionEvent listener) {
        versionListener = listener;
    }

    public void setOnLogoutEvent(OnLogoutEvent listener) {
        logoutListener = listener;
    }

    /**
     * Used only by getServerList's HTTP callback; no broadcast reaches this listener.
     */
    public void setOnGetServerListEvent(OnGetServerListEvent listener) {
        serverListListener = listener;
    }

    /**
     * The event name is used both as the logged event and as the single key in its value map.
     */
    public void setAFevent(Activity context, String event, String value) {
        HashMap<String, Object> eventValue = new HashMap<>();
        eventValue.put(event, value);
        AppsFlyerLib.getInstance().logEvent(context, event, eventValue);
    }

    /**
     * Saves the name under "chaname" and keeps it in the field for later launcher Intents.
     */
    public void setChaname(String s) {
        prefs = activity.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        chaName = s;
        prefs.edit().putString("chaname", chaName).apply();
    }

    public void setServerID(String s) {
        prefs = activity.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        serverId = s;
        prefs.edit().putString("server_id", serverId).apply();
    }

    /**
     * Returns 0 when no login type is stored. Types 3, 4, 6 and 7 are returned unchanged, and any
     * other stored value gives -1; for example, a stored 5 returns -1.
     */
    public int sdk_getLoginType() {
        int login_type = 0;
        prefs = activity.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        if (prefs.getInt("LoginType", 0) != 0) {
            if (prefs.getInt("LoginType", 0) == 3) {
                login_type = 3;
            } else if (prefs.getInt("LoginType", 0) == 4) {
                login_type = 4;
            } else if (prefs.getInt("LoginType", 0) == 6) {
                login_type = 6;
            } else if (prefs.getInt("LoginType", 0) == 7) {
                login_type = 7;
            } else {
                login_type = -1;
            }
        }
        return login_type;
    }

    /**
     * Same as sdk_login("") except that the style extra is the empty string.
     */
    public void sdk_login() {
        Intent intent = new Intent(activity, sdk_login.class);
        intent.putExtra("GAME_ID", gameId);
        intent.putExtra("server_id", serverId);
        intent.putExtra("chaname", chaName);
        intent.putExtra("style", "");
        activity.startActivity(intent);
    }

    public void sdk_login(String style) {
        Intent intent = new Intent(activity, sdk_login.class);
        intent.putExtra("GAME_ID", gameId);
        intent.putExtra("server_id", serverId);
        intent.putExtra("chaname", chaName);
        intent.putExtra("style", style);
        activity.startActivity(intent);
    }

    public void sdk_account() {
        Intent account = new Intent(activity, AccountManager.class);
        activity.startActivity(account);
    }

    /**
     * Opens the general payment screen with request code 1, so the host's onActivityResult sees
     * that code.
     */
    public void sdk_buy() {
        Intent intent = new Intent();
        intent.setClass(activity, dordetorPayment.class);
        intent.putExtra("GAME_ID", gameId);
        intent.putExtra("server_id", serverId);
        intent.putExtra("chaname", chaName);
        intent.putExtra("PayTag", payTag);
        activity.startActivityForResult(intent, 1);
    }

    /**
     * Opens the in-game payment screen for one item with a plain startActivity call, so no request
     * code comes back.
     */
    public void sdk_buy(String item_id) {
        Intent intent = new Intent();
        intent.setClass(activity, IngamePayment.class);
        intent.putExtra("GAME_ID", gameId);
        intent.putExtra("server_id", serverId);
        intent.putExtra("chaname", chaName);
        intent.putExtra("PayTag", payTag);
        intent.putExtra("item_id", item_id);
        activity.startActivity(intent);
    }

    public void sdk_service() {
        Intent intent = new Intent(activity, sdk_service.class);
        intent.putExtra("GAME_ID", gameId);
        intent.putExtra("server_id", serverId);
        intent.putExtra("chaname", chaName);
        activity.startActivity(intent);
    }

    /**
     * Passes only the game and server IDs; no character name is sent.
     */
    public void sdk_reward(){
        Intent intent = new Intent(activity, RewardPage.class);
        intent.putExtra("GAME_ID", gameId);
        intent.putExtra("server_id", serverId);
        activity.startActivity(intent);
    }

    /**
     * Starts a service, not a screen. The receiver forwards SDK_CHECKPURCHASED broadcasts to
     * checkPurchaseListener.
     */
    public void sdk_checkPurchased() {
        Intent intent = new Intent(activity, CheckPurchase.class);
        intent.putExtra("GAME_ID", gameId);
        intent.putExtra("server_id", serverId);
        intent.putExtra("PayTag", payTag);
        activity.startService(intent);
    }

    public void sdk_order() {
        Intent myIntent = new Intent(activity, OrderRecords.class);
        myIntent.putExtra("GAME_ID", gameId);
        activity.startActivity(myIntent);
    }

    public void sdk_newspage() {
        Intent myIntent = new Intent(activity, NewsPage.class);
        myIntent.putExtra("GAME_ID", gameId);
        activity.startActivity(myIntent);
    }

    /**
     * Returns a fixed version string and writes it under "Version" on every call, including from
     * the constructor.
     */
    public String sdk_version() {
        String gameVersion = "Ver:3.0.5_2021/06/02";
        prefs = activity.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        prefs.edit().putString("Version", gameVersion).apply();
        return gameVersion;
    }

    /**
     * Posts with no body to the fan-page endpoint with gameId appended; the reply is handled on
     * Ion's callback by handleFanpageResponse.
     */
    public void sdk_fanpage() {
        if (useTestServer)
            requestUrl = "https://mmm-ts.sdkhost.example/auth_sdk/FansUrl/";
        else
            requestUrl = "https://mmm.sdkhost.example/auth_sdk/FansUrl/";

        Ion.with(activity.getApplicationContext())
                .load("POST", requestUrl + gameId)
                .asString()
                .setCallback((e, result) -> handleFanpageResponse(e, result));
    }

    /**
     * Reads this app's installed versionCode before sending the request, so the value the reply is
     * compared against is already set.
     */
    public void sdk_versioncheck() {
        PackageInfo pInfo = null;
        try {
            pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        versionCode = pInfo.versionCode;

        if (useTestServer)
            requestUrl = "https://mmm-ts.sdkhost.example/api_service/Get_GameNo/Android/";
        else
            requestUrl = "https://mmm.sdkhost.example/api_service/Get_GameNo/Android/";

        Ion.with(activity.getApplicationContext())
                .load("POST", requestUrl + gameId)
                .asString()
                .setCallback((e, result) -> handleVersionResponse(e, result));
    }

    /**
     * Shows the share dialog only when link sharing is available; otherwise nothing happens.
     */
    public void shareLinktoFB (String link) {
        ShareDialog shareDialog = new ShareDialog(activity);
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(link))
                    .build();
            shareDialog.show(linkContent);
        }
    }

    /**
     * The argument is a file path that is decoded into a bitmap and shared as a single photo.
     */
    public void shareImagetoFB (String thumb){

        Bitmap phototoshare = BitmapFactory.decodeFile(thumb);
        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(phototoshare)
                .build();

        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();

        ShareDialog shareDialog = new ShareDialog(activity);
        shareDialog.show(content);
    }

    /**
     * Logs Facebook's level-achieved event with the level string under "fb_level".
     */
    public void trackFBLevel (String lv) {
        AppEventsLogger logger = AppEventsLogger.newLogger(activity);
        Bundle params = new Bundle();
        params.putString("fb_level", lv);

        logger.logEvent("fb_mobile_level_achieved", params);
    }

    //log code
    public void doGameLog() {
        // Signs the request with a seconds-based timestamp. The signature is MD5 over guid,
        // gameId, serverId, the timestamp and a fixed suffix, joined with no separators.
        long timeCall = System.currentTimeMillis() / 1000;
        String guid = getGuid();
        String rawData = guid + gameId + serverId + timeCall + "SIGN_KEY_PLACEHOLDER";

        String sign = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("md5");
            digest.update(rawData.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte b : messageDigest) {
                // Each byte becomes two uppercase hex digits, so the 16-byte MD5 gives 32
                // characters. These are lowercased below.
                hexString.append(String.format("%02X", b));
            }

            // If the digest fails, sign stays "" and the request is still sent.
            sign = hexString.toString().toLowerCase();
        } catch (Exception e) {
        }

        if (useTestServer)
            requestUrl = "https://mmm-ts.sdkhost.example/auth_sdk/game_loginlog/";
        else
            requestUrl = "https://mmm.sdkhost.example/auth_sdk/game_loginlog/";
        // Sends the same values that were signed, so the server can rebuild the signature. The
        // reply is ignored.
        Ion.with(activity.getApplicationContext())
                .load("POST", requestUrl)
                .setBodyParameter("Guid", guid)
                .setBodyParameter("GameID", gameId)
                .setBodyParameter("timecall", String.valueOf(timeCall))
                .setBodyParameter("ServerID", serverId)
                .setBodyParameter("sign", sign)
                .asString()
                .setCallback((e, result) -> {
                });
    }

    /**
     * Builds the URL as host, gameId, "/" and the current GUID. The raw result string goes to
     * serverListListener, and the exception argument is not passed on.
     */
    public void getServerList() {
        String guid = getGuid();

        if (useTestServer)
            requestUrl = "https://mpay-ts.sdkhost.example/fac_service/ServerList/";
        else
            requestUrl = "https://mpay.sdkhost.example/fac_service/ServerList/";
        String url = requestUrl + gameId + "/" + guid;

        Ion.with(activity.getApplicationContext())
                .load("POST", url)
                .asString()
                .setCallback((e, result) -> serverListListener.onCompleted(result));
    }

    /**
     * Does nothing until createLorneRexView has built the view.
     */
    public void showLorneRexView() {
        if (lorneRex != null) {
            lorneRex.floatView.setVisibility(View.VISIBLE);
        }
    }

    public void hideLorneRexView() {
        if (lorneRex != null) {
            lorneRex.floatView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the view once. Later calls do nothing while lorneRex is non-null, and
     * closeLorneRexView clears it so the view can be built again.
     */
    public void createLorneRexView () {
        if (lorneRex == null) {
            lorneRex = new LorneRexView(activity, this);
            lorneRex.setupView();
            lorneRex.buildSettingTable();
        }
    }

    /**
     * Teardown runs in this order: cancel pending icon handler messages, remove the float view
     * from the window manager, notify the close listener, then stop timers. Errors during removal
     * are ignored. Clearing lorneRex lets createLorneRexView build a new view.
     */
    public void closeLorneRexView() {
        if (lorneRex != null) {
            Handler handler = lorneRex.iconHandler;
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            View floatView = lorneRex.floatView;
            if (floatView != null) {
                try {
                    lorneRex.windowManager.removeViewImmediate(floatView);
                    lorneRex.floatView = null;
                } catch (Exception e) {
                }
            }
            lorneRex.closeListener.OnCloseService(true);
            lorneRex.stopTimers();
            lorneRex = null;
        }
    }

    /**
     * Intentionally empty; closing needs no extra work here.
     */
    @Override
    public void OnCloseService(boolean close) {
    }
}
