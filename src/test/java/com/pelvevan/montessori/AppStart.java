package com.pelvevan.montessori;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;
import com.pelvevan.sdk.jsonrpc.JsonRpcRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Collections;

import server.RichMediaServer;

/**
 * Starts the app as its host would, with the stand-ins in place of the outside services: the
 * rich-media server on this machine, Play's billing service on the device, then AppActivity. It
 * prints the log, lets the app run for some seconds, and ends it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * The action the billing client binds with. installBilling registers the component under it.
     */
    static final String BILLING_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

    @Test
    public void start() throws Exception {
        // The log goes to standard output so that a run can be watched.
        ShadowLog.stream = System.out;
        RichMediaServer server = startServer();
        installBilling();
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
        // Eight seconds, so that server replies and billing setup reach the main thread before
        // shutdown.
        runMainLooper(8);
        app.pause().stop().destroy();
        server.stop();
    }

    /**
     * Starts the rich-media server stand-in and points the SDK at it.
     */
    static RichMediaServer startServer() throws Exception {
        RichMediaServer server = new RichMediaServer();
        // The SDK reads its address from this system property. A test that changes it must restore
        // it.
        System.setProperty(JsonRpcRequest.URL_PROPERTY, server.start());
        return server;
    }

    /**
     * Makes the billing stand-in the device's billing service, with the app's product at a price.
     */
    static StandInBillingService installBilling() {
        StandInBillingService billing = new StandInBillingService(
                Collections.singletonMap("com.pelvevan.montessori.removead", "$1.99"));
        ComponentName component = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        // The package manager must know the service and its filter, or the bind intent resolves to
        // nothing.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForService(component, new IntentFilter(BILLING_ACTION));
        // Binding with the billing action in Play's package returns this billing object's binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BILLING_ACTION).setPackage("com.android.vending"), component, billing);
        return billing;
    }

    /**
     * Runs the main looper for some seconds, so that work done on other threads comes back.
     */
    static void runMainLooper(int seconds) throws InterruptedException {
        // Ten 100 ms steps per second. For 8 seconds that is 80 real sleeps, each followed by 100
        // ms of looper time.
        for (int i = 0; i < seconds * 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
