package com.supersonicads.sdk;

import android.app.Activity;

/**
 * Stand-in for the Supersonic SDK's factory: one publisher per process.
 */
public class SSAFactory {

    private static SSAPublisher sPublisher;

    public static synchronized SSAPublisher getPublisherInstance(Activity activity) {
        if (sPublisher == null) {
            sPublisher = new SSAPublisher();
        }
        return sPublisher;
    }
}
