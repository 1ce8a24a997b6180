// Stand-in for the Facebook SDK's ShareDialog: not the real library (see below).
package com.facebook.share.widget;

import android.app.Activity;

/**
 * Stand-in for the Facebook SDK's ShareDialog: not the real library; shows nothing.
 * show() keeps the content in {@link #lastShown} for tests to read.
 */
public class ShareDialog {
    /** The content of the last show() call (a ShareLinkContent or SharePhotoContent). */
    public static Object lastShown;

    public ShareDialog(Activity activity) {
    }

    public static boolean canShow(Class<?> contentType) {
        // Always true here; the real check depends on content and device.
        return true;
    }

    public void show(Object content) {
        lastShown = content;
    }
}
