package com.pelvevan.sdk.jsonrpc.responses;

import com.google.gson.JsonElement;

/**
 * Gson-mapped JSON-RPC 2.0 reply: the id of the request it answers, and its result or its error.
 */
public class RpcResponse {
    private int id;
    /**
     * Under JSON-RPC 2.0 a reply carries a result or an error. Gson leaves the absent one null.
     */
    private JsonElement result;
    private RpcError error;

    public RpcResponse(int id, JsonElement result, RpcError error) {
        this.id = id;
        this.result = result;
        this.error = error;
    }

    /**
     * Matches the id of the request this reply answers.
     */
    public int getId() {
        return id;
    }

    public JsonElement getResult() {
        return result;
    }

    public RpcError getError() {
        return error;
    }

    @Override
    public String toString() {
        return "RpcResponse{id=" + id + ", result=" + result + ", error=" + error + "}";
    }
}
