package jp.melvoza.game.android.purchase.util;

import java.util.HashMap;
import java.util.Map;

/**
 * What {@link IabHelper#queryInventoryAsync} found: the store's details of the asked SKUs and the items
 * the user owns (bought and not yet consumed), each by SKU.
 */
public class Inventory {
    /**
     * Keyed by SKU, so a second entry for the same SKU replaces the first one.
     */
    private final Map<String, SkuDetails> skuMap = new HashMap<>();
    private final Map<String, Purchase> purchaseMap = new HashMap<>();

    Inventory() {
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    /**
     * Null when no unconsumed purchase of this SKU is known; hasPurchase tells this apart without
     * a null check.
     */
    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchaseMap.containsKey(sku);
    }

    public boolean hasSkuDetails(String sku) {
        return skuMap.containsKey(sku);
    }

    /**
     * Package-private: only code in this package fills an inventory.
     */
    void addSkuDetails(SkuDetails details) {
        skuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }

    public String toString() {
        return "Inventory [skus=" + skuMap.keySet() + ", purchases=" + purchaseMap.keySet() + "]";
    }
}
