/*
 * Tests AppActivity launched over the host that LaunchedApp prepares. It covers what launch
 * registers and destroy removes, how an interstitial rotation walks the fullscreen networks, and
 * the per-zone availability kept by AdColonyHelper. The networks tried are read back from
 * AppActivity's log lines that start with "interstitial type:". Calls to the game are read from
 * Game.told.
 */
package com.pelvevan.montessori;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.pelvevan.sdk.general.PelveVanSdk;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppActivityTest extends LaunchedApp {

    @Test
    public void launchSetsTheGameViewAndStartsTheServices() throws Exception {
        AppActivity activity = launch();

        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        assertEquals(activity, PelveVanSdk.getContext());
        assertEquals("YOUR_PELVEVAN_APP_ID", PelveVanSdk.getAppId());
        // The rich-media receiver listens for the package name as its action; after destroy it
        // must be gone.
        assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(activity.getPackageName())));
        // Exactly one service binding is expected after launch.
        assertEquals(1, shadowOf(activity.getApplication()).getBoundServiceConnections().size());

        controller.pause().stop().destroy();
        // Cleared so that stopHost does not destroy the activity a second time.
        controller = null;
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(activity.getPackageName())));
    }

    @Test
    public void everyRotationTriesEachNetworkOnceAndTellsTheGameItEnded() throws Exception {
        launch();
        // Waits until getAvailableInterstitialZone reports no zone before any rotation starts.
        runUntil(() -> AdColonyHelper.getAvailableInterstitialZone() == null);

        for (int rotation = 1; rotation <= 2; rotation++) {
            // Cleared at each rotation, so triedNetworks sees only this rotation's attempts.
            ShadowLog.clear();
            AdColonyHelper.showInterstitialVideo();
            final int ended = rotation;
            assertTrue(runUntil(() -> Game.told.size() == ended));
            List<String> tried = triedNetworks();
            // Six attempts per rotation, covering every name from getFullscreenNames; two
            // rotations tell the game "video ended" twice.
            assertEquals(tried.toString(), 6, tried.size());
            assertTrue(tried.containsAll(AppActivity.getFullscreenNames()));
        }
        assertEquals(Arrays.asList("video ended", "video ended"), Game.told);
    }

    @Test
    public void theNetworkThatShowedLastIsTriedLast() throws Exception {
        AppActivity activity = launch();
        // Sets the private field that records which network showed last; the rotation must then
        // place that network sixth and last.
        ReflectionHelpers.setField(activity, "mPrevAdName", "chartboost");

        AdColonyHelper.showInterstitialVideo();

        assertTrue(runUntil(() -> Game.told.size() == 1));
        List<String> tried = triedNetworks();
        assertEquals(6, tried.size());
        assertEquals("chartboost", tried.get(5));
    }

    @Test
    public void aFailureOutsideARotationTriesAdMobOnceWhenNothingLoads() {
        AppActivity activity = launch();
        ShadowLog.clear();

        activity.adShowError();
        // Runs at most 50 queued main-looper tasks and stops once the looper is idle, so a retry
        // that keeps posting work cannot hang the test.
        for (int i = 0; i < 50 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }

        assertEquals(Arrays.asList("admob"), triedNetworks());
        assertEquals(Arrays.asList("video ended"), Game.told);
    }

    @Test
    public void adColonyZonesAreKeptPerZone() {
        launch();
        String first = AdColonyHelper.sAdColonyZones[0];
        String second = AdColonyHelper.sAdColonyZones[1];

        AdColonyHelper.setAdColonyAvailability(first, false);
        AdColonyHelper.setAdColonyAvailability(second, true);
        // A zone id not in sAdColonyZones, even marked available, must not be returned.
        AdColonyHelper.setAdColonyAvailability("unknown-zone", true);
        // With first unavailable and second available, second is returned; after second goes
        // unavailable nothing is; after first becomes available, first is returned.
        assertEquals(second, AdColonyHelper.getAvailableInterstitialZone());

        AdColonyHelper.setAdColonyAvailability(second, false);
        assertNull(AdColonyHelper.getAvailableInterstitialZone());

        AdColonyHelper.setAdColonyAvailability(first, true);
        assertEquals(first, AdColonyHelper.getAvailableInterstitialZone());
    }

    /**
     * Strips the "interstitial type:" prefix, so each entry is a bare network name, in log order.
     */
    private static List<String> triedNetworks() {
        List<String> tried = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AppActivity.TAG)) {
            if (item.msg.startsWith("interstitial type:")) {
                tried.add(item.msg.substring("interstitial type:".length()));
            }
        }
        return tried;
    }
}
