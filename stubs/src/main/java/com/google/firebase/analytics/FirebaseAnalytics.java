// Stand-in for Firebase Analytics: not the real library (see below).
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase Analytics: not the real library; sends nothing.
 * Records the user id and each logged event for tests to read.
 */
public class FirebaseAnalytics {

    public static class Param {
        public static final String METHOD = "method";
    }

    public static class Event {
        public static final String LOGIN = "login";
    }

    private static FirebaseAnalytics instance;

    public String userId;
    /** Each logEvent call: event name and its parameters. */
    public final List<Pair<String, Bundle>> events = new ArrayList<>();

    /**
     * The context is ignored here.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setUserId(String id) {
        userId = id;
    }

    public void logEvent(String name, Bundle params) {
        events.add(new Pair<>(name, params));
    }
}
