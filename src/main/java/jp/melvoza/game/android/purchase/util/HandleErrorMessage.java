/*
 * Builds error strings by adding a header in front and an area number at the end, and fills
 * MessageFormat patterns. On failure each method logs a warning under the caller's tag and returns
 * the unformatted input.
 */
package jp.melvoza.game.android.purchase.util;

import java.text.MessageFormat;

import jp.melvoza.game.android.purchase.log.Logger;

public class HandleErrorMessage {

    public static String knownErrorMessage(final String TAG, final String errorMessage, int area) {
        return errorMessage(TAG, "(Error): ", errorMessage, area);
    }

    public static String unknownErrorMessage(final String TAG, final String errorMessage, int area) {
        return errorMessage(TAG, "(Unknown Error): ", errorMessage, area);
    }

    /**
     * Example: header "(Error): ", message "timeout" and area 3 give "(Error): timeout (3)".
     */
    public static String errorMessage(final String TAG, final String messageHeader, final String errorMessage, int area) {
        String ret = errorMessage;
        try {
            ret = messageHeader + errorMessage + " (" + area + ")";
        } catch (Exception e) {
            Logger.w(TAG, e.getMessage());
        }
        return ret;
    }


    /**
     * A malformed pattern makes MessageFormat throw, and the pattern comes back unchanged; "{0}
     * coins" with 5 gives "5 coins".
     */
    public static String messageFormat(final String TAG, String message, Object... args) {
        try {
            message = MessageFormat.format(message, args);
        } catch (Exception e) {
            Logger.w(TAG, "**** MessageFormat Error: " + message);
        }

        return message;
    }
}
