package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging: registration makes a token here, one per sender and
 * process, instead of asking Google's servers.
 */
public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;
    private final String installationId = UUID.randomUUID().toString();

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        return UUID.nameUUIDFromBytes((installationId + ":" + String.join(",", senderIds)).getBytes()).toString();
    }
}
