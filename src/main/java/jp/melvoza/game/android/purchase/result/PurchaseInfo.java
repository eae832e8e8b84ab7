package jp.melvoza.game.android.purchase.result;

/**
 * Holds what is known about one bought item: the purchase's item type and order id, and the store's
 * details of the SKU (type, price as digits such as "120", title, description). The no-argument
 * constructor leaves every field null; it stands for a product the store does not know.
 */
public class PurchaseInfo {
    private String itemType;
    private String orderId;
    private String sku;
    private String type;
    private String price;
    private String title;
    private String description;
    private String developerPayload;

    /**
     * Every getter returns null on this instance, so callers must treat null price and title as an
     * unknown product.
     */
    public PurchaseInfo() {
    }

    /**
     * Eight String parameters in a row: swapping two compiles silently, so keep callers in this
     * order.
     */
    public PurchaseInfo(String itemType, String orderId, String sku, String type, String price, String title,
                        String description, String developerPayload) {
        this.itemType = itemType;
        this.orderId = orderId;
        this.sku = sku;
        this.type = type;
        this.price = price;
        this.title = title;
        this.description = description;
        this.developerPayload = developerPayload;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    /**
     * Digits only, such as "120", never a formatted currency string.
     */
    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("PurchaseInfo [");
        sb.append("itemType=").append(itemType);
        sb.append(", orderId=").append(orderId);
        sb.append(", sku=").append(sku);
        sb.append(", type=").append(type);
        sb.append(", price=").append(price);
        sb.append(", title=").append(title);
        sb.append(", description=").append(description);
        sb.append(", developerPayload=").append(developerPayload);
        sb.append("]");
        return sb.toString();
    }
}
