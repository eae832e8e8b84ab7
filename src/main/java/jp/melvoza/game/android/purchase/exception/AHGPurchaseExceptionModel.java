/*
 * Turns a failed purchase API call into an error model. The public factory switches on the
 * response's HTTP status: four of the status groups go to helpers that branch further on the
 * response's code or message text, and each other status maps straight to one status code and one
 * user message resource. Each branch builds a WorkingResponse, which formats the log text through
 * HandleErrorMessage. The factory then wraps that code, the log message, the formatted user
 * message and the given cause in an immutable model that AHGPurchaseException can take.
 */
package jp.melvoza.game.android.purchase.exception;

import android.text.TextUtils;

import jp.melvoza.game.android.purchase.StatusCode;
import jp.melvoza.game.android.purchase.api.PurchaseApiResponse;
import jp.melvoza.game.android.purchase.log.Logger;
import jp.melvoza.game.android.purchase.res.RString;
import jp.melvoza.game.android.purchase.util.HandleErrorMessage;

/**
 * Carries the same four values as AHGPurchaseException but is not a Throwable, so it can be built
 * and returned first and thrown later through that exception's model constructor.
 */
public class AHGPurchaseExceptionModel {
    private final int errorCode;

    private final String message;
    private final String outputMessage;

    private final Throwable cause;

    /**
     * Code-only form: the log message, output message and cause all stay null.
     */
    public AHGPurchaseExceptionModel(int errorCode) {
        super();
        this.errorCode = errorCode;
        this.message = null;
        this.outputMessage = null;
        this.cause = null;
    }

    /**
     * 課金モジュール内部例外呼び出し用コンストラクタ
     *
     * @param errorCode 例外コード
     * @param message 内部ログ用メッセージ
     * @param outputMessage 外部(ユーザ)通知用エラーメッセージ
     */
    public AHGPurchaseExceptionModel(int errorCode, String message, String outputMessage) {
        this.errorCode = errorCode;
        this.message = message;
        this.outputMessage = outputMessage;
        this.cause = null;
    }

    /**
     * 課金モジュール内部例外呼び出し用コンストラクタ
     *
     * @param errorCode 例外コード
     * @param message 内部ログ用メッセージ
     * @param outputMessage 外部(ユーザ)通知用エラーメッセージ
     * @param cause 親例外
     */
    public AHGPurchaseExceptionModel(int errorCode, String message, String outputMessage, Throwable cause) {
        this.errorCode = errorCode;
        this.message = message;
        this.outputMessage = outputMessage;
        this.cause = cause;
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
     * エラーメッセージを返す
     *
     * @return エラーメッセージ
     */
    public String getMessage() {
        return message;
    }

    /**
     * 外部(ユーザ)通知用エラーメッセージを返す
     *
     * @return 外部(ユーザ)通知用エラーメッセージ
     */
    public String getOutputMessage() {
        return outputMessage;
    }

    /**
     * 親例外を返す
     *
     * @return 親例外
     */
    public Throwable getCause() {
        return cause;
    }

    /**
     * PurchaseApiResponse及び親例外を元にAHGPurchaseExceptionModelを生成する
     *
     * @param tag ログ用タグ
     * @param response APIレスポンス
     * @param cause 親例外
     * @return 生成したモデル
     */
    public static AHGPurchaseExceptionModel getExceptionModelFromApiResponse(String tag, PurchaseApiResponse response, Throwable cause) {
        // Passes silently as false, so the user message is formatted; use the four-argument form
        // when only the log message is wanted.
        return getExceptionModelFromApiResponse(tag, response, cause, false);
    }

    /**
     * PurchaseApiResponse及び親例外を元にAHGPurchaseExceptionModelを生成する
     *
     * @param tag ログ用タグ
     * @param response APIレスポンス
     * @param cause 親例外
     * @param silently エラーメッセージはログ出力用のメッセージのみ保持するとき true
     * @return 生成したモデル
     */
    public static AHGPurchaseExceptionModel getExceptionModelFromApiResponse(String tag, PurchaseApiResponse response, Throwable cause, boolean silently) {
        // Every branch below assigns workRes, including the null case and the switch default, and
        // every helper returns a new WorkingResponse, so the reads after the if never see null.
        WorkingResponse workRes = null;
        if (response == null) {
            // With no response there is no HTTP status to inspect; WorkingResponse gets a
            // non-empty addMessage and a null response, so it formats "Response is Null." as an
            // unknown error with status -1.
            workRes = new WorkingResponse(tag, StatusCode.API_OTHER_ERROR, RString.errorOtherInquiry(), "Response is Null.", null);
            Logger.e(tag, "getExceptionModelFromApiResponse() " + "[apiStatus:" + workRes.apiStatus + ", response = null]");
        } else {
            final int httpStatus = response.getStatus();
            // HTTP_UNAUTHORIZED_ERROR and HTTP_FORBIDDEN_ERROR share one helper, the two network
            // errors share one outcome, and any status not listed falls to API_OTHER_ERROR.
            switch (httpStatus) {
                case StatusCode.HTTP_BAD_REQUEST_ERROR:
                    workRes = getWorkingResponseStatus400(tag, response);
                    break;
                case StatusCode.HTTP_UNAUTHORIZED_ERROR:
                case StatusCode.HTTP_FORBIDDEN_ERROR:
                    workRes = getWorkingResponseStatus401(tag, response);
                    break;
                case StatusCode.HTTP_NOT_FOUND_ERROR:
                    workRes = getWorkingResponseStatus404(tag, response);
                    break;
                case StatusCode.HTTP_CONFLICT_ERROR:
                    workRes = getWorkingResponseStatus409(tag, response);
                    break;
                case StatusCode.HTTP_LOCKED_ERROR:
                    // An empty addMessage marks this as a known error, so WorkingResponse formats
                    // the server's own message instead of a local description.
                    workRes = new WorkingResponse(tag, StatusCode.API_LOCKED_ERROR, RString.errorPurchaseAccount(), "", response);
                    break;
                case StatusCode.HTTP_INTERNAL_ERROR:
                    workRes = new WorkingResponse(tag, StatusCode.API_INTERNAL_HTTP_ERROR, RString.errorOtherInquiry(), "Internal Server Error.", response);
                    break;
                case StatusCode.HTTP_MAINTENANCE_ERROR:
                    workRes = new WorkingResponse(tag, StatusCode.API_MAINTENANCE_HTTP_ERROR, RString.errorMaintenance(), "The Service is during Maintenance.", response);
                    break;
                case StatusCode.HTTP_NETWORK_TIMEOUT_ERROR:
                case StatusCode.HTTP_NETWORK_ACCESS_ERROR:
                    // Network timeouts and access errors reuse API_INTERNAL_HTTP_ERROR, so only
                    // the retry message tells them apart from an internal server error.
                    workRes = new WorkingResponse(tag, StatusCode.API_INTERNAL_HTTP_ERROR, RString.errorNetworkRetry(), "Network Error.", response);
                    break;
                default:
                    workRes = new WorkingResponse(tag, StatusCode.API_OTHER_ERROR, RString.errorOtherInquiry(), "Other Error.", response);
                    break;
            }
            Logger.e(tag, "getExceptionModelFromApiResponse() " + "[apiStatus:" + workRes.apiStatus + ", " + response.toString() + "]");
        }

        // With silently true the output message is null and only exceptionMessage carries text;
        // otherwise the user message resource is formatted with additionalMessage as its single
        // argument. For HTTP_MAINTENANCE_ERROR the model gets API_MAINTENANCE_HTTP_ERROR, a log
        // message of unknownErrorMessage("The Service is during Maintenance.") plus " : " and the
        // server's message, and errorMaintenance() formatted with that same unknownErrorMessage
        // result.
        return new AHGPurchaseExceptionModel(workRes.apiStatus, workRes.exceptionMessage, (!silently) ? HandleErrorMessage.messageFormat(tag, workRes.message, new Object[] { workRes.additionalMessage }) : null, cause);
    }

    /**
     * The checks run in a fixed order: the null-or-empty guard comes first because later branches
     * call getMessage().contains(); exact code matches come before message substrings; and the
     * access-token test comes before the client-id test, so a message naming both maps to the
     * token case.
     */
    private static WorkingResponse getWorkingResponseStatus400(String tag, PurchaseApiResponse response) {
        WorkingResponse workRes = null;
        int defineCode;
        String defineMessage;
        String addMessage = "";
        // TextUtils.isEmpty treats null and "" alike, so a response missing either its code or its
        // message never reaches the specific branches and becomes API_BAD_ARGUMENT_OTHER_ERROR.
        if (response == null || TextUtils.isEmpty(response.getCode()) || TextUtils.isEmpty(response.getMessage())) {
            defineCode = StatusCode.API_BAD_ARGUMENT_OTHER_ERROR;
            defineMessage = RString.errorOtherInquiry();
            addMessage = "Response or Code or Message is Null.";
            workRes = new WorkingResponse(tag, defineCode, defineMessage, addMessage, response);
        } else if (StatusCode.HTTP_BAD_REQUEST_PURCHASE_LIMITED_ERROR_CODE.equals(response.getCode())) {
            defineCode = StatusCode.API_CONFLICT_PURCHASE_LIMITED_ERROR;
            defineMessage = RString.errorCheckPurchaseLimit();
            workRes = new WorkingResponse(tag, defineCode, defineMessage, "", response);
        } else if (StatusCode.HTTP_BAD_REQUEST_GET_ACCOUNT_ERROR_CODE.equals(response.getCode())) {
            defineCode = StatusCode.API_UNAUTHORIZED_ERROR;
            defineMessage = RString.errorUnauthorized();
            workRes = new WorkingResponse(tag, defineCode, defineMessage, "", response);
        } else if (response.getMessage().contains(StatusCode.HTTP_BAD_REQUEST_INVALID_TOKEN_ERROR_CODE)) {
            defineCode = StatusCode.API_UNAUTHORIZED_ERROR;
            defineMessage = RString.errorUnauthorized();
            addMessage = "Invalid AccessToken.";
            workRes = new WorkingResponse(tag, defineCode, defineMessage, addMessage, response);
        } else if (response.getMessage().contains(StatusCode.HTTP_BAD_REQUEST_INVALID_CLIENTID_ERROR_CODE)) {
            defineCode = StatusCode.API_UNAUTHORIZED_ERROR;
            // Uses the same status code as the token case, but the general inquiry message instead
            // of errorUnauthorized().
            defineMessage = RString.errorOtherInquiry();
            addMessage = "Invalid ClientId.";
            workRes = new WorkingResponse(tag, defineCode, defineMessage, addMessage, response);
        } else {
            defineCode = StatusCode.API_BAD_ARGUMENT_OTHER_ERROR;
            defineMessage = RString.errorOtherInquiry();
            addMessage = "Other Error.";
            workRes = new WorkingResponse(tag, defineCode, defineMessage, addMessage, response);
        }
        return workRes;
    }

    /**
     * Only the account-status code gets its own result; any other code, even an empty one, becomes
     * API_UNAUTHORIZED_ERROR with the unauthorized message.
     */
    private static WorkingResponse getWorkingResponseStatus401(String tag, PurchaseApiResponse response) {
        WorkingResponse workRes = null;
        int defineCode;
        String defineMessage;
        String addMessage = "";

        if (response == null || response.getCode() == null) {
            defineCode = StatusCode.API_UNAUTHORIZED_ERROR;
            defineMessage = RString.errorOtherInquiry();
            addMessage = "Response or Response code is null";
            // When only the code is null the response is still passed as null, so WorkingResponse
            // records "response is null." and status -1 in place of the server's values.
            workRes = new WorkingResponse(tag, defineCode, defineMessage, addMessage, null);
        } else {
            if (StatusCode.HTTP_FORBIDDEN_ACCOUNT_STATUS_ERROR_CODE.equals(response.getCode())) {
                defineCode = StatusCode.API_FORBIDDEN_ACCOUNT_STATUS_ERROR;
                defineMessage = RString.errorForbiddenAccount();
                workRes = new WorkingResponse(tag, defineCode, defineMessage, "", response);
            } else {
                defineCode = StatusCode.API_UNAUTHORIZED_ERROR;
                defineMessage = RString.errorUnauthorized();
                workRes = new WorkingResponse(tag, defineCode, defineMessage, "", response);
            }
        }

        return workRes;
    }

    private static WorkingResponse getWorkingResponseStatus404(String tag, PurchaseApiResponse response) {
        WorkingResponse workRes = null;
        int defineCode;
        String defineMessage;
        String addMessage = "";

        if (response == null || response.getCode() == null) {
            defineCode = StatusCode.API_NOT_FOUND_OTHER_ERROR;
            defineMessage = RString.errorOtherInquiry();
            addMessage = "Response or Response code is null";
            // As in getWorkingResponseStatus401, a null code drops the response, so the server's
            // message and status are not formatted.
            workRes = new WorkingResponse(tag, defineCode, defineMessage, addMessage, null);
        } else {
            // The null check above is required because a switch on a null String throws
            // NullPointerException; each case compares with equals.
            switch (response.getCode()) {
                case StatusCode.HTTP_NOT_FOUND_PRODUCT_LIST_SEARCH_ERROR_CODE:
                    defineCode = StatusCode.API_NOT_FOUND_PRODUCTLIST_ERROR;
                    defineMessage = RString.errorOtherInquiry();
                    workRes = new WorkingResponse(tag, defineCode, defineMessage, "", response);
                    break;
                case StatusCode.HTTP_NOT_FOUND_SECURITY_KEY_SEARCH_ERROR_CODE:
                // Both security-key codes, like the product-id code, get the retry message, while
                // the other not-found codes get the inquiry message.
                case StatusCode.HTTP_NOT_FOUND_SECURITY_KEY_GET_ERROR_CODE:
                    defineCode = StatusCode.API_NOT_FOUND_SECURITYKEY_ERROR;
                    defineMessage = RString.errorOtherRetry();
                    workRes = new WorkingResponse(tag, defineCode, defineMessage, "", response);
                    break;
                case StatusCode.HTTP_NOT_FOUND_PRODUCT_ID_SEARCH_ERROR_CODE:
                    defineCode = StatusCode.API_NOT_FOUND_PRODUCTID_ERROR;
                    defineMessage = RString.errorOtherRetry();
                    workRes = new WorkingResponse(tag, defineCode, defineMessage, "", response);
                    break;
                case StatusCode.HTTP_NOT_FOUND_PACKAGE_SEARCH_ERROR_CODE:
                    defineCode = StatusCode.API_NOT_FOUND_PACKAGE_ERROR;
                    defineMessage = RString.errorOtherInquiry();
                    workRes = new WorkingResponse(tag, defineCode, defineMessage, "", response);
                    break;
                case StatusCode.HTTP_NOT_FOUND_PURCHASE_INFO_ERROR_CODE:
                    defineCode = StatusCode.API_NOT_FOUND_PURCHASE_INFO_ERROR;
                    defineMessage = RString.errorOtherInquiry();
                    workRes = new WorkingResponse(tag, defineCode, defineMessage, "", response);
                    break;
                default:
                    defineCode = StatusCode.API_NOT_FOUND_OTHER_ERROR;
                    defineMessage = RString.errorOtherInquiry();
                    // Unlisted codes carry "Other Error." so WorkingResponse treats them as
                    // unknown and appends the server message to the log text.
                    workRes = new WorkingResponse(tag, defineCode, defineMessage, "Other Error.", response);
                    break;
            }
        }

        return workRes;
    }

    private static WorkingResponse getWorkingResponseStatus409(String tag, PurchaseApiResponse response) {
        WorkingResponse workRes = null;
        int defineCode;
        String defineMessage;
        String addMessage = "";

        if (response == null || response.getCode() == null) {
            defineCode = StatusCode.API_CONFLICT_OTHER_ERROR;
            defineMessage = RString.errorOtherInquiry();
            addMessage = "Response or Response code is null";
            workRes = new WorkingResponse(tag, defineCode, defineMessage, addMessage, null);
        } else {
            // Only the coin-grant code gets errorGrant(); every other non-null code, including an
            // empty one, becomes API_CONFLICT_OTHER_ERROR with an empty addMessage.
            if (StatusCode.HTTP_CONFLICT_COIN_GRANT_ERROR_CODE.equals(response.getCode())) {
                defineCode = StatusCode.API_CONFLICT_COIN_GRANT_ERROR;
                defineMessage = RString.errorGrant();
                workRes = new WorkingResponse(tag, defineCode, defineMessage, "", response);
            } else {
                defineCode = StatusCode.API_CONFLICT_OTHER_ERROR;
                defineMessage = RString.errorOtherInquiry();
                workRes = new WorkingResponse(tag, defineCode, defineMessage, "", response);
            }
        }

        return workRes;
    }

    /**
     * getExceptionModelFromApiResponse での定義コード・エラーメッセージ取得用の内部クラス
     */
    private static class WorkingResponse {
        /**
         * apiStatus becomes the model's error code, exceptionMessage its log message, and message
         * formatted with additionalMessage its output message.
         */
        int apiStatus;
        String message;
        String additionalMessage;
        String tag;
        String exceptionMessage;

        /**
         * Formatting depends on addMessage. If it is empty, the error is known: knownErrorMessage
         * formats the server's message and status, and the result serves as both additionalMessage
         * and exceptionMessage. If it is not empty, it is a local description: unknownErrorMessage
         * formats it, and the log message alone adds " : " and the server's message.
         */
        WorkingResponse(String tag, int defineCode, String defineMessage, String addMessage, PurchaseApiResponse response) {
            this.apiStatus = defineCode;
            this.message = defineMessage;
            this.additionalMessage = addMessage;
            this.tag = tag;

            String tmpResMessage;
            int tmpResStatus;

            // A null response is replaced by the text "response is null." and status -1, so the
            // formatters always receive values.
            if (response == null) {
                tmpResMessage = "response is null.";
                tmpResStatus = -1;
            } else {
                tmpResMessage = response.getMessage();
                tmpResStatus = response.getStatus();
            }

            if (TextUtils.isEmpty(this.additionalMessage)) {
                this.additionalMessage = HandleErrorMessage.knownErrorMessage(this.tag, tmpResMessage, tmpResStatus);
                this.exceptionMessage = this.additionalMessage;
            } else {
                this.additionalMessage = HandleErrorMessage.unknownErrorMessage(this.tag, this.additionalMessage, tmpResStatus);
                // String concatenation turns a null server message into the text "null" here.
                this.exceptionMessage = this.additionalMessage + " : " + tmpResMessage;
            }
        }
    }
}
