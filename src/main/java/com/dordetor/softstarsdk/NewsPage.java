/*
 * A full-screen WebView page over a transparent window, closed by its button or back with
 * RESULT_OK. onCreate sets up the WebView, reads GAME_ID and then calls the overridable loadPage.
 * Without the fansflag extra, loadPage opens the news path on the debug or release host. With it,
 * loadPage first asks the host for the fans address and loads that address, or shows the server's
 * message or a connection error as a toast.
 */
package com.dordetor.softstarsdk;

import app.lornerex.PaymentWebViewClient;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.koushikdutta.ion.Ion;

import org.json.JSONObject;

// The game's news page in a WebView; with the extra "fansflag" the fans page. RewardPage shares this page.
public class NewsPage extends Activity {
    /**
     * Shared with subclasses so their loadPage can load their own address.
     */
    public WebView webView;
    /**
     * Set before loadPage, which subclasses rely on when building their URLs.
     */
    public String gameId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(getResources().getIdentifier("webpage", "layout", getPackageName()));
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        setFinishOnTouchOutside(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        webView = findViewById(getResources().getIdentifier("webView", "id", getPackageName()));
        // JavaScript is on for the pages loaded here.
        webView.getSettings().setJavaScriptEnabled(true);
        // Keeps web links in this view and hands other schemes to the system.
        webView.setWebViewClient(new PaymentWebViewClient(this));
        findViewById(getResources().getIdentifier("closeBtn", "id", getPackageName())).setOnClickListener(v -> onBackPressed());

        // Must precede loadPage, since both this class's and RewardPage's loadPage read gameId.
        gameId = getIntent().getStringExtra("GAME_ID");
        loadPage();
    }

    public void loadPage() {
        String host = AnalyticsApplication.isDebug() ? "https://mmm-ts.sdkhost.example" : "https://mmm.sdkhost.example";
        // Any non-null fansflag extra selects the fans flow.
        if (getIntent().getStringExtra("fansflag") == null) {
            webView.loadUrl(host + "/news/" + gameId);
            return;
        }
        Ion.with(this)
                .load("POST", host + "/auth_sdk/FansUrl/" + gameId)
                .asString()
                .setCallback((e, result) -> loadFansPage(result));
    }

    /**
     * With auth "1", desc holds the address to load; otherwise desc is a message for the user.
     */
    private void loadFansPage(String result) {
        try {
            JSONObject json = new JSONObject(result);
            if ("1".equals(json.getString("auth"))) {
                webView.loadUrl(json.getString("desc"));
            } else {
                Toast.makeText(this, json.getString("desc"), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // Also reached when the request failed and result is null.
            Toast.makeText(this, "連線失敗，請稍後再試", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Always reports RESULT_OK to the caller.
        setResult(RESULT_OK);
        finish();
    }
}
