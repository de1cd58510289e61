package com.supersonicads.sdk.listeners;

/**
 * Stand-in for the Supersonic SDK's interstitial listener.
 */
public interface OnInterstitialListener {
    void onInterstitialInitSuccess();

    void onInterstitialInitFail(String description);

    void onInterstitialAvailability(boolean available);

    void onInterstitialAdClicked();

    void onInterstitialAdClosed();

    void onInterstitialShowFail(String description);

    void onInterstitialShowSuccess();
}
