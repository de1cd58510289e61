/*
 * Queues banner show and click events as (bannerContentId, languageCode) pairs and sends them to
 * the server as one JSON-RPC batch. logShowing and logClick add a pair and then call sync. sync
 * takes a snapshot of both lists and clears them. It builds one update method per pair and sends
 * them all through a single JsonRpcRequest. Pairs are put back into the lists when the request as
 * a whole fails or throws, so a later sync sends them again. trackUrl works on its own, adding
 * device identifiers to a click-through URL as query parameters.
 */
package com.pelvevan.sdk.richmedia;

import com.pelvevan.sdk.general.AMLogger;
import com.pelvevan.sdk.general.AMUtils;
import com.pelvevan.sdk.general.PelveVanSdk;
import com.pelvevan.sdk.jsonrpc.JsonRpcRequest;
import com.pelvevan.sdk.jsonrpc.methods.BaseJsonRpcMethod;
import com.pelvevan.sdk.jsonrpc.methods.UpdateClicksCountRpcMethod;
import com.pelvevan.sdk.jsonrpc.methods.UpdateShowsCountRpcMethod;
import com.pelvevan.sdk.jsonrpc.responses.RpcError;
import com.pelvevan.sdk.jsonrpc.responses.RpcResponse;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AMRichMediaLogger {

    private final static String TAG = "AM_RichMediaLogger";

    /**
     * Each entry is {bannerContentId as a decimal string, languageCode} and is waiting to be sent;
     * clicks has the same layout.
     */
    private List<String[]> shows = new ArrayList<String[]>();
    private List<String[]> clicks = new ArrayList<String[]>();

    /**
     * Sends every pending show and click in one request, with one RPC method per entry.
     */
    public void sync() {
        List<BaseJsonRpcMethod> methods = new ArrayList<BaseJsonRpcMethod>();

        // The snapshot is final because the listeners below capture it. Clearing the list first
        // means events logged while this request is in flight start a fresh list rather than being
        // sent twice from the snapshot.
        final List<String[]> showCounters = new ArrayList<String[]>(shows);
        shows.clear();

        for (final String[] show : showCounters) {
            String uuid = PelveVanSdk.getUUID();
            String bannerId = show[0];
            String languageCode = show[1];

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("sdkVersion", PelveVanSdk.getSdkVersion());
            params.put("appVersion", PelveVanSdk.getAppVersion());
            params.put("uid", uuid);
            params.put("bannerContentId", bannerId);
            params.put("languageCode", languageCode);
            // Each entry stands for exactly one event, so the same banner logged twice becomes two
            // methods, each with a count of "1".
            params.put("count", "1");
            params.put("test", AMUtils.getInstance().isTestDevice() ? "1" : "0");

            final UpdateShowsCountRpcMethod method = new UpdateShowsCountRpcMethod(params);
            // On an RPC error this call's show is put back into shows so a later sync resends it.
            method.setUpdateShowsCountListener(new UpdateShowsCountRpcMethod.UpdateShowsCountListener() {
                @Override
                public void complete(String result, RpcError error) {
                    if (error == null) {
                        AMLogger.d(TAG, "richmedia.updateShowsCount() response: " + result);
                    } else {
                        shows.add(show);
                        AMLogger.e(TAG, "richmedia.updateShowsCount() with error: " + error);
                    }
                }
            });

            methods.add(method);
        }

        final List<String[]> clickCounters = new ArrayList<String[]>(clicks);
        clicks.clear();

        for (final String[] click : clickCounters) {
            String uuid = PelveVanSdk.getUUID();
            String bannerId = click[0];
            String languageCode = click[1];

            // Only click calls carry deviceId, a nested JSON object holding openUdid and advId.
            Map<String, String> deviceId = new HashMap<String, String>();
            deviceId.put("openUdid", PelveVanSdk.getOpenUDID());
            deviceId.put("advId", PelveVanSdk.getAdvID());

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("sdkVersion", PelveVanSdk.getSdkVersion());
            params.put("appVersion", PelveVanSdk.getAppVersion());
            params.put("uid", uuid);
            params.put("bannerContentId", bannerId);
            params.put("languageCode", languageCode);
            params.put("count", "1");
            params.put("test", AMUtils.getInstance().isTestDevice() ? "1" : "0");
            params.put("deviceId", new JSONObject(deviceId));

            UpdateClicksCountRpcMethod method = new UpdateClicksCountRpcMethod(params);
            // On an RPC error this call's click is put back into clicks so a later sync resends it.
            method.setUpdateClicksCountListener(new UpdateClicksCountRpcMethod.UpdateClicksCountListener() {
                @Override
                public void complete(String result, RpcError error) {
                    if (error == null) {
                        AMLogger.d(TAG, "richmedia.updateClicksCount() response: " + result);
                    } else {
                        clicks.add(click);
                        AMLogger.e(TAG, "richmedia.updateClicksCount() error: " + error);
                    }

                }
            });
            methods.add(method);
        }

        // methods is empty only when both snapshots were empty.
        if (methods != null && !methods.isEmpty()) {
            try {
                // The API key and app id from PelveVanSdk go to the request as options under these
                // key names.
                Map<String, String> options = new HashMap<String, String>();
                options.put("kAMJsonRpcRequestParameterApiKey", PelveVanSdk.getApiKey());
                options.put("kAMJsonRpcRequestParameterAppIdKey", PelveVanSdk.getAppId());

                final JsonRpcRequest jsonRpcRequest = new JsonRpcRequest(methods);

                // A request-level error puts back the whole snapshot, not just the entries whose
                // methods reported errors.
                jsonRpcRequest.setJsonRpcRequestListener(new JsonRpcRequest.JsonRpcRequestListener() {
                    @Override
                    public void error(RpcResponse rpcResponses) {
                        shows.addAll(showCounters);
                        clicks.addAll(clickCounters);
                    }
                });
                jsonRpcRequest.startUrlWithOptions("https://ads.sdk-vendor.example/api/jsonrpc/v1", options);
            } catch (IOException e) {
                e.printStackTrace();
                shows.addAll(showCounters);
                clicks.addAll(clickCounters);
            }

        } else {
            AMLogger.d(TAG, "methods not found for sync!");
            shows.addAll(showCounters);
            clicks.addAll(clickCounters);

        }
    }

    public String trackUrl(URL url) {
        String trackUrl = "http://www.sdk-vendor.example";
        if (url == null) {
            AMLogger.e(TAG, "url is null");
            return trackUrl;
        }
        String openUDID = PelveVanSdk.getOpenUDID();
        StringBuilder path = new StringBuilder(url.toString());
        // hasParam decides whether the next parameter starts with "?" or "&".
        boolean hasParam = url.getQuery() != null;

        String advId = PelveVanSdk.getAdvID();
        if (!PelveVanSdk.isLimitAdTracking() && advId != null) {
            advId = PelveVanSdk.sha1(advId);
            if (hasParam) {
                path.append("&advId=" + advId);
            } else {
                path.append("?advId=" + advId);
            }
            // Once advId is added, openUdid has to follow with "&".
            hasParam = true;
        }
        if (hasParam) {
            path.append("&openUdid=" + openUDID);
        } else {
            path.append("?openUdid=" + openUDID);
        }
        try {
            // The values are appended as they are. toURI rejects strings that are not valid URIs,
            // and in that case the fallback is returned.
            trackUrl = new URL(path.toString()).toURI().toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return trackUrl;
    }

    /**
     * Stores the id as a decimal string and syncs at once, so a batch holds this event plus any
     * earlier ones that failed.
     */
    public void logShowing(int bannerContentId, String languageCode) {
        shows.add(new String[]{String.valueOf(bannerContentId), languageCode});
        sync();
    }

    /**
     * Same as logShowing but feeds the clicks queue and the click-count RPC.
     */
    public void logClick(int bannerContentId, String languageCode) {
        clicks.add(new String[]{String.valueOf(bannerContentId), languageCode});
        sync();
    }
}
