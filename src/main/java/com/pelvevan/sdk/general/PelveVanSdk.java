/*
 * Holds the SDK's state in statics. The context given to setContext is used by nearly every method
 * here and by AMUtils, so it must be set first. configure stores the credentials and starts a
 * thread that fills in the advertising id and tracking flag. Until that thread finishes, getAdvID
 * returns null and isLimitAdTracking returns false.
 */
package com.pelvevan.sdk.general;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.pelvevan.sdk.richmedia.AMRichMedia;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

/**
 * Entry point of the SDK: the app's context and credentials, and the device facts that the SDK's
 * requests carry.
 */
public class PelveVanSdk {
    private static final String TAG = "AM_PelveVanSdk";
    private static final String SDK_VERSION = "1.0";
    private static final String PREFS_NAME = "PelveVanSdk";
    private static final String UUID_KEY = "uuid";

    /**
     * Whatever context setContext receives is held in a static for the life of the process.
     */
    private static Context context;
    private static boolean loggingEnabled;
    private static String appId;
    private static String apiKey;
    /**
     * advId and limitAdTracking are volatile because configure's thread writes them while other
     * threads read them.
     */
    private static volatile String advId;
    private static volatile boolean limitAdTracking;

    public static void setContext(Context context) {
        PelveVanSdk.context = context;
    }

    public static Context getContext() {
        return context;
    }

    public static void enableSDKLogging() {
        loggingEnabled = true;
    }

    static boolean isSDKLoggingEnabled() {
        return loggingEnabled;
    }

    /**
     * Keeps the app's credentials and fetches the advertising id off the main thread.
     */
    public static void configure(String appId, String apiKey) {
        PelveVanSdk.appId = appId;
        PelveVanSdk.apiKey = apiKey;
        // The context is captured before the thread starts, so a later setContext does not change
        // which context the lookup uses.
        final Context appContext = context;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
                    advId = info.getId();
                    limitAdTracking = info.isLimitAdTrackingEnabled();
                } catch (Exception e) {
                    AMLogger.e(TAG, "advertising id unavailable: " + e);
                }
            }
        }).start();
    }

    public static String getAppId() {
        return appId;
    }

    public static String getApiKey() {
        return apiKey;
    }

    /**
     * Call this method in Activity.onDestroy: it ends the rich-media session.
     */
    public static void onDestroy() {
        // Delegates to the rich-media singleton.
        AMRichMedia.getInstance().onDestroy();
    }

    /**
     * @return a random id made on first use and kept in the SDK's preferences
     */
    public static synchronized String getUUID() {
        // The method is synchronized so that two first calls cannot each create and store a
        // different id. commit writes synchronously, so the id is saved before it is returned.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String uuid = prefs.getString(UUID_KEY, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(UUID_KEY, uuid).commit();
        }
        return uuid;
    }

    public static String getOpenUDID() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getAdvID() {
        return advId;
    }

    public static boolean isLimitAdTracking() {
        return limitAdTracking;
    }

    /**
     * @return SHA-1 of the text's UTF-8 bytes, in lower-case hex
     */
    public static String sha1(String text) {
        try {
            // SHA-1 gives 20 bytes, which become 40 hex characters.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x prints a negative byte unsigned, so -1 becomes "ff", and it pads small
                // values, so 10 becomes "0a".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return "tablet" on a large or extra-large screen, else "phone"
     */
    public static String getDeviceType() {
        // The mask keeps only the screen size class. Large and extra-large are at or above
        // SCREENLAYOUT_SIZE_LARGE, while an undefined size, 0, counts as a phone.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "tablet" : "phone";
    }

    public static String getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns null when the package cannot be looked up.
            return null;
        }
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    public static String getCurrentLanguage() {
        // Gives the same value as getLanguageCode.
        return getLanguageCode();
    }

    public static String getCacheDirectory() {
        return context.getCacheDir().getPath();
    }
}
