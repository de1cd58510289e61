package com.pelvevan.sdk.general;

import android.util.Log;

/**
 * SDK log: writes to android.util.Log only while SDK logging is enabled
 * ({@link PelveVanSdk#enableSDKLogging()}).
 */
public class AMLogger {

    public static void d(String tag, String message) {
        // Checked on each call, so enabling logging takes effect at once.
        if (PelveVanSdk.isSDKLoggingEnabled()) {
            Log.d(tag, message);
        }
    }

    public static void e(String tag, String message) {
        if (PelveVanSdk.isSDKLoggingEnabled()) {
            Log.e(tag, message);
        }
    }
}
