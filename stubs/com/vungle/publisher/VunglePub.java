package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Vungle SDK: there is no ad to be had here, so playAd reports onAdUnavailable
 * to the event listeners, later on the main looper.
 */
public class VunglePub {

    private static final VunglePub sInstance = new VunglePub();
    private List<EventListener> eventListeners = Arrays.asList();

    public static VunglePub getInstance() {
        return sInstance;
    }

    public void init(Context context, String appId) {
    }

    public void setEventListeners(EventListener... listeners) {
        eventListeners = Arrays.asList(listeners);
    }

    public void playAd() {
        final List<EventListener> listeners = eventListeners;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners) {
                    listener.onAdUnavailable("No ad available");
                }
            }
        });
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
