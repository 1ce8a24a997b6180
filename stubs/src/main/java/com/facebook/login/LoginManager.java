// Stand-in for the Facebook SDK's LoginManager: not the real library (see below).
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.UUID;

/**
 * Stand-in for the Facebook SDK's LoginManager: not the real library; no Facebook app or network.
 * A login cancels unless a test set the signed-in user with {@link #setTestUser}.
 */
public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private static String testUserId;
    private static String testUserEmail;

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    /** Test hook: the user a login signs in as; a null id makes logins cancel (the default). */
    public static void setTestUser(String id, String email) {
        testUserId = id;
        testUserEmail = email;
    }

    /**
     * The callback manager is ignored; the callback is kept directly, and a later call replaces
     * it.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * The activity and permissions are ignored, and no login UI is shown.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        FacebookCallback<LoginResult> cb = callback;
        Handler handler = new Handler(Looper.getMainLooper());
        if (testUserId == null) {
            handler.post(cb::onCancel);
            return;
        }
        AccessToken token = new AccessToken(UUID.randomUUID().toString(), testUserId, testUserEmail);
        handler.post(() -> {
            AccessToken.setCurrentAccessToken(token);
            cb.onSuccess(new LoginResult(token));
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
