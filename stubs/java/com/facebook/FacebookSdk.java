/*
 * Stand-in for the Facebook SDK's FacebookSdk (sign-in and share service).
 * This is a plain stand-in, not the real library: it only records that the
 * app initialised it; nothing is sent anywhere.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static boolean initialized;

    private FacebookSdk() {
    }

    /** The app calls this before it builds a ShareDialog (IntroduceFragment, PalletFacebookSender). */
    public static synchronized void sdkInitialize(Context context) {
        // Unlike the library, the context is ignored.
        initialized = true;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
