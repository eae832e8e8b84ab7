/*
 * Bundles the inputs of one billing operation: purchases, the activity to run on, product ids and
 * a payload. Both constructors are package-private, so only this package builds one, and there are
 * no setters; the no-argument form leaves every field null.
 */
package jp.melvoza.game.android.purchase;

import android.app.Activity;

import java.util.List;

import jp.melvoza.game.android.purchase.util.Purchase;

public class IabParameter {
    private List<Purchase> purchaseList;
    private Activity activity;
    private List<String> productIds;
    private String payload;

    /* package */IabParameter() {

    }

    /* package */IabParameter(List<Purchase> purchaseList, Activity activity, List<String> productIds, String payload) {
        // The lists are stored as passed, not copied, so later changes by the caller show through
        // the getters.
        this.purchaseList = purchaseList;
        this.activity = activity;
        this.productIds = productIds;
        this.payload = payload;
    }

    /**
     * @return the purchases
     */
    public List<Purchase> getPurchaseList() {
        return purchaseList;
    }

    /**
     * @return the activity
     */
    public Activity getActivity() {
        return activity;
    }

    /**
     * @return the product ids
     */
    public List<String> getProductIds() {
        return productIds;
    }

    /**
     * @return the payload
     */
    public String getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(IabParameter.class.getSimpleName()).append(" [");
        // The lists print through their own toString.
        builder.append("purchases=").append(purchaseList);
        builder.append(", activity=").append(activity);
        builder.append(", productIds=").append(productIds);
        builder.append(", payload=").append(payload);
        builder.append("]");
        return builder.toString();
    }
}
