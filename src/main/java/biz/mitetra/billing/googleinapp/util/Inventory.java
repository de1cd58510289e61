package biz.mitetra.billing.googleinapp.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a query found: the owned purchases and the products' details, by sku.
 */
public class Inventory {
    private final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
    /**
     * Keyed by sku, so a later purchase or detail of the same sku replaces the earlier one.
     */
    private final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public List<SkuDetails> getAllSkus() {
        // A copy; changing it leaves the inventory alone. Order follows the map, not the query.
        return new ArrayList<SkuDetails>(skuMap.values());
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(purchaseMap.values());
    }

    public void addSkuDetails(SkuDetails details) {
        // A restore query without product details has none for its purchases.
        if (details != null) {
            skuMap.put(details.getSku(), details);
        }
    }

    public void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }

    @Override
    public String toString() {
        return "Inventory{skus=" + skuMap.keySet() + ", purchases=" + purchaseMap.keySet() + "}";
    }
}
