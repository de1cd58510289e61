/*
 * Tests the SDK's JSON-RPC client against the inherited test `server`. One test checks that a
 * batch request gives each method its own reply, matched by id. Another checks that shows and
 * clicks logged while the server is down are sent exactly once after it restarts, and that a
 * malformed address is refused. A third checks that launching the app registers for push with the
 * GCM token and the SDK's UUID.
 */
package com.pelvevan.montessori;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.JsonObject;
import com.pelvevan.sdk.general.PelveVanSdk;
import com.pelvevan.sdk.jsonrpc.JsonRpcRequest;
import com.pelvevan.sdk.jsonrpc.methods.BaseJsonRpcMethod;
import com.pelvevan.sdk.jsonrpc.methods.GetBannersJsonRpcMethod;
import com.pelvevan.sdk.jsonrpc.methods.UpdateShowsCountRpcMethod;
import com.pelvevan.sdk.jsonrpc.responses.RpcError;
import com.pelvevan.sdk.richmedia.AMRichMediaLogger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SdkTest extends LaunchedApp {
    private static final Map<String, String> OPTIONS = Collections.singletonMap("kAMJsonRpcRequestParameterApiKey", "key");

    @Test
    public void aBatchHandsEachReplyToItsMethodById() throws Exception {
        // Callbacks append here in the order they run, so the first assertion checks both each
        // reply's content and that replies are delivered in batch order.
        final List<String> answers = new ArrayList<>();
        UpdateShowsCountRpcMethod shows = new UpdateShowsCountRpcMethod(new HashMap<String, Object>());
        shows.setUpdateShowsCountListener((result, error) -> answers.add("shows " + result + " " + error));
        // The test server has no handler for this name, so its reply must be the method-not-found
        // error asserted below rather than a result.
        BaseJsonRpcMethod unknown = new BaseJsonRpcMethod(new HashMap<String, Object>()) {
            @Override
            protected String getName() {
                return "richmedia.unknown";
            }

            @Override
            public void successResponse(String responseString) {
                answers.add("unknown " + responseString);
            }

            @Override
            public void errorResponse(RpcError error) {
                answers.add("unknown " + error);
            }
        };
        GetBannersJsonRpcMethod banners = new GetBannersJsonRpcMethod(new HashMap<String, Object>());
        // The expected count of two is the number of banners the test server's list returns.
        banners.setGetBannersListener((response, error) -> answers.add("banners " + response.getBanners().size()));

        // The replies asserted below come from the test server, so this address is not the one
        // contacted here.
        new JsonRpcRequest(Arrays.asList(shows, unknown, banners)).startUrlWithOptions("https://unused.example/", OPTIONS);

        assertEquals(Arrays.asList("shows \"ok\" null",
                "unknown RpcError{code=-32601, message='Method not found: richmedia.unknown'}", "banners 2"), answers);
        // Ids are handed out 1, 2, 3 in list order; the server echoes each id, which is how a
        // reply finds its method.
        assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(shows.getId(), unknown.getId(), banners.getId()));
    }

    @Test
    public void aFailedRequestPutsTheLoggersShowsAndClicksBackOnce() throws Exception {
        // The SDK needs the application context before the logger is created and used.
        PelveVanSdk.setContext(RuntimeEnvironment.getApplication());
        AMRichMediaLogger logger = new AMRichMediaLogger();
        // With the server stopped, any request sent while these are logged fails, so the logger
        // must keep them.
        server.stop();
        logger.logShowing(775, "en");
        logger.logClick(783, "en");

        server = AppStart.startServer();
        // One call per method on the restarted server shows the entries were put back once,
        // neither lost nor duplicated.
        logger.sync();

        assertEquals(1, server.calls("richmedia.updateShowsCount").size());
        assertEquals(1, server.calls("richmedia.updateClicksCount").size());

        // Cleared so the address given below is the one parsed; "no address" is not a URL and must
        // throw.
        System.clearProperty(JsonRpcRequest.URL_PROPERTY);
        try {
            new JsonRpcRequest(Collections.<BaseJsonRpcMethod>emptyList()).startUrlWithOptions("no address", OPTIONS);
            throw new AssertionError("a malformed address is refused");
        } catch (MalformedURLException expected) {
        }
    }

    @Test
    public void pushRegistrationSendsTheGcmToken() throws Exception {
        AppActivity activity = launch();

        // Registration happens asynchronously after launch, so the test waits until exactly one
        // call has arrived.
        assertTrue(runUntil(() -> server.calls("registerForRemoteNotifications").size() == 1));
        JsonObject registration = server.calls("registerForRemoteNotifications").get(0);
        // The GoogleCloudMessaging stub gives the same token for the same sender within a process,
        // so registering again reproduces the token the app sent.
        assertEquals(GoogleCloudMessaging.getInstance(activity).register("YOUR_GCM_SENDER_ID"),
                registration.get("token").getAsString());
        assertEquals(PelveVanSdk.getUUID(), registration.get("uid").getAsString());
    }
}
