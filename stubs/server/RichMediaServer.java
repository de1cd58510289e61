package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the rich-media SDK's server, which is not here: a small HTTP server on 127.0.0.1.
 * It answers the JSON-RPC 2.0 requests the SDK sends, one or batched: richmedia.getBanners from
 * banners.json, with the image addresses pointing at this server; the counting methods are
 * answered "ok", unless they count a banner that banners.json does not hold; any other method is
 * a JSON-RPC error. Every call is recorded, with its params, so that the counts can be read. It
 * serves the banners' placeholder images under /images/.
 */
public class RichMediaServer {
    private static final List<String> COUNTED = Arrays.asList("richmedia.updateShowsCount",
            "richmedia.updateClicksCount", "richmedia.trackInstalls", "registerForRemoteNotifications");

    private final Map<String, List<JsonObject>> calls = new HashMap<String, List<JsonObject>>();
    private HttpServer httpServer;
    private String base;

    /**
     * Starts the server on a free port and returns its JSON-RPC address.
     */
    public String start() throws IOException {
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + httpServer.getAddress().getPort();
        httpServer.createContext("/api/jsonrpc/v1", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                JsonElement request = JsonParser.parseString(new String(read(exchange.getRequestBody()),
                        StandardCharsets.UTF_8));
                JsonElement reply;
                if (request.isJsonArray()) {
                    JsonArray replies = new JsonArray();
                    for (JsonElement call : request.getAsJsonArray()) {
                        replies.add(answer(call.getAsJsonObject()));
                    }
                    reply = replies;
                } else {
                    reply = answer(request.getAsJsonObject());
                }
                send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        httpServer.createContext("/images/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String name = exchange.getRequestURI().getPath().substring("/images/".length());
                InputStream image = name.contains("/") ? null : RichMediaServer.class.getResourceAsStream(name);
                if (image == null) {
                    send(exchange, 404, "text/plain", new byte[0]);
                } else {
                    send(exchange, 200, "image/png", read(image));
                }
            }
        });
        httpServer.start();
        return base + "/api/jsonrpc/v1";
    }

    public void stop() {
        httpServer.stop(0);
    }

    /**
     * The params of each call of the method, in the order they came.
     */
    public synchronized List<JsonObject> calls(String method) {
        List<JsonObject> list = calls.get(method);
        return list == null ? new ArrayList<JsonObject>() : new ArrayList<JsonObject>(list);
    }

    private synchronized JsonObject answer(JsonObject call) throws IOException {
        String method = call.get("method").getAsString();
        if (!calls.containsKey(method)) {
            calls.put(method, new ArrayList<JsonObject>());
        }
        calls.get(method).add(call.getAsJsonObject("params"));
        JsonObject reply = new JsonObject();
        reply.addProperty("jsonrpc", "2.0");
        reply.add("id", call.get("id"));
        if (method.equals("richmedia.getBanners")) {
            reply.add("result", JsonParser.parseString(banners().replace("{server}", base)));
        } else if (COUNTED.contains(method) && knows(call.getAsJsonObject("params"))) {
            reply.addProperty("result", "ok");
        } else if (COUNTED.contains(method)) {
            reply.add("error", error(-32602, "Unknown banner: " + call.getAsJsonObject("params").get("bannerContentId")));
        } else {
            reply.add("error", error(-32601, "Method not found: " + method));
        }
        return reply;
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        return error;
    }

    private static String banners() throws IOException {
        return new String(read(RichMediaServer.class.getResourceAsStream("banners.json")), StandardCharsets.UTF_8);
    }

    /**
     * Whether the params name no banner, or one that banners.json holds.
     */
    private static boolean knows(JsonObject params) throws IOException {
        if (params == null || !params.has("bannerContentId")) {
            return true;
        }
        for (JsonElement banner : JsonParser.parseString(banners()).getAsJsonObject().getAsJsonArray("banners")) {
            if (banner.getAsJsonObject().get("bannerContentId").getAsString()
                    .equals(params.get("bannerContentId").getAsString())) {
                return true;
            }
        }
        return false;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }
}
