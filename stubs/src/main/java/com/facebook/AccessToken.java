package com.facebook;

/** Stand-in for the Facebook SDK's AccessToken: not the real library; it also carries the user's email for Graph "me". */
public class AccessToken {
    private static AccessToken current;

    private final String token;
    private final String userId;
    final String email;

    public AccessToken(String token, String userId, String email) {
        this.token = token;
        this.userId = userId;
        this.email = email;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * Held only in memory; the real SDK also persists the token.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
