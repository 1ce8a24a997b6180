package com.appsflyer;

/** Stand-in for the AppsFlyer SDK's AFInAppEventType: not the real library. */
public class AFInAppEventType {
    public static final String PURCHASE = "af_purchase";
}
