/*
 * Base for the JSON-RPC 2.0 calls the SDK builds. A subclass supplies the method name and handles
 * the reply, while this class assembles the request envelope. The params map is copied into a
 * JSONObject at construction. The id stays 0 until setId is called, so setId belongs before
 * getJsonRequest.
 */
package com.pelvevan.sdk.jsonrpc.methods;

import com.pelvevan.sdk.jsonrpc.responses.RpcError;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseJsonRpcMethod {
    private final String TAG = "AM_BaseJsonRpcMethod";

    private final String KEY_ID = "id";
    private final String KEY_METHOD = "method";
    private final String KEY_PARAMS = "params";
    private final String KEY_VERSION = "jsonrpc";
    private final String VERSION = "2.0";

    private int id;
    private final JSONObject params;

    public BaseJsonRpcMethod(Map<String, Object> params) {
        this.params = new JSONObject(params);
    }

    protected abstract String getName();

    public abstract void successResponse(String responseString) throws JSONException;

    public abstract void errorResponse(RpcError error);

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public JSONObject getJsonRequest() {
        // A TreeMap keeps the four envelope keys sorted (id, jsonrpc, method, params) before they
        // are copied into the JSONObject.
        Map<String, Object> requestData = new TreeMap<String, Object>();
        requestData.put(KEY_ID, this.id);
        requestData.put(KEY_PARAMS, this.params);
        requestData.put(KEY_VERSION, VERSION);
        requestData.put(KEY_METHOD, getName());

        return new JSONObject(requestData);
    }
}
