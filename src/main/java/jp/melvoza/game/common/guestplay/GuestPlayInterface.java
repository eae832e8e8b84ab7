package jp.melvoza.game.common.guestplay;

/**
 * Result of a GuestPlay server call, reported on the UI thread: onSuccess for HTTP 200, otherwise
 * onFailure with the HTTP status (401 for an unknown or invalid guest id, 500 for other failures).
 */
public interface GuestPlayInterface {
    void onSuccess();

    /**
     * Gets the HTTP status itself, such as 401 or 500; 200 goes to onSuccess.
     */
    void onFailure(int httpStatus);
}
