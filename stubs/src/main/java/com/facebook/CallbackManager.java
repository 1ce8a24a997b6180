package com.facebook;

import android.content.Intent;

/** Stand-in for the Facebook SDK's CallbackManager: not the real library; the stand-in login needs no activity result. */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            // Always false; the real one routes results.
            return (requestCode, resultCode, data) -> false;
        }
    }
}
