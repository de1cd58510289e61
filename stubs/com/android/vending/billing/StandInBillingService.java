package com.android.vending.billing;

import android.app.PendingIntent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

/**
 * Stand-in for Google Play's billing service, which is not here. It answers unpaid: billing is
 * supported, nothing is owned, product details come from the products (sku to price) its caller
 * gives, a buy intent is refused as cancelled by the user and a consumption as not owned. Only a
 * test's own call to setBuyIntent makes it hand out a buy intent.
 */
public class StandInBillingService extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Map<String, String> prices;
    private PendingIntent buyIntent;

    public StandInBillingService(Map<String, String> prices) {
        this.prices = prices;
    }

    public void setBuyIntent(PendingIntent buyIntent) {
        this.buyIntent = buyIntent;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Every apiVersion and type answers RESULT_OK here, while Play answers 3 for an
        // unsupported version.
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (prices.containsKey(sku)) {
                try {
                    // Only these four fields are set, while Play's details also carry description
                    // and price_amount_micros.
                    details.add(new JSONObject().put("productId", sku).put("type", type)
                            .put("price", prices.get(sku)).put("title", sku).toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Bundle answer = answer(RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        if (buyIntent == null) {
            return answer(RESULT_USER_CANCELED);
        }
        Bundle answer = answer(RESULT_OK);
        answer.putParcelable("BUY_INTENT", buyIntent);
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = answer(RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return RESULT_ITEM_NOT_OWNED;
    }

    private static Bundle answer(int responseCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", responseCode);
        return bundle;
    }
}
