package com.unity3d.ads.android;

import android.app.Activity;

/**
 * Stand-in for the Unity Ads SDK: there is no ad to be had here, so it can never show one.
 */
public class UnityAds {

    /**
     * The listener is never called, unlike Unity Ads, which reports the fetch.
     */
    public static void init(Activity activity, String gameId, IUnityAdsListener listener) {
    }

    public static void changeActivity(Activity activity) {
    }

    public static boolean canShow() {
        return false;
    }

    public static boolean canShowAds() {
        return false;
    }

    public static boolean show() {
        return false;
    }
}
