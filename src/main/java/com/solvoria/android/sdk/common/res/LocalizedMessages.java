/*
 * Static getters supply the fixed Japanese text for the quick-login flow: error messages, the
 * illegal-login dialog title, message and buttons, and a report mail subject and body. Most return
 * literals. The network error message and the mail body are assembled with the platform line
 * separator. The illegal-login message and the mail body contain positional placeholders (%1$s,
 * %2$s), so callers must pass them through a formatter such as String.format before showing them.
 */
package com.solvoria.android.sdk.common.res;

/**
 * かんたんログインで表示する文言を定義します。
 */
public class LocalizedMessages {

    // --------------------------------------------------
    //
    // Public Methods
    //
    // --------------------------------------------------

    public static String getNetworkErrorMessage() {
        // The break between the two sentences comes from the runtime's line.separator property
        // rather than a hard-coded "\n".
        StringBuilder sb = new StringBuilder();
        sb.append("かんたんログインができませんでした。");
        sb.append(System.getProperty("line.separator"));
        sb.append("ネットワークを確認するか、しばらくしてから再試行してください。");
        return sb.toString();
    }

    public static String getLoginFailedMessage() {
        return "かんたんログインできませんでした。もう一度ログインをお試しください。";
    }

    public static String getRegistrationErrorMessage() {
        return "予期せぬエラーのため登録できませんでした。再度、登録し直してください。";
    }

    public static String getAppNotFoundMessage() {
        return "アプリケーションが見つかりませんでした。アプリケーションをインストール後、再試行してください。";
    }

    public static String getIllegalLoginTitle() {
        return "不正なログイン";
    }

    public static String getIllegalLoginMessage() {
        // %1$s takes the suspicious app's name. If it is shown unformatted, the literal
        // placeholder appears in the dialog.
        return "「%1$s」は Melvoza に認可されていない不正なアプリの可能性があるため、申し訳ありませんがかんたんログインできませんでした。大変お手数ですが、調査のため情報収集にご協力ください。";
    }

    public static String getReportButtonText() {
        return "報告する";
    }

    public static String getCloseButtonText() {
        return "閉じる";
    }

    public static String getReportMailSubject() {
        return "【報告】Amebaカンタンログイン経由での不正ログイン";
    }

    /**
     * Each field is followed by two separators, which leaves a blank line between fields. %1$s is
     * the app name and %2$s the app ID, so the formatter needs both arguments in that order. The
     * download-source line is left for the user to fill in.
     */
    public static String getReportMailBody() {
        StringBuilder sb = new StringBuilder();
        sb.append("通報内容：");
        sb.append(System.getProperty("line.separator"));
        sb.append("かんたんログイン中に不正なアプリを発見しました。");
        sb.append(System.getProperty("line.separator"));
        sb.append(System.getProperty("line.separator"));
        sb.append("ダウンロード元：｛ダウンロード元を記入してください｝");
        sb.append(System.getProperty("line.separator"));
        sb.append(System.getProperty("line.separator"));
        sb.append("アプリ名：%1$s");
        sb.append(System.getProperty("line.separator"));
        sb.append(System.getProperty("line.separator"));
        sb.append("アプリID：%2$s");
        sb.append(System.getProperty("line.separator"));
        return sb.toString();
    }


}
