package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Model.CBError;

/**
 * Stand-in for the Chartboost SDK: there is no ad to be had here. showInterstitial reports
 * didFailToLoadInterstitial(location, NO_AD_FOUND) once, later on the main looper; caching and
 * the lifecycle calls report nothing.
 */
public class Chartboost {

    private static ChartboostDelegate sDelegate;

    public static void startWithAppId(Activity activity, String appId, String appSignature) {
    }

    public static void setDelegate(ChartboostDelegate delegate) {
        sDelegate = delegate;
    }

    /**
     * Caches nothing and reports nothing, unlike Chartboost, which reports didCacheInterstitial or
     * didFailToLoadInterstitial.
     */
    public static void cacheInterstitial(String location) {
    }

    public static void showInterstitial(final String location) {
        final ChartboostDelegate delegate = sDelegate;
        if (delegate == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
            }
        });
    }

    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }
}
