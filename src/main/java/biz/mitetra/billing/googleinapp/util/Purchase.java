/*
 * Parses one purchase JSON from Play into its sku, developer payload and token, and keeps the raw
 * JSON for toString. The item type comes from the caller rather than from the JSON.
 */
package biz.mitetra.billing.googleinapp.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase, from Play's purchase JSON.
 */
public class Purchase {
    private final String itemType;
    private final String sku;
    private final String developerPayload;
    private final String token;
    private final String originalJson;

    public Purchase(String itemType, String originalJson) throws JSONException {
        JSONObject o = new JSONObject(originalJson);
        this.itemType = itemType;
        // getString throws JSONException when productId is missing; IabHelper reports that as a
        // bad response.
        this.sku = o.getString("productId");
        this.developerPayload = o.optString("developerPayload");
        // The token is read from "token", or else from "purchaseToken"; when both are absent it is
        // an empty string.
        this.token = o.optString("token", o.optString("purchaseToken"));
        this.originalJson = originalJson;
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "Purchase(" + itemType + "): " + originalJson;
    }
}
