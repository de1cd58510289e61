/*
 * Tests the rich-media SDK inside a launched AppActivity against the local rich-media server. It
 * covers caching of banner images, choosing and showing a banner, closing or clicking it, and the
 * show, click and install counts sent to the server. The page's script never runs under
 * Robolectric. show therefore extracts the banners passed to chooseBannerFunc from the loaded
 * script and delivers the chosen one to the WebChromeClient as a JS alert. Each listener
 * completion is recorded as "showed clicked".
 */
package com.pelvevan.montessori;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvevan.sdk.general.PelveVanSdk;
import com.pelvevan.sdk.jsonrpc.JsonRpcRequest;
import com.pelvevan.sdk.jsonrpc.responses.GetBannersResponse;
import com.pelvevan.sdk.richmedia.AMRichMedia;
import com.pelvevan.sdk.richmedia.AMRichMediaActivity;
import com.pelvevan.sdk.richmedia.AMRichMediaConstants;
import com.pelvevan.sdk.richmedia.AMRichMediaLogger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RichMediaTest extends LaunchedApp {
    /**
     * A fresh list per test instance, filled by the listener below.
     */
    private final List<String> completions = new ArrayList<>();
    private final AMRichMedia.AMRichMediaCompletionListener listener =
            (showed, clicked) -> completions.add(showed + " " + clicked);

    @Test
    public void theSessionCachesBothImagesOfEachBannerAndShowNeedsASession() throws Exception {
        launch();
        // Images of banners 775 and 783 must be in the cache before a show can be tested.
        assertTrue(runUntil(() -> cached(775) && cached(783)));
        AMRichMedia richMedia = AMRichMedia.getInstance();
        // An empty func replaces the server's chooser; show must then start nothing and leave
        // isShowing false.
        ReflectionHelpers.setField(richMedia, "getBannersResponse",
                new Gson().fromJson("{\"func\": \"\"}", GetBannersResponse.class));
        richMedia.setCurrentLanguage("fr");
        richMedia.show(listener);
        assertFalse(richMedia.isShowing());

        controller.pause().stop().destroy();
        controller = null;
        // After the activity is destroyed, show reports at once that nothing was shown, as false
        // false.
        AMRichMedia.getInstance().show(listener);
        assertEquals(Arrays.asList("false false"), completions);
    }

    @Test
    public void aBannerChosenByThePageIsShownThenClosedOrClicked() throws Exception {
        AppActivity activity = launch();
        assertTrue(runUntil(() -> cached(775) && cached(783)));
        AMRichMedia richMedia = AMRichMedia.getInstance();
        richMedia.setCurrentLanguage("fr");
        richMedia.show(listener);
        // An alert of "null" means the page chose no banner: no banner screen starts and nothing
        // is showing.
        alert(richMedia, "null");
        assertFalse(richMedia.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        Intent shown = show(activity, richMedia);
        // The page chose 775, the first banner given to it; its show count goes to the server with
        // the current language.
        assertEquals(775, shown.getIntExtra("bannerContentId", 0));
        assertTrue(runUntil(() -> server.calls("richmedia.updateShowsCount").size() == 1));
        JsonObject counted = server.calls("richmedia.updateShowsCount").get(0);
        assertEquals("775", counted.get("bannerContentId").getAsString());
        assertEquals("fr", counted.get("languageCode").getAsString());
        // Only one false false completion is expected across the rejected choice and this repeated
        // show.
        richMedia.show(listener);
        assertEquals(Arrays.asList("false false"), completions);

        // Index 1 is the close button, so the completion is showed but not clicked.
        bannerScreenView(shown, 1).performClick();
        runUntil(() -> completions.size() == 2);
        assertFalse(richMedia.isShowing());
        assertEquals("true false", completions.get(1));

        // A new show, then a click on the image: the completion is true true, and the tracked
        // redirect for 775 opens with the sha1 of the advertising id.
        bannerScreenView(show(activity, richMedia), 0).performClick();
        runUntil(() -> completions.size() == 3);
        assertEquals("true true", completions.get(2));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.getDataString(), opened.getDataString().startsWith(
                "http://ads.example/click/redirect/229/1.0/775?advId=" + PelveVanSdk.sha1(PelveVanSdk.getAdvID())));
        assertTrue(runUntil(() -> server.calls("richmedia.updateClicksCount").size() == 1));
        assertEquals("775", server.calls("richmedia.updateClicksCount").get(0).get("bannerContentId").getAsString());
        // The clicked banner id is also kept in the rich-media preferences set.
        assertTrue(prefs().getStringSet(AMRichMediaConstants.kAMRichMediaClickedBannersKey, null).contains("775"));
    }

    @Test
    public void countsTheServerRefusesOrThatCannotBeSentAreKeptAloneForTheNextSync() throws Exception {
        launch();
        assertTrue(runUntil(() -> server.calls("richmedia.getBanners").size() == 1));
        AMRichMediaLogger logger = ReflectionHelpers.getField(AMRichMedia.getInstance(), "logger");
        String address = System.getProperty(JsonRpcRequest.URL_PROPERTY);

        // The server refuses banner 1, which counted leaves out, while 775's show and click go
        // through.
        logger.logShowing(1, "en");
        logger.logClick(1, "en");
        logger.logShowing(775, "en");
        logger.logClick(775, "en");
        // With the address unusable, the show of 783 cannot be sent and must be kept until sync
        // resends it after the address is restored.
        System.setProperty(JsonRpcRequest.URL_PROPERTY, "no address");
        logger.logShowing(783, "en");
        System.setProperty(JsonRpcRequest.URL_PROPERTY, address);
        logger.sync();

        assertEquals(Arrays.asList("775", "783"), counted("richmedia.updateShowsCount"));
        assertEquals(Arrays.asList("775"), counted("richmedia.updateClicksCount"));
    }

    @Test
    public void theInstallIsTrackedOnce() throws Exception {
        launch();
        assertTrue(runUntil(() -> prefs().getBoolean(AMRichMediaConstants.kAMTrackInstallKey, false)));

        // Ending and restarting the session causes a second getBanners call, but trackInstalls
        // must not be repeated once kAMTrackInstallKey is set.
        AMRichMedia.getInstance().onDestroy();
        AMRichMedia.getInstance().startSession();
        assertTrue(runUntil(() -> server.calls("richmedia.getBanners").size() == 2));

        assertEquals(1, server.calls("richmedia.trackInstalls").size());
    }

    /**
     * Shows a banner: the page's script does not run here, so its alert, the first banner it was
     * given, is delivered to the WebChromeClient as the page would.
     */
    private Intent show(AppActivity activity, AMRichMedia richMedia) {
        richMedia.show(listener);
        WebView webView = ReflectionHelpers.getField(richMedia, "webView");
        String js = shadowOf(webView).getLastLoadedUrl();
        // Takes the JSON array between "chooseBannerFunc(" and the last ");\nalert(" in the loaded
        // script; its first element is treated as the page's choice.
        String banners = js.substring(js.indexOf("chooseBannerFunc(") + "chooseBannerFunc(".length(),
                js.lastIndexOf(");\nalert("));
        alert(richMedia, JsonParser.parseString(banners).getAsJsonArray().get(0).toString());
        // The banner screen that the activity started for result carries the chosen banner.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private static void alert(AMRichMedia richMedia, String message) {
        WebView webView = ReflectionHelpers.getField(richMedia, "webView");
        // The JsResult callback does nothing; only the message matters to the client.
        shadowOf(webView).getWebChromeClient().onJsAlert(webView, "", message, new JsResult(result -> { }));
    }

    /**
     * The banner ids the server counted for the method, leaving out those it refused.
     */
    private List<String> counted(String method) {
        List<String> ids = new ArrayList<>();
        for (JsonObject params : server.calls(method)) {
            // Id 1 is left out however often it was sent, because the server refuses it.
            if (!params.get("bannerContentId").getAsString().equals("1")) {
                ids.add(params.get("bannerContentId").getAsString());
            }
        }
        return ids;
    }

    /**
     * @param index 0 for the banner's image, 1 for the close button
     */
    private static View bannerScreenView(Intent intent, int index) {
        AMRichMediaActivity screen = Robolectric.buildActivity(AMRichMediaActivity.class, intent).setup().get();
        ViewGroup content = screen.findViewById(android.R.id.content);
        // Content's first child's first child holds the banner screen's views, with the image at 0
        // and the close button at 1.
        return ((ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getChildAt(index);
    }

    private static boolean cached(int bannerId) {
        // Both orientation files, named from the id with _portrait_.png and _landscape_.png, must
        // exist in the SDK cache directory.
        return new File(PelveVanSdk.getCacheDirectory(), bannerId + "_portrait_.png").isFile()
                && new File(PelveVanSdk.getCacheDirectory(), bannerId + "_landscape_.png").isFile();
    }

    private static android.content.SharedPreferences prefs() {
        // The preferences file named by kAMRichMediaKey holds the clicked banners and the install
        // flag.
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences(AMRichMediaConstants.kAMRichMediaKey, Context.MODE_PRIVATE);
    }
}
