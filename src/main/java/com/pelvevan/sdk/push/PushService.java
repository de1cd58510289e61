/*
 * Obtains a push token from GoogleCloudMessaging for a sender id and reports it to the server in a
 * registration JSON-RPC call. The call also carries the device uid, app and SDK versions, language
 * code and a test flag. The service is a lazily created singleton. Each call to
 * startSessionWithSenderId starts its own thread, so the blocking register and the network request
 * stay off the caller's thread. An IOException in that thread is only logged: nothing is retried
 * or reported to the caller.
 */
package com.pelvevan.sdk.push;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pelvevan.sdk.general.AMLogger;
import com.pelvevan.sdk.general.AMUtils;
import com.pelvevan.sdk.general.PelveVanSdk;
import com.pelvevan.sdk.jsonrpc.JsonRpcRequest;
import com.pelvevan.sdk.jsonrpc.methods.RegistrationJsonRpcMethod;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers the device for push notifications with GCM and sends the token to the SDK's server.
 */
public class PushService {
    private static final String TAG = "AM_PushService";
    private static PushService instance;

    /**
     * Synchronized so that two threads calling at once cannot each create an instance.
     */
    public static synchronized PushService getInstance() {
        if (instance == null) {
            instance = new PushService();
        }
        return instance;
    }

    /**
     * Off the main thread: registers with GCM for the sender and sends the token with
     * registerForRemoteNotifications.
     */
    public void startSessionWithSenderId(final String senderId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocks until GCM answers, which is why this runs on its own thread; if it
                    // throws, the server call below is skipped.
                    String token = GoogleCloudMessaging.getInstance(PelveVanSdk.getContext()).register(senderId);
                    AMLogger.d(TAG, "push token: " + token);

                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("uid", PelveVanSdk.getUUID());
                    params.put("token", token);
                    params.put("appVersion", PelveVanSdk.getAppVersion());
                    params.put("sdkVersion", PelveVanSdk.getSdkVersion());
                    params.put("languageCode", PelveVanSdk.getLanguageCode());
                    // The test flag is sent as the string "1" or "0", not as a boolean.
                    params.put("test", AMUtils.getInstance().isTestDevice() ? "1" : "0");

                    Map<String, String> options = new HashMap<String, String>();
                    options.put("kAMJsonRpcRequestParameterApiKey", PelveVanSdk.getApiKey());
                    options.put("kAMJsonRpcRequestParameterAppIdKey", PelveVanSdk.getAppId());
                    new JsonRpcRequest(new RegistrationJsonRpcMethod(params))
                            .startUrlWithOptions("https://ads.sdk-vendor.example/api/jsonrpc/v1", options);
                } catch (IOException e) {
                    AMLogger.e(TAG, "push registration failed: " + e);
                }
            }
        }).start();
    }
}
