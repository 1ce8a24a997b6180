// Stand-in for the Facebook SDK's AppEventsLogger: not the real library (see below).
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's AppEventsLogger: not the real library; sends nothing.
 * Every logger records into the one static list {@link #events}; a purchase is recorded as
 * "fb_mobile_purchase" with "_valueToSum" and "fb_currency", as the real SDK names them.
 */
public class AppEventsLogger {
    /** Each logged event: name and parameters. */
    public static final List<Pair<String, Bundle>> events = new ArrayList<>();

    private AppEventsLogger() {
    }

    /**
     * The context is ignored here.
     */
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        events.add(new Pair<>(eventName, parameters));
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        Bundle params = new Bundle();
        params.putString("_valueToSum", purchaseAmount.toString());
        params.putString("fb_currency", currency.getCurrencyCode());
        events.add(new Pair<>("fb_mobile_purchase", params));
    }
}
