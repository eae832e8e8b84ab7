package jp.melvoza.game.android.purchase.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: the purchase data JSON (orderId, packageName, productId,
 * purchaseTime, purchaseState, developerPayload, purchaseToken) and its signature. The original JSON is
 * kept as received, because the server verifies the signature over exactly those bytes.
 */
public class Purchase {
    private final String itemType;
    private final String originalJson;
    private final String signature;
    private final String orderId;
    private final String sku;
    private final String developerPayload;
    private final String token;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        // Missing data is reported as a JSONException, so callers handle it the same way as
        // malformed JSON.
        if (jsonPurchaseInfo == null) {
            throw new JSONException("No purchase data.");
        }
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        // optString yields "" for an absent field, so orderId, sku and developerPayload are empty,
        // never null, when the store leaves them out.
        this.orderId = o.optString("orderId");
        this.sku = o.optString("productId");
        this.developerPayload = o.optString("developerPayload");
        // Prefers purchaseToken and falls back to "token"; if both are absent the token is "",
        // which consumeAsync would then hand to the store.
        this.token = o.optString("purchaseToken", o.optString("token"));
    }

    public String getItemType() {
        return itemType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    /**
     * The token {@link IabHelper#consumeAsync} hands to the store.
     */
    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
