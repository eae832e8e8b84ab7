/*
 * Holds an account balance, its purchased and earned parts, and closed and disabled flags. Values
 * are set once through the full constructor and only read afterwards, and toString gives a
 * one-line dump for logs.
 */
package jp.melvoza.game.android.purchase.result;

public class Balance {
    /**
     * Boxed, so an instance made with the empty constructor returns null from each amount getter,
     * while the two flags default to false.
     */
    private Integer balance;
    private Integer purchasedBalance;
    private Integer earnedBalance;
    private boolean closed;
    private boolean disabled;

    public Balance() {
    }

    public Balance(int balance, int purchasedBalance, int earnedBalance, boolean closed, boolean disabled) {
        this.balance = balance;
        this.purchasedBalance = purchasedBalance;
        this.earnedBalance = earnedBalance;
        this.closed = closed;
        this.disabled = disabled;
    }

    public Integer getBalance() {
        return balance;
    }

    public Integer getPurchasedBalance() {
        return purchasedBalance;
    }

    public Integer getEarnedBalance() {
        return earnedBalance;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isDisabled() {
        return disabled;
    }

    /**
     * Null amounts print as "null", e.g. "Balance [balance=null, ..., closed=false,
     * disabled=false]".
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Balance [");
        sb.append("balance=").append(balance);
        sb.append(", purchasedBalance=").append(purchasedBalance);
        sb.append(", earnedBalance=").append(earnedBalance);
        sb.append(", closed=").append(closed);
        sb.append(", disabled=").append(disabled);
        sb.append("]");
        return sb.toString();
    }
}
