/*
 * Reuses NewsPage's window and WebView setup but replaces loadPage with a signed reward URL. The
 * URL is built from the stored UID, the server_id extra and the current time.
 */
package com.dordetor.softstarsdk;

import android.content.SharedPreferences;

// The reward page: NewsPage's WebView page, loading the signed reward address instead
public class RewardPage extends NewsPage {

    @Override
    public void loadPage() {
        SharedPreferences prefs = getSharedPreferences("Preference", MODE_PRIVATE);
        int loginType = prefs.getInt("LoginType", 0);
        // UID key by login type: 4 reads "Uid", 7 reads "Uid_7", and any other value reads
        // "Uid_0".
        String uid = prefs.getString(loginType == 4 ? "Uid" : loginType == 7 ? "Uid_7" : "Uid_0", "");
        String serverId = getIntent().getStringExtra("server_id");
        long timecall = System.currentTimeMillis() / 1000;
        // Unlike the purchase check, the signed text ends with serverId; uid "u1", gameId "G",
        // timecall 1000 and serverId "1" sign "u1", the key, "G10001".
        String sign = IngamePayment.md5(uid + "YOUR_SIGN_KEY" + gameId + timecall + serverId);
        String url = AnalyticsApplication.isDebug() ? "https://pay-test.example/mobile_main/reward/" : "https://pay.example/mobile_main/reward/";
        // timecall and sign are passed together so the server can rebuild the same signature.
        webView.loadUrl(url + "?Uid=" + uid + "&GameID=" + gameId + "&ServerID=" + serverId
                + "&timecall=" + timecall + "&sign=" + sign);
    }
}
