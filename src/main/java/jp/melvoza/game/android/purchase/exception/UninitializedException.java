/*
 * Unchecked exception whose message names the function, e.g. "init" and "not ready" give "In init
 * : not ready".
 */
package jp.melvoza.game.android.purchase.exception;

/**
 * 未初期化の場合に送出する例外
 */
public class UninitializedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public UninitializedException(String functionName, String message) {
        super("In " + functionName + " : " + message);
    }
}
