/*
 * Checked exception for the purchase module that carries an integer error code and a user-facing
 * message, kept apart from the log message held by the base Throwable; it is built directly or
 * copied from an AHGPurchaseExceptionModel.
 */
package jp.melvoza.game.android.purchase.exception;

public class AHGPurchaseException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int errorCode;
    /**
     * Stays null when the code-only constructor is used, so readers of getOutputMessage() must
     * allow for null.
     */
    private final String outputMessage;

    public AHGPurchaseException(int errorCode) {
        super();
        this.errorCode = errorCode;
        this.outputMessage = null;
    }

    /**
     * 課金モジュール内部例外呼び出し用コンストラクタ
     *
     * @param errorCode 例外コード
     * @param message 内部ログ用メッセージ
     * @param outputMessage 外部(ユーザ)通知用エラーメッセージ
     */
    public AHGPurchaseException(int errorCode, String message, String outputMessage) {
        super(message);
        this.errorCode = errorCode;
        this.outputMessage = outputMessage;
    }

    /**
     * 課金モジュール内部例外呼び出し用コンストラクタ
     *
     * @param errorCode 例外コード
     * @param message 内部ログ用メッセージ
     * @param outputMessage 外部(ユーザ)通知用エラーメッセージ
     * @param cause 親例外
     */
    public AHGPurchaseException(int errorCode, String message, String outputMessage, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        this.outputMessage = outputMessage;
    }

    /**
     * Copies the code, log message, output message and cause from the model, so a model built from
     * an API response can be thrown; exModel must not be null, since its getters are called
     * directly.
     */
    public AHGPurchaseException(AHGPurchaseExceptionModel exModel) {
        super(exModel.getMessage(), exModel.getCause());
        this.errorCode = exModel.getErrorCode();
        this.outputMessage = exModel.getOutputMessage();
    }

    /**
     * エラーコードを返す
     *
     * @return エラーコード
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * 外部(ユーザ)通知用エラーメッセージを返す
     *
     * @return 外部(ユーザ)通知用エラーメッセージ
     */
    public String getOutputMessage() {
        return outputMessage;
    }
}
