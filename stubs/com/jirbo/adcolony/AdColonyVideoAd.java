package com.jirbo.adcolony;

/**
 * Stand-in for the AdColony SDK's video ad: it is never ready, so it is never shown.
 */
public class AdColonyVideoAd extends AdColonyAd {

    public AdColonyVideoAd(String zoneId) {
    }

    /**
     * The listener is dropped and never called, unlike AdColony's.
     */
    public AdColonyVideoAd withListener(AdColonyAdListener listener) {
        return this;
    }

    public boolean isReady() {
        return false;
    }

    public void show() {
    }
}
