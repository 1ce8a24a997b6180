/*
 * A full-screen page over a transparent window that shows the current account UID and offers phone
 * binding, logout and close. The UID key is picked from the stored login type. Binding hands off
 * to PhoneLogin and ends this page. Logout clears the SDK_LOGIN flag and broadcasts within the app
 * before closing. Every exit ends through onBackPressed with RESULT_OK, except bind, which
 * finishes directly.
 */
package com.dordetor.softstarsdk;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

// Account page: the account's UID, bind a phone number, log out, close
public class AccountManager extends Activity {
    public SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(getResources().getIdentifier("accountmanager", "layout", getPackageName()));
        // Stretches the window to the full screen after the content is set; with the transparent
        // background below, only the layout's own panels are drawn.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // Touches outside the content do not finish the page.
        setFinishOnTouchOutside(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        prefs = getSharedPreferences("Preference", MODE_PRIVATE);
        int loginType = prefs.getInt("LoginType", 0);
        // Login type 4 reads "Uid", type 7 reads "Uid_7", and any other value, including the
        // default 0, reads "Uid_0".
        String uidKey = loginType == 4 ? "Uid" : loginType == 7 ? "Uid_7" : "Uid_0";
        TextView uidText = findViewById(id("showUID"));
        // Shows an empty text when no UID is stored under that key.
        uidText.setText(prefs.getString(uidKey, ""));

        findViewById(id("btnBind")).setOnClickListener(this::onBindClick);
        findViewById(id("btnLogout")).setOnClickListener(this::onLogoutClick);
        findViewById(id("closeBtn")).setOnClickListener(v -> onBackPressed());
    }

    /**
     * Resolves a view id by its resource name in this app's package.
     */
    private int id(String name) {
        return getResources().getIdentifier(name, "id", getPackageName());
    }

    // PhoneLogin's back comes back to this page
    private void onBindClick(View v) {
        Intent intent = new Intent(this, PhoneLogin.class);
        intent.putExtra("GameID", prefs.getString("GameID", ""));
        // The Bind flag tells PhoneLogin it was opened to bind an existing account.
        intent.putExtra("Bind", true);
        startActivity(intent);
        // Finishing here keeps this page out of the back stack beneath PhoneLogin.
        finish();
    }

    private void onLogoutClick(View v) {
        // apply updates the in-memory preferences at once, so receivers of the broadcast below
        // already read false.
        prefs.edit().putBoolean("SDK_LOGIN", false).apply();
        Intent intent = new Intent("com.dordetorSDK.SDK_LOOUT");
        intent.putExtra("LogOut", "LogOut");
        // Limiting the broadcast to this package keeps the logout notice inside the app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // The result is RESULT_OK however the page is left, so the caller cannot tell close from
        // logout.
        setResult(RESULT_OK);
        finish();
    }
}
