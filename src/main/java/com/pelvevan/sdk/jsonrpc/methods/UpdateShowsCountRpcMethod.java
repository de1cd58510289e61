/*
 * Sends the richmedia.updateShowsCount call and relays its result to an optional listener. On
 * success the reply string is passed on unparsed; on failure the listener gets null and the
 * RpcError. Without a listener both outcomes are discarded, and nothing is logged.
 */
package com.pelvevan.sdk.jsonrpc.methods;

import com.pelvevan.sdk.jsonrpc.responses.RpcError;

import java.util.Map;

import org.json.JSONException;

public class UpdateShowsCountRpcMethod extends BaseJsonRpcMethod {
    private static final String TAG = "AM_UpdateShowsCountRpcMethod";
    private UpdateShowsCountListener updateShowsCountListener;

    public UpdateShowsCountRpcMethod(Map<String, Object> params) {
        super(params);
    }

    public void setUpdateShowsCountListener(UpdateShowsCountListener updateShowsCountListener) {
        this.updateShowsCountListener = updateShowsCountListener;
    }

    @Override
    protected String getName() {
        return "richmedia.updateShowsCount";
    }

    @Override
    public void successResponse(String response) throws JSONException {
        if (updateShowsCountListener != null) {
            // Raw reply text, forwarded without parsing.
            updateShowsCountListener.complete(response, null);
        }
    }

    @Override
    public void errorResponse(RpcError error) {
        if (updateShowsCountListener != null) {
            updateShowsCountListener.complete(null, error);
        }
    }

    /**
     * Gets (raw reply, null) on success and (null, error) on failure.
     */
    public interface UpdateShowsCountListener {
        void complete(String updateShowsCountResponse, RpcError error);
    }
}
