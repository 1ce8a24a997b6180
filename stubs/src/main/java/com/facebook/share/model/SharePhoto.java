/*
 * Keeps only a bitmap; the SDK builder also sets captions.
 */
package com.facebook.share.model;

import android.graphics.Bitmap;

/** Stand-in for the Facebook SDK's SharePhoto: not the real library. */
public class SharePhoto {

    public static class Builder {
        private Bitmap bitmap;

        public Builder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto(bitmap);
        }
    }

    private final Bitmap bitmap;

    private SharePhoto(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
