/*
 * Sends the richmedia.updateClicksCount call and relays its result to an optional listener. On
 * success the reply string is passed on unparsed; on failure the listener gets null and the
 * RpcError. Without a listener both outcomes are discarded, and nothing is logged.
 */
package com.pelvevan.sdk.jsonrpc.methods;

import com.pelvevan.sdk.jsonrpc.responses.RpcError;

import java.util.Map;

import org.json.JSONException;

public class UpdateClicksCountRpcMethod extends BaseJsonRpcMethod {
    private static final String TAG = "AM_UpdateClicksCountRpcMethod";
    private UpdateClicksCountListener updateClicksCountListener;

    public UpdateClicksCountRpcMethod(Map<String, Object> params) {
        super(params);
    }

    public void setUpdateClicksCountListener(UpdateClicksCountListener updateClicksCountListener) {
        this.updateClicksCountListener = updateClicksCountListener;
    }

    @Override
    protected String getName() {
        return "richmedia.updateClicksCount";
    }

    @Override
    public void successResponse(String response) throws JSONException {
        if (updateClicksCountListener != null) {
            // Passed through as raw text, unlike TrackInstallsRpcMethod, which decodes it first.
            updateClicksCountListener.complete(response, null);
        }
    }

    @Override
    public void errorResponse(RpcError error) {
        if (updateClicksCountListener != null) {
            updateClicksCountListener.complete(null, error);
        }
    }

    /**
     * Gets (raw reply, null) on success and (null, error) on failure.
     */
    public interface UpdateClicksCountListener {
        void complete(String updateClicksCountResponse, RpcError error);
    }
}
