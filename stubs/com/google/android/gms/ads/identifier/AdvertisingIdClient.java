package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' Advertising ID client: the device's advertising id is made
 * here once per process, with ad tracking not limited.
 */
public class AdvertisingIdClient {

    private static final String sId = UUID.randomUUID().toString();

    /**
     * Allowed on the main thread, where the real call throws.
     */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        return new Info(sId, false);
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
