package jp.melvoza.game.android.purchase.result;

import java.util.Arrays;

import jp.melvoza.game.android.purchase.api.PurchaseApiResponse;

/**
 * Holds the coin products that are on sale (those the server lists at the price the store has) and the
 * server's campaign information. Both stay null until set.
 */
public class ProductInfo {
    /**
     * Products stays null until the caller sets it, and empty means nothing is on sale.
     */
    private Product[] products;
    private PurchaseApiResponse.CampaignInfo campaignInfo;

    public Product[] getProducts() {
        return products;
    }

    public void setProducts(Product[] products) {
        this.products = products;
    }

    public PurchaseApiResponse.CampaignInfo getCampaignInfo() {
        return campaignInfo;
    }

    public void setCampaignInfo(PurchaseApiResponse.CampaignInfo campaignInfo) {
        this.campaignInfo = campaignInfo;
    }

    /**
     * Arrays.toString prints "null" for unset products, so logging never throws here.
     */
    public String toString() {
        return "ProductInfo [products=" + Arrays.toString(products) + ", campaignInfo=" + campaignInfo + "]";
    }
}
