// Stand-in for the AppsFlyer SDK's AppsFlyerLib: not the real library (see below).
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the AppsFlyer SDK's AppsFlyerLib: not the real library; sends nothing.
 * Records what it is given (started, customer user id, currency, events) for tests to read.
 */
public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    public boolean started;
    public String customerUserId;
    public String currencyCode;
    /** Each logEvent call: event name and its values. */
    public final List<Pair<String, Map<String, Object>>> events = new ArrayList<>();
    /**
     * Made anew in each process, so unlike the real AppsFlyer UID it changes across app restarts.
     */
    private final String uid = System.currentTimeMillis() + "-" + Math.abs(new Random().nextLong());

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void start(Application application) {
        started = true;
    }

    /**
     * The argument is ignored here.
     */
    public void setCollectIMEI(boolean collect) {
    }

    public void setCollectAndroidID(boolean collect) {
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
    }

    public void setCurrencyCode(String code) {
        currencyCode = code;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        events.add(new Pair<>(eventName, eventValues));
    }

    public String getAppsFlyerUID(Context context) {
        return uid;
    }
}
