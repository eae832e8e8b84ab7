package jp.melvoza.game.android.purchase.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item of the store's catalogue, read from an entry of the DETAILS_LIST the store answers:
 * productId, type, price (localized, e.g. "￥120"), title and description.
 */
public class SkuDetails {
    private final String sku;
    private final String type;
    private final String price;
    private final String title;
    private final String description;
    /**
     * Kept as received so that toString shows the full entry.
     */
    private final String json;

    public SkuDetails(String json) throws JSONException {
        // A malformed entry throws here; an entry that only lacks fields still builds, with those
        // fields "".
        JSONObject o = new JSONObject(json);
        this.json = json;
        this.sku = o.optString("productId");
        // An entry without a type is taken as an in-app item.
        this.type = o.optString("type", IabHelper.ITEM_TYPE_INAPP);
        this.price = o.optString("price");
        this.title = o.optString("title");
        this.description = o.optString("description");
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String toString() {
        return "SkuDetails:" + json;
    }
}
