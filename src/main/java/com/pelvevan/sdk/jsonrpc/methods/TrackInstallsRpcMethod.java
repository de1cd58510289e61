/*
 * Reports installs through richmedia.trackInstalls and passes the outcome to an optional listener
 * set beforehand. Unlike the click and show counters, the success reply is decoded by Gson as a
 * JSON string value before it is forwarded. Failures are forwarded without logging.
 */
package com.pelvevan.sdk.jsonrpc.methods;

import com.pelvevan.sdk.jsonrpc.responses.RpcError;
import com.google.gson.Gson;

import java.util.Map;

import org.json.JSONException;

public class TrackInstallsRpcMethod extends BaseJsonRpcMethod {
    private static final String TAG = "AM_TrackInstallsRpcMethod";
    private TrackInstallsListener trackInstallsListener;

    public TrackInstallsRpcMethod(Map<String, Object> params) {
        super(params);
    }

    public void setTrackInstallsListener(TrackInstallsListener trackInstallsListener) {
        this.trackInstallsListener = trackInstallsListener;
    }

    @Override
    protected String getName() {
        return "richmedia.trackInstalls";
    }

    @Override
    public void successResponse(String responseString) throws JSONException {
        Gson gson = new Gson();
        // A quoted JSON string arrives without its quotes, so a reply of "ok" in quotes becomes
        // ok; an empty reply gives null.
        String successResponse = gson.fromJson(responseString, String.class);

        if (trackInstallsListener != null) {
            trackInstallsListener.complete(successResponse, null);
        }
    }

    @Override
    public void errorResponse(RpcError error) {
        if (trackInstallsListener != null) {
            trackInstallsListener.complete(null, error);
        }
    }

    /**
     * Gets (decoded reply, null) on success and (null, error) on failure.
     */
    public interface TrackInstallsListener {
        void complete(String trackInstallsResponse, RpcError error);
    }
}
