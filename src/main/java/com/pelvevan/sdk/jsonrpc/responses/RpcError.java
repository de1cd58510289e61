/*
 * Holds the numeric code and message of a JSON-RPC 2.0 error, filled by Gson or built directly,
 * with a readable toString.
 */
package com.pelvevan.sdk.jsonrpc.responses;

/**
 * Gson-mapped error object of a JSON-RPC 2.0 reply.
 */
public class RpcError {
    private int code;
    private String message;

    public RpcError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "RpcError{code=" + code + ", message='" + message + "'}";
    }
}
