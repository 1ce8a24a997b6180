// Stand-in for the Facebook SDK's GraphRequest ("me" only): not the real library (see below).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's GraphRequest ("me" only): not the real library; no network.
 * Answers on the main looper with the token's user: id, name (the email's local part) and email.
 */
public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Ignores the parameters and returns nothing; the real executeAsync returns a
     * GraphRequestAsyncTask.
     */
    public void executeAsync() {
        JSONObject me = new JSONObject();
        try {
            String email = accessToken.email;
            me.put("id", accessToken.getUserId());
            // Without an email the name falls back to the user id.
            me.put("name", email == null ? accessToken.getUserId() : email.split("@")[0]);
            me.put("email", email);
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(me, new GraphResponse(me, null)));
    }
}
