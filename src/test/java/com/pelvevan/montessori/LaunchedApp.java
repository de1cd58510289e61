/*
 * Base class for the app's Robolectric tests. Before each test it resets static singletons,
 * empties Game.told, starts the rich-media server and installs the billing service through
 * AppStart. After each test it destroys any launched activity and stops the server. Tests call
 * launch to build AppActivity through setup, and runUntil to pump the main looper while background
 * threads work. The Game and GameAds shadows replace the game callbacks of InappHelper and
 * AdColonyHelper and record them in one shared list.
 */
package com.pelvevan.montessori;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.StandInBillingService;
import com.pelvevan.sdk.richmedia.AMRichMedia;
import com.pelvevan.sdk.richmedia.RichMediaDownloader;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.RichMediaServer;

/**
 * Base of the tests: the host's part as AppStart does it, AppActivity launched from there, and
 * what the game is told recorded by shadows of its native methods.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LaunchedApp.Game.class, LaunchedApp.GameAds.class})
public abstract class LaunchedApp {
    RichMediaServer server;
    StandInBillingService billing;
    ActivityController<AppActivity> controller;

    @Before
    public void startHost() throws Exception {
        // The app's singletons outlive a test; each test starts from a fresh process's state.
        ReflectionHelpers.setStaticField(AMRichMedia.class, "instance", null);
        ReflectionHelpers.setStaticField(RichMediaDownloader.class, "instance", null);
        // sInappList is reset as well, so product data from one test does not carry into the next.
        ReflectionHelpers.setStaticField(InappHelper.class, "sInappList", null);
        Game.told.clear();
        // Server and billing are in place before any test calls launch.
        server = AppStart.startServer();
        billing = AppStart.installBilling();
    }

    AppActivity launch() {
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        return controller.get();
    }

    @After
    public void stopHost() {
        // controller is null when a test never launched the activity or has already destroyed it.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /**
     * Runs the main looper until the condition holds, for ten seconds at most.
     */
    static boolean runUntil(BooleanSupplier done) throws InterruptedException {
        // Each round sleeps 50 ms for background threads, then advances the main looper by 50 ms.
        // The final check returns true if the condition turned true during the last round.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return done.getAsBoolean();
    }

    @Implements(InappHelper.class)
    public static class Game {
        /**
         * Static and shared by both shadows, so prices, purchases and ended videos appear in the
         * order they happened.
         */
        static final List<String> told = new ArrayList<>();

        @Implementation
        protected static void setProductPrice(String sku, String price) {
            told.add("price " + sku + " " + price);
        }

        @Implementation
        protected static void inappBuyed(String inappId) {
            told.add("bought " + inappId);
        }
    }

    @Implements(AdColonyHelper.class)
    public static class GameAds {
        @Implementation
        protected static void videoEnded() {
            Game.told.add("video ended");
        }
    }
}
