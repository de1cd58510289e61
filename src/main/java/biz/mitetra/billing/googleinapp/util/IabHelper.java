/*
 * Talks to Play's in-app billing service over a bound connection. startSetup binds the service and
 * records whether subscriptions are supported, and the later calls need that binding to be in
 * place. A purchase runs in two halves. launchPurchaseFlow stores the request code, listener and
 * item type, and handleActivityResult, fed the activity's result, matches that code, clears the
 * listener and checks the returned signature. Inventory queries and consumes each run on a new
 * thread and post their answers to the main thread through mainHandler. dispose unbinds and drops
 * any pending purchase listener.
 */
package biz.mitetra.billing.googleinapp.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of Google Play's in-app billing service, API version 3. Every purchase's signature is
 * verified against the app's public key; a purchase that fails the check is refused.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";
    private static final int API_VERSION = 3;

    /**
     * Codes 0 and 3 are Play's own; the negative codes are made by this class and are kept apart
     * from Play's response codes.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    private final Context context;
    private final String base64PublicKey;
    /**
     * The background threads of queryInventoryAsync and consumeAsync post their listener calls
     * here, so listeners run on the main thread whichever thread started the work.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLogging;
    /**
     * Set when the connection comes up and cleared on disconnect or dispose; launchPurchaseFlow
     * and consume check it for null before calling Play.
     */
    private IInAppBillingService service;
    private ServiceConnection serviceConnection;
    /**
     * Stays false until setup's subscription check returns OK. It gates subscription purchases and
     * the subscription half of an inventory query.
     */
    private boolean subscriptionsSupported;

    /**
     * These three fields hold the single purchase in flight; a second launchPurchaseFlow
     * overwrites them, so only the latest flow's result is matched.
     */
    private int requestCode;
    private String purchasingItemType;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        // Holding the application context means the helper keeps no activity alive, and
        // bindService and unbindService run on the same context.
        this.context = context.getApplicationContext();
        this.base64PublicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    /**
     * Binds Play's billing service and checks in-app and subscription support. The listener hears
     * the outcome, a failure when the service can't be had.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Naming the Play Store package makes the intent explicit, which bindService requires on
        // recent Android versions, and resolves it only to Play's service.
        serviceIntent.setPackage("com.android.vending");
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                logDebug("Billing service connected.");
                service = IInAppBillingService.Stub.asInterface(binder);
                String packageName = context.getPackageName();
                try {
                    // In-app support is checked first; a non-OK code ends setup with Play's code
                    // and leaves subscriptionsSupported false.
                    int response = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "In-app billing not supported."));
                        return;
                    }
                    // Subscription support is only recorded. A non-OK answer still lets setup
                    // succeed.
                    subscriptionsSupported = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS)
                            == BILLING_RESPONSE_RESULT_OK;
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                    return;
                }
                // onServiceConnected runs again whenever the system reconnects the service, so the
                // setup listener can hear more than one result.
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Until a reconnect, purchases and consumes report BILLING_UNAVAILABLE.
                service = null;
            }
        };
        // bindService is only tried when some service matches the intent, because &&
        // short-circuits. When binding fails, the connection is dropped so that dispose does not
        // unbind something never bound.
        boolean bound = !context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
                && context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (!bound) {
            serviceConnection = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public boolean subscriptionsSupported() {
        return subscriptionsSupported;
    }

    /**
     * Unbinds only when a binding was made. Clearing purchaseListener makes any late
     * handleActivityResult return false.
     */
    public void dispose() {
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
        }
        serviceConnection = null;
        service = null;
        purchaseListener = null;
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        // Defaults the item type to ITEM_TYPE_INAPP.
        launchPurchaseFlow(activity, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    /**
     * Asks Play for a buy intent and starts it for the result, which
     * {@link #handleActivityResult(int, int, Intent)} then reads; a failure is reported at once.
     */
    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        // The subscription check comes before the service check, so a subscription purchase
        // without support is refused even when the service is bound.
        if (itemType.equals(ITEM_TYPE_SUBS) && !subscriptionsSupported) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE,
                    "Subscriptions are not available."), null);
            return;
        }
        if (service == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service is not set up."), null);
            return;
        }
        try {
            logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
            // extraData travels with the purchase and comes back in its JSON as developerPayload,
            // which Purchase reads.
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, extraData);
            // A buy-intent bundle with no RESPONSE_CODE counts as OK; see getResponseCode.
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // The flow state is stored only after Play has granted a buy intent, just before the
            // intent starts, so that handleActivityResult can match the result it produces.
            this.requestCode = requestCode;
            this.purchaseListener = listener;
            this.purchasingItemType = itemType;
            // An empty fill-in intent is passed, with zero flag masks and no extra flags.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Reads the result of the purchase flow started with this request code.
     *
     * @return false when the result is for another request
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for another request code, or those arriving with no purchase pending, are handed
        // back as false so the activity can handle them itself.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // The listener is cleared before any callback. Each flow therefore reports once, and a
        // repeated result for the same code returns false.
        purchaseListener = null;
        // A cancel is reported before the data is inspected, since a cancelled flow may deliver no
        // data.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
            return true;
        }
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // As with the buy intent, a missing RESPONSE_CODE in the extras counts as OK.
        int response = getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // The checks run in order: activity result code, then Play's code, then the presence of
        // both strings. The first failing check decides the reported code.
        if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
        } else if (purchaseData == null || signature == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                    "IAB returned null purchaseData or dataSignature"), null);
        } else {
            Purchase purchase;
            try {
                // The JSON is parsed before the signature is checked, so that a verification
                // failure can name the sku; unparsable data is reported as BAD_RESPONSE with no
                // purchase.
                purchase = new Purchase(purchasingItemType, purchaseData);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            // On a failed check the parsed purchase is still passed to the listener, together with
            // VERIFICATION_FAILED, so listeners must look at the result code.
            if (!verifyPurchase(purchaseData, signature)) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed for sku " + purchase.getSku()), purchase);
            } else {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            }
        }
        return true;
    }

    /**
     * Off the main thread: the owned purchases, verified, and the details of the owned and the
     * more skus; the listener hears the answer on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        // Each call starts its own thread. The inventory is used only by that thread until it is
        // posted to the listener.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The result starts as success, and the first non-OK code from any step replaces
                // it.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                final Inventory inventory = new Inventory();
                try {
                    // Each step runs only if the previous one returned OK. For example, if the
                    // in-app details query returns a non-OK code, both subscription steps are
                    // skipped and that code becomes the result.
                    int response = queryPurchases(inventory, ITEM_TYPE_INAPP);
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                        response = querySkuDetails(inventory, ITEM_TYPE_INAPP, moreSkus);
                    }
                    if (response == BILLING_RESPONSE_RESULT_OK && subscriptionsSupported) {
                        response = queryPurchases(inventory, ITEM_TYPE_SUBS);
                        if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                            response = querySkuDetails(inventory, ITEM_TYPE_SUBS, moreSkus);
                        }
                    }
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        result = new IabResult(response, "Error refreshing inventory.");
                    }
                } catch (RemoteException | JSONException | RuntimeException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
                }
                final IabResult finalResult = result;
                // The inventory is handed over even on failure, holding whatever was added before
                // the failing step.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The consume runs on this background thread; only the listener call is posted to
                // the main thread.
                final IabResult result = consume(purchase);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<IabResult> results = new ArrayList<IabResult>();
                // Purchases are consumed one after another in list order, so results.get(i)
                // belongs to purchases.get(i).
                for (Purchase purchase : purchases) {
                    results.add(consume(purchase));
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeMultiFinished(purchases, results);
                    }
                });
            }
        }).start();
    }

    private IabResult consume(Purchase purchase) {
        // Only in-app items can be consumed; a subscription is refused without calling Play.
        if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Items of type '" + purchase.getItemType() + "' can't be consumed.");
        }
        // The field is read once into a local, so the null check and the call use the same
        // reference even if the main thread clears the field in between.
        IInAppBillingService billing = service;
        if (billing == null) {
            return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service is not set up.");
        }
        try {
            int response = billing.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
            return response == BILLING_RESPONSE_RESULT_OK
                    ? new IabResult(response, "Successful consume of sku " + purchase.getSku())
                    : new IabResult(response, "Error consuming sku " + purchase.getSku());
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
        }
    }

    private int queryPurchases(Inventory inventory, String itemType) throws RemoteException, JSONException {
        String continuationToken = null;
        do {
            // Passing a null token asks for the first page. Each later page uses the token
            // returned by the page before.
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), itemType, continuationToken);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The data and signature lists are parallel, matched by index.
            for (int i = 0; i < purchaseDataList.size(); i++) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                // A purchase that fails the check is logged and left out of the inventory.
                // Inventory keys purchases by sku, so a repeated sku replaces the earlier one.
                if (verifyPurchase(purchaseData, signature)) {
                    inventory.addPurchase(new Purchase(itemType, purchaseData));
                } else {
                    Log.w(TAG, "Purchase signature verification failed, purchase left out: " + purchaseData);
                }
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continuationToken != null && !continuationToken.isEmpty());
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(Inventory inventory, String itemType, List<String> moreSkus)
            throws RemoteException, JSONException {
        // The owned skus of this type come first, then the extra skus not already listed. For
        // example, owned [a] plus more [a, b] gives [a, b].
        ArrayList<String> skus = new ArrayList<String>();
        for (Purchase purchase : inventory.getAllPurchases()) {
            if (itemType.equals(purchase.getItemType())) {
                skus.add(purchase.getSku());
            }
        }
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skus.contains(sku)) {
                    skus.add(sku);
                }
            }
        }
        // When there is nothing to ask about, the method reports OK without calling Play.
        if (skus.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), itemType, query);
        int response = getResponseCode(details);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return response;
        }
        // Each entry is one product's JSON. A malformed entry throws JSONException, which ends the
        // whole inventory query.
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            inventory.addSkuDetails(new SkuDetails(itemType, json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * @return true only when the signature is a valid SHA1withRSA signature of the data by the
     * app's public key
     */
    private boolean verifyPurchase(String signedData, String signature) {
        try {
            // The key is decoded on every call. Any exception, such as a bad key, bad Base64 or a
            // null signature, ends in false.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The data is hashed as Play sent it, as UTF-8 bytes, so it must not be reformatted
            // before this check.
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "Signature not verified: " + e);
            return false;
        }
    }

    private static int getResponseCode(Bundle bundle) {
        // A null bundle also yields OK.
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        if (code == null) {
            // Play leaves the code out when it is OK.
            return BILLING_RESPONSE_RESULT_OK;
        }
        // Play may send the code as a Long or an Integer. For example, Long 7 becomes int 7, while
        // any other type throws ClassCastException.
        return code instanceof Long ? (int) ((Long) code).longValue() : (Integer) code;
    }

    private void logDebug(String message) {
        if (debugLogging) {
            Log.d(TAG, message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }
}
