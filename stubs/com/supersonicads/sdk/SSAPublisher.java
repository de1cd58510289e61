package com.supersonicads.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.supersonicads.sdk.listeners.OnInterstitialListener;

import java.util.Map;

/**
 * Stand-in for the Supersonic SDK's publisher: there is no ad to be had here. initInterstitial
 * reports init success and availability false, later on the main looper, and no interstitial is
 * ever available.
 */
public class SSAPublisher {

    public void initInterstitial(String appKey, String userId, Map<String, String> extraParameters,
            final OnInterstitialListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInterstitialInitSuccess();
                listener.onInterstitialAvailability(false);
            }
        });
    }

    public boolean isInterstitialAdAvailable() {
        return false;
    }

    public void showInterstitial() {
    }

    public void onPause(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void release(Activity activity) {
    }
}
