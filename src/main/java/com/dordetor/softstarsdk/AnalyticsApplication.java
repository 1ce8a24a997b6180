/*
 * Records once, at process start, whether the installed app is debuggable, and exposes the answer
 * through a static getter that other pages use to choose their hosts.
 */
package com.dordetor.softstarsdk;

import android.app.Application;
import android.content.pm.ApplicationInfo;

public class AnalyticsApplication extends Application {
    /**
     * Stays false until onCreate runs, so reads made before the Application is created see the
     * release hosts.
     */
    private static boolean debug = false;

    // True in a debuggable build: the pages then use the test hosts
    public static boolean isDebug() {
        return debug;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Tests the FLAG_DEBUGGABLE bit of the app's own flags.
        debug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
