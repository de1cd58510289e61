package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the AdColony SDK: there is no ad to be had here. configure remembers its zones and
 * reports each one unavailable to the availability listeners, later on the main looper; a
 * configured zone stays "loading", any other is "invalid".
 */
public class AdColony {

    private static final List<String> sZones = new ArrayList<String>();
    private static final List<AdColonyAdAvailabilityListener> sAvailabilityListeners =
            new ArrayList<AdColonyAdAvailabilityListener>();

    public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
        sZones.clear();
        sZones.addAll(Arrays.asList(zoneIds));
        for (final String zone : zoneIds) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    for (AdColonyAdAvailabilityListener listener : sAvailabilityListeners) {
                        listener.onAdColonyAdAvailabilityChange(false, zone);
                    }
                }
            });
        }
    }

    public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
        sAvailabilityListeners.add(listener);
    }

    /**
     * The listener is dropped, unlike AdColony, which calls it on each reward.
     */
    public static void addV4VCListener(AdColonyV4VCListener listener) {
    }

    public static String statusForZone(String zoneId) {
        return sZones.contains(zoneId) ? "loading" : "invalid";
    }

    public static void pause() {
    }

    public static void resume(Activity activity) {
    }
}
