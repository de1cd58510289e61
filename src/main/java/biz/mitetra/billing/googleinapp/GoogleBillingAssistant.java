/*
 * Wraps the in-app billing helper so an activity can set up billing, buy products or subscriptions
 * and get back owned purchases. onActivityCreate builds the helper and starts async setup, and a
 * successful setup queries the inventory. Results come back through the listener fields, which
 * route purchases to onPurchase and inventories to onRestore and onInventoryReceive. A preference
 * flag records that one inventory query has succeeded, and send_restore_listener decides whether
 * the next inventory result is reported to the transaction listener as a restore. Every other
 * public method relies on onActivityCreate having run first, and none may be used after onDestroy.
 */
package biz.mitetra.billing.googleinapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import biz.mitetra.billing.googleinapp.util.IabHelper;
import biz.mitetra.billing.googleinapp.util.IabResult;
import biz.mitetra.billing.googleinapp.util.Inventory;
import biz.mitetra.billing.googleinapp.util.Purchase;

import com.pelvevan.montessori.InappHelper;

import java.util.ArrayList;
import java.util.List;

public class GoogleBillingAssistant {
	private static final String TAG = "GoogleBillingAssistant";
	private final boolean logging;
	/**
	 * Request code given to launchPurchaseFlow; onActivityResult passes every result to the
	 * helper, which decides whether it matches.
	 */
	static final int RC_REQUEST = 10001;
	private List<String> sMoreSkus = null;
	// The helper object
	private IabHelper mHelper;
	/**
	 * The one SKU that is kept rather than consumed, so it stays owned across restores.
	 */
	private static final String UNLOCK_SKU = "com.pelvevan.mashagame.unlockmap";
	/**
	 * Set to true after the first successful inventory query and read to decide whether a query
	 * counts as a restore.
	 */
	private static final String PREFF_IS_RESTORED = "inapp.is_restored";
	private static final String PREFF_NAME = "biz.mitetra.billing.googleinapp";
	private SharedPreferences mSharedPreferences;
	private InappHelper.InappTransactionListener mTransactionListener;
	
	public GoogleBillingAssistant(){
		this(false);
	}
	
	public GoogleBillingAssistant(boolean _logging){
		logging = _logging;
	}
	
	public GoogleBillingAssistant(boolean _logging, InappHelper.InappTransactionListener pListener){
		logging = _logging;
		mTransactionListener = pListener;
	}
	
	/**
	 * Returns false only for UNLOCK_SKU, ignoring case, so "android.test.purchased" would be
	 * consumed and the unlock SKU in any letter case would not.
	 */
	private boolean shouldConsumeSku(String sku){
		return !sku.equalsIgnoreCase(UNLOCK_SKU);
	}

	/**
	 * A successful consumable purchase is consumed asynchronously, and the listener is told the
	 * SKU on any success, including the unlock SKU that is not consumed.
	 */
	protected void onPurchase(boolean purchaseSuccess, Purchase purchase) {
		Log.d(TAG, "Purchase finished: success = " + purchaseSuccess + ", purchase: " + purchase);
		boolean needConsume = true;
		if (purchase != null){
			needConsume = shouldConsumeSku(purchase.getSku());
			Log.d(TAG, "SKU = "+purchase.getSku() + " need consume = "+needConsume);
		}
		if (purchaseSuccess && needConsume) {
			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		}
		if(mTransactionListener != null && purchaseSuccess)
			mTransactionListener.inappTransactionComplete(purchase.getSku());
	}

	/**
	 * Reduces the inventory to a list of SKUs for the transaction listener; nothing is sent on
	 * failure or without a listener.
	 */
	protected void onRestore(boolean restoreSuccess, Inventory inventory) {
		Log.d(TAG, "Restore finished: " + inventory);
		if (restoreSuccess) {
			List<Purchase> purchaseList = inventory.getAllPurchases();
			if(mTransactionListener != null){
				List<String> inapps = new ArrayList<String>();
				for (Purchase p : purchaseList) {
		            inapps.add(p.getSku());
		        }
				if(restoreSuccess)
					mTransactionListener.inappRestoreComplete(inapps);
			}
		}
	}

	/**
	 * Drops purchases of the unlock SKU, consumes all the rest in one async call, then hands the
	 * whole inventory to InappHelper so prices can be sent on.
	 */
	protected void onInventoryReceive(boolean inventorySuccess, Inventory inventory) {
		Log.d(TAG, "InventoryReceive finished: " + inventory);
		List<Purchase> purchaseList = inventory.getAllPurchases();
		List<Purchase> removeInapps = new ArrayList<Purchase>();
		for (Purchase p : purchaseList) {
            if(!shouldConsumeSku(p.getSku())){
            	removeInapps.add(p);
            }
        }
		purchaseList.removeAll(removeInapps);
		mHelper.consumeAsync(purchaseList, mConsumeMultiFinishedListener);
		InappHelper.updateInventory(inventory);
	}
	
	public final void onActivityCreate(Context context, String base64EncodedPublicKey){
		onActivityCreate(context, base64EncodedPublicKey, null, false);
	}
	
	public final void onActivityCreate(Context context, String base64EncodedPublicKey, List<String> moreSkus){
		onActivityCreate(context, base64EncodedPublicKey, moreSkus, false);
	}
	
	public final void onActivityCreate(Context context,  String base64EncodedPublicKey, boolean _need_restore){
		onActivityCreate(context, base64EncodedPublicKey, null, _need_restore);
	}
	
	
	/**
	 * Stores the extra SKUs used by later queries, creates the helper and opens the preferences;
	 * setup finishes later on a callback.
	 */
	public final void onActivityCreate(Context context,  String base64EncodedPublicKey, List<String> moreSkus,
			boolean _need_restore){
		
		final boolean need_restore = _need_restore;
		this.sMoreSkus = moreSkus;
		if (logging)
			Log.d(TAG, "Creating IAB helper.");
		mHelper = new IabHelper(context, base64EncodedPublicKey);

		mHelper.enableDebugLogging(logging);
		
		mSharedPreferences = context.getSharedPreferences(PREFF_NAME, Context.MODE_PRIVATE);
		
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (logging)
					Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					if (logging)
						Log.w(TAG, "Problem setting up in-app billing: " + result);
					return;
				}
				if (logging)
					Log.d(TAG, "Setup successful.");

				// IAB is fully set up. Now, let's get an inventory of
				// stuff we own.
				if(!mSharedPreferences.getBoolean(PREFF_IS_RESTORED, false)){
					// When the flag is still false this read gives false, so the next line sets
					// send_restore_listener to true whatever need_restore is; when the flag is
					// true the field keeps its value.
					send_restore_listener = mSharedPreferences.getBoolean(PREFF_IS_RESTORED, false);
					send_restore_listener = !send_restore_listener || need_restore;
				}
				else
				{
					if (logging)
						Log.d(TAG, "Skip querying inventory.");
				}
				
				if (logging)
					Log.d(TAG, "Querying inventory.");
				// Passing true asks for SKU details as well, for the SKUs in sMoreSkus.
				mHelper.queryInventoryAsync(true, sMoreSkus, mGotInventoryListener);
			}

		});

	}
	
	/**
	 * Returns false when the helper does not handle the request, leaving the caller to process it.
	 */
	public final boolean onActivityResult( int requestCode, int resultCode, Intent data){
		if (logging)
			Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			return false;
		} else {
			if (logging)
				Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
		
		return true;
	}
	
	/**
	 * Releases the helper's resources; mHelper is null afterwards.
	 */
	public final void onDestroy(){
		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;
	}
	
	public final void startPurchaseInapp(String inappId, String payload, Activity activity){
		if (logging) {
			Log.d(TAG, "startPurchaseInapp() " + inappId);
		}
		mHelper.launchPurchaseFlow(activity, inappId, RC_REQUEST,
				mPurchaseFinishedListener, payload);
	}
	
	public final void startPurchaseInapp(String inappId, Activity activity){
		startPurchaseInapp(inappId, "", activity);
	}
	
	/**
	 * Returns false without starting a flow when the device does not support subscriptions; "subs"
	 * marks the item as a subscription.
	 */
	public final boolean startPurchaseSubscription(String subscriptionId, Activity activity){
		if(!mHelper.subscriptionsSupported()){
			return false;
		}
		String payload = "";
		if (logging) {
			Log.d(TAG, "startPurchaseSubscription() " + subscriptionId);
		}
		mHelper.launchPurchaseFlow(activity, subscriptionId,
                "subs",
                RC_REQUEST, mPurchaseFinishedListener, payload);
		return true;
	}
	
	/**
	 * Buys one of Google Play's static test products, which return a canned purchased or refunded
	 * result.
	 */
	public final void startTestPurchaseInapp(boolean isRefunded, Activity activity){
		startPurchaseInapp(isRefunded ? "android.test.refunded" : "android.test.purchased", activity);
	}
	
	/**
	 * Decides whether the next inventory result is reported as a restore; set by the setup
	 * callback and by restoreInapps, read in mGotInventoryListener.
	 */
	private boolean send_restore_listener = false;
	
	/**
	 * Queries only if no query has succeeded yet or extra SKUs are set; for example, after one
	 * successful query with sMoreSkus null it returns false and sends no query.
	 */
	public final boolean restoreInapps(){
		if(!mSharedPreferences.getBoolean(PREFF_IS_RESTORED, false) || sMoreSkus!=null){
			if (logging)
				Log.d(TAG, "Querying inventory.");
			// A restore is reported only when no earlier query succeeded.
			send_restore_listener = !mSharedPreferences.getBoolean(PREFF_IS_RESTORED, false);
			mHelper.queryInventoryAsync(false, sMoreSkus, mGotInventoryListener);
			return true;
		}
		return false;
	}

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result,
				Purchase purchase) {
			// A null result counts as a failure rather than being dereferenced.
			boolean purchaseSuccess = result != null && result.isSuccess()
					&& verifyDeveloperPayload(purchase);
			if (!purchaseSuccess || purchase == null)
				Log.w(TAG, "Purchase finished with error: " + result);

			onPurchase(purchaseSuccess, purchase);

		}
	};

	private boolean verifyDeveloperPayload(Purchase purchase) {
		purchase.getDeveloperPayload();
		return true;
	}

	/**
	 * Handles every inventory query: marks the restore flag, reports owned purchases as a restore
	 * when asked, and consumes and prices items when extra SKUs are set.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			boolean inventorySuccess = result.isSuccess();

			if (inventorySuccess
					&& inventory != null) {

				if(inventorySuccess){
					if(mSharedPreferences != null)
						mSharedPreferences.edit().putBoolean(PREFF_IS_RESTORED, true).commit();
					
				}
				
				if(send_restore_listener){
					// Copies each purchase and its SKU details into a new inventory; onRestore
					// runs only if at least one purchase was found.
					Inventory ninventory = new Inventory();
					List<Purchase> purchaseList = inventory.getAllPurchases();
					for(Purchase p : purchaseList){
						ninventory.addPurchase(p);
						ninventory.addSkuDetails(inventory.getSkuDetails(p.getSku()));
					}
					Log.d(TAG, "restored "+inventory.getAllPurchases().size());
					if(ninventory.getAllPurchases().size() > 0)
						onRestore(inventorySuccess, ninventory);
				}
				// Consumption and the price update happen only when extra SKUs were given at
				// setup.
				if (sMoreSkus != null)
					onInventoryReceive(inventorySuccess, inventory);

			} else {
				Log.w(TAG,
						"Restoring purchases finished with error: " + result);
			}

		}
	};

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished (do nothing). Purchase: "
					+ purchase + ", result: " + result);
		}
	};

	IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {

		@Override
		public void onConsumeMultiFinished(List<Purchase> purchases,
				List<IabResult> results) {
			Log.d(TAG, "Consumption of multi finished (do nothing). Purchase count:"
					+ purchases.size() + ", results count:" + results.size());
		}
		
	};
}
