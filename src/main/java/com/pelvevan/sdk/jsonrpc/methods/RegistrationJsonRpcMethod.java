/*
 * Sends the registerForRemoteNotifications call with caller-supplied params; it takes no listener,
 * so both outcomes are only logged and nothing reaches the caller.
 */
package com.pelvevan.sdk.jsonrpc.methods;

import com.pelvevan.sdk.general.AMLogger;
import com.pelvevan.sdk.jsonrpc.responses.RpcError;

import java.util.Map;

import org.json.JSONException;

public class RegistrationJsonRpcMethod extends BaseJsonRpcMethod {
    private static final String TAG = "AM_RegistrationJsonRpcMethod";

    public RegistrationJsonRpcMethod(Map<String, Object> params) {
        super(params);
    }

    @Override
    protected String getName() {
        return "registerForRemoteNotifications";
    }

    @Override
    public void successResponse(String response) throws JSONException {
        // The reply text is logged as it arrives, without parsing.
        AMLogger.d(TAG, "response: " + response);
    }

    @Override
    public void errorResponse(RpcError error) {
        AMLogger.e(TAG, "response with error: " + error);
    }
}
