/*
 * Carries the five strings AHGPurchase.checkAuthParam requires, checked in the order clientId,
 * accessToken, asId, asUserId, packageName; the first null or empty one decides the AuthError.
 * There are no setters, so values are fixed at construction, and the no-argument constructor
 * leaves all five null, which checkAuthParam reports as CLIENT_ID.
 */
package jp.melvoza.game.android.purchase;

public class AHGPurchaseAuthInfo {

    private String clientId;
    private String accessToken;
    private String asId;
    private String asUserId;
    private String packageName;

    public AHGPurchaseAuthInfo() {
    }

    public AHGPurchaseAuthInfo(String clientId, String accessToken, String asId, String asUserId, String packageName) {
        this.clientId = clientId;
        this.accessToken = accessToken;
        this.asId = asId;
        this.asUserId = asUserId;
        this.packageName = packageName;
    }

    public String getClientId() {
        return clientId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAsId() {
        return asId;
    }

    public String getAsUserId() {
        return asUserId;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Lists every field by name, in declaration order.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("AHGPuchaseAuthInfo").append(" [");
        builder.append("clientId=").append(clientId);
        builder.append(", accessToken=").append(accessToken);
        builder.append(", asId=").append(asId);
        builder.append(", asUserId=").append(asUserId);
        builder.append(", packageName=").append(packageName);
        builder.append("]");
        return builder.toString();
    }

}
