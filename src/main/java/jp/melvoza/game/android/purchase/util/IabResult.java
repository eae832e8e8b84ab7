package jp.melvoza.game.android.purchase.util;

/**
 * Result of one store billing operation: the store's response code (0 = OK, 1 = user canceled, 7 = item
 * already owned, 8 = item not owned, ...) or one of {@link IabHelper}'s own negative codes, with a
 * message. The message is kept as given, because callers compare it (see the setup failure message).
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Only the store's OK code counts as success; "already owned" (7) and the helper's negative
     * codes are failures too, so a caller that accepts one of them must check getResponse.
     */
    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String toString() {
        return "IabResult: " + message + " (response " + response + ": " + IabHelper.getResponseDesc(response) + ")";
    }
}
