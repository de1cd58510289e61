/*
 * Parses one product's JSON from Play into its sku and price, keeping the raw JSON and the
 * caller's item type for toString.
 */
package biz.mitetra.billing.googleinapp.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details, from Play's JSON.
 */
public class SkuDetails {
    private final String itemType;
    private final String sku;
    private final String price;
    private final String json;

    public SkuDetails(String itemType, String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        this.itemType = itemType;
        // A missing productId throws JSONException; a missing price gives an empty string.
        this.sku = o.getString("productId");
        this.price = o.optString("price");
        this.json = json;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "SkuDetails(" + itemType + "): " + json;
    }
}
