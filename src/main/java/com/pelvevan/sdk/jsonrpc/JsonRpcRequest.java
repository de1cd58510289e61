/*
 * Sends JSON-RPC methods to a server and routes the answers back to them. The constructors number
 * the methods 1 to n. startUrlWithOptions builds the address, sends one object or an array, and
 * blocks until it has read and parsed the reply. It then matches each reply to its method by id,
 * calling the method's errorResponse or successResponse. Only failures of the request as a whole
 * reach the listener.
 */
package com.pelvevan.sdk.jsonrpc;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.pelvevan.sdk.general.AMLogger;
import com.pelvevan.sdk.jsonrpc.methods.BaseJsonRpcMethod;
import com.pelvevan.sdk.jsonrpc.responses.RpcError;
import com.pelvevan.sdk.jsonrpc.responses.RpcResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Sends JSON-RPC 2.0 methods in one HTTP POST, on the calling thread, and hands each reply to its
 * method by id. A failure of the whole request goes to the listener only.
 */
public class JsonRpcRequest {
    private static final String TAG = "AM_JsonRpcRequest";
    /**
     * When this system property is set, it replaces the address the callers pass. A device never
     * sets it.
     */
    public static final String URL_PROPERTY = "pelvevan.jsonrpc.url";

    /**
     * The constructor copies the list, but setId changes the caller's method objects.
     */
    private final List<BaseJsonRpcMethod> methods;
    private final boolean batch;
    private JsonRpcRequestListener jsonRpcRequestListener;

    public JsonRpcRequest(BaseJsonRpcMethod method) {
        this(Collections.singletonList(method), false);
    }

    public JsonRpcRequest(List<BaseJsonRpcMethod> methods) {
        this(methods, true);
    }

    private JsonRpcRequest(List<BaseJsonRpcMethod> methods, boolean batch) {
        this.methods = new ArrayList<BaseJsonRpcMethod>(methods);
        this.batch = batch;
        // Ids start at 1. The failure responses built in this class use id 0, so they never match
        // a method.
        for (int i = 0; i < this.methods.size(); i++) {
            this.methods.get(i).setId(i + 1);
        }
    }

    public void setJsonRpcRequestListener(JsonRpcRequestListener jsonRpcRequestListener) {
        this.jsonRpcRequestListener = jsonRpcRequestListener;
    }

    /**
     * @param url     the JSON-RPC address
     * @param options kAMJsonRpcRequestParameterApiKey and kAMJsonRpcRequestParameterAppIdKey, sent as
     *                the query parameters apiKey and appId
     * @throws IOException when the address is malformed
     */
    public void startUrlWithOptions(String url, Map<String, String> options) throws IOException {
        // options must not be null; a missing apiKey or appId is sent as an empty value.
        URL address = new URL(System.getProperty(URL_PROPERTY, url)
                + "?apiKey=" + encode(options.get("kAMJsonRpcRequestParameterApiKey"))
                + "&appId=" + encode(options.get("kAMJsonRpcRequestParameterAppIdKey")));
        String body;
        // The list constructor always sends an array, even for a single method.
        if (batch) {
            JSONArray requests = new JSONArray();
            for (BaseJsonRpcMethod method : methods) {
                requests.put(method.getJsonRequest());
            }
            body = requests.toString();
        } else {
            body = methods.get(0).getJsonRequest().toString();
        }
        AMLogger.d(TAG, "request: " + body);

        List<RpcResponse> responses = new ArrayList<RpcResponse>();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) address.openConnection();
            // Both the connection and the read time out after 15 seconds, each surfacing as an
            // IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();
            int status = connection.getResponseCode();
            // Any status other than 200 fails the whole request, with the HTTP status as the error
            // code.
            if (status != HttpURLConnection.HTTP_OK) {
                fail(new RpcResponse(0, null, new RpcError(status, "HTTP " + status)));
                return;
            }
            JsonElement replies = JsonParser.parseString(read(connection.getInputStream()));
            // A single reply object is treated as a list of one, so a batch and a single request
            // share the loop below.
            Iterable<JsonElement> list = replies.isJsonArray() ? replies.getAsJsonArray()
                    : Collections.singletonList(replies);
            Gson gson = new Gson();
            for (JsonElement reply : list) {
                RpcResponse response = gson.fromJson(reply, RpcResponse.class);
                // A reply whose id matches no method is logged and dropped.
                if (response != null && findMethod(response.getId()) != null) {
                    responses.add(response);
                } else {
                    AMLogger.e(TAG, "reply for no method: " + reply);
                }
            }
        } catch (IOException | JsonParseException e) {
            // I/O and parse failures both use -32700, JSON-RPC's parse-error code.
            fail(new RpcResponse(0, null, new RpcError(-32700, e.toString())));
            return;
        } finally {
            if (connection != null) {
                // The connection is closed on every path, including the early returns.
                connection.disconnect();
            }
        }
        // The listener is called only when no reply matched a method. If some methods got replies
        // and others did not, the unanswered ones receive no call at all.
        if (responses.isEmpty()) {
            fail(new RpcResponse(0, null, new RpcError(-32603, "no reply for any method")));
        }
        for (RpcResponse response : responses) {
            deliver(findMethod(response.getId()), response);
        }
    }

    /**
     * An error field takes precedence over a result. String.valueOf turns a null result into the
     * text "null".
     */
    private void deliver(BaseJsonRpcMethod method, RpcResponse response) {
        try {
            if (response.getError() != null) {
                method.errorResponse(response.getError());
            } else {
                method.successResponse(String.valueOf(response.getResult()));
            }
        } catch (JSONException | JsonParseException e) {
            AMLogger.e(TAG, "reply " + response.getId() + " not understood: " + e);
        }
    }

    /**
     * Searches linearly; the first method with the id wins.
     */
    private BaseJsonRpcMethod findMethod(int id) {
        for (BaseJsonRpcMethod method : methods) {
            if (method.getId() == id) {
                return method;
            }
        }
        return null;
    }

    private void fail(RpcResponse response) {
        AMLogger.e(TAG, "request failed: " + response);
        // The listener is optional; without one, a failure is only logged.
        if (jsonRpcRequestListener != null) {
            jsonRpcRequestListener.error(response);
        }
    }

    private static String encode(String value) throws IOException {
        // null becomes an empty string, so the query parameter is still present.
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        // The whole body is buffered in memory and decoded as UTF-8.
        return out.toString("UTF-8");
    }

    public interface JsonRpcRequestListener {
        /**
         * Called once when the whole request fails: no connection, an HTTP error, an unreadable
         * body, or no reply that answers one of its methods.
         */
        void error(RpcResponse rpcResponses);
    }
}
