/*
 * Tests AppActivity's in-app billing against the billing service that AppStart installs, which
 * offers one product priced $1.99. Results are read from lines logged under the
 * GoogleBillingAssistant tag and from Game.told, which records the prices and purchases handed to
 * the game. Most tests first wait for the inventory query to finish, so that billing setup has
 * completed.
 */
package com.pelvevan.montessori;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;

import biz.mitetra.billing.googleinapp.GoogleBillingAssistant;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

public class BillingTest extends LaunchedApp {
    private static final String PRODUCT = "com.pelvevan.montessori.removead";

    @Test
    public void setupTellsTheGameThePricesAndRestoresNothing() throws Exception {
        AppActivity activity = launch();
        // runUntil pumps the main looper while the inventory query runs; no purchase exists, so
        // nothing is restored.
        assertTrue(runUntil(() -> logged("InventoryReceive finished")));
        assertTrue(logged("restored 0"));

        InappHelper.getInventory();
        // The price reaches the game only when getInventory is called.
        assertEquals(Collections.singletonList("price " + PRODUCT + " $1.99"), Game.told);

        // Clearing the log lets the next wait see a new "InventoryReceive finished" line; the game
        // count staying at one shows that the restore does not report the price again.
        ShadowLog.clear();
        assertTrue(assistant(activity).restoreInapps());
        assertTrue(runUntil(() -> logged("InventoryReceive finished")));
        assertEquals(1, Game.told.size());
    }

    @Test
    public void purchasesThatPlayRefusesEndAsFailuresAndTellTheGameNothing() throws Exception {
        AppActivity activity = launch();
        assertTrue(runUntil(() -> logged("InventoryReceive finished")));

        InappHelper.buyProduct(PRODUCT);
        // The subscription start returns true yet is still refused. With the product purchase and
        // the test purchase, that makes three "Unable to buy item" errors.
        assertTrue(assistant(activity).startPurchaseSubscription("com.pelvevan.montessori.sub", activity));
        assistant(activity).startTestPurchaseInapp(false, activity);

        assertEquals(3, ShadowLog.getLogsForTag("GoogleBillingAssistant").stream()
                .filter(item -> item.msg.startsWith("Purchase finished with error: IabResult: Unable to buy item")).count());
        assertTrue(Game.told.isEmpty());
    }

    @Test
    public void aReturnedPurchaseIsRefusedUnlessItsSignatureVerifies() throws Exception {
        AppActivity activity = launch();
        assertTrue(runUntil(() -> logged("InventoryReceive finished")));
        // Giving the service a buy intent lets the purchase reach the intent-sender launch that
        // the shadow records.
        billing.setBuyIntent(PendingIntent.getActivity(activity, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));

        InappHelper.buyProduct(PRODUCT);
        assertNotNull(shadowOf(activity).getLastIntentSenderRequest());
        // A successful result for request code 10001, with purchase data and a signature that the
        // test expects to fail verification.
        Intent data = new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + PRODUCT + "\",\"purchaseToken\":\"t\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
        activity.onActivityResult(10001, Activity.RESULT_OK, data);
        assertTrue(logged("Signature verification failed for sku " + PRODUCT));

        InappHelper.buyProduct(PRODUCT);
        // A cancelled result without data ends as a user cancellation.
        activity.onActivityResult(10001, Activity.RESULT_CANCELED, null);
        assertTrue(logged("Purchase finished with error: IabResult: User canceled."));

        // Pausing and resuming must not deliver either refused purchase to the game.
        controller.pause().resume();
        assertTrue(Game.told.isEmpty());
    }

    @Test
    public void withoutPlayBillingSetupFailsQuietly() throws Exception {
        // Removing the billing component leaves nothing to bind, so setup never completes and no
        // inventory is received.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).removeService(
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"));
        AppActivity activity = launch();

        InappHelper.buyProduct(PRODUCT);

        assertTrue(logged("Purchase finished with error: IabResult: Billing service is not set up."));
        assertFalse(logged("InventoryReceive finished"));
        InappHelper.getInventory();
        assertTrue(Game.told.isEmpty());
    }

    private static GoogleBillingAssistant assistant(AppActivity activity) {
        // Reads AppActivity's private m_billingAssistant by reflection.
        return ReflectionHelpers.getField(activity, "m_billingAssistant");
    }

    private static boolean logged(String text) {
        // Matches a substring of any line logged under the GoogleBillingAssistant tag since the
        // log was last cleared.
        return ShadowLog.getLogsForTag("GoogleBillingAssistant").stream().anyMatch(item -> item.msg.contains(text));
    }
}
