/*
 * Carries one product's id, amount, yen price and the Purchase it relates to. The four-argument
 * constructor fills them, getters read them, and toString nests the Purchase's own text.
 */
package jp.melvoza.game.android.purchase.result;

import jp.melvoza.game.android.purchase.util.Purchase;

public class Product {
    private String productId;
    /**
     * Amount and price are boxed, so they read as null after the empty constructor, while the int
     * constructor always fills them.
     */
    private Integer amount;
    private Integer priceJPY;
    private Purchase purchase;

    public Product() {
    }

    public Product(String productId, int amount, int priceJPY, Purchase purchase) {
        this.productId = productId;
        this.amount = amount;
        this.priceJPY = priceJPY;
        this.purchase = purchase;
    }

    public String getProductId() {
        return productId;
    }

    public Integer getAmount() {
        return amount;
    }

    public Integer getPriceJPY() {
        return priceJPY;
    }

    public Purchase getPurchase() {
        return purchase;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Product [");
        sb.append("productId=").append(productId);
        sb.append(", amount=").append(amount);
        sb.append(", priceJPY=").append(priceJPY);
        sb.append(", purchase=").append(purchase);
        sb.append("]");
        return sb.toString();
    }
}
