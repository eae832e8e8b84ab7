/*
 * Supplies fixed Japanese user-facing texts for the coin purchase success message, the error
 * dialogs, the dialog title and the close button. Each error message ends with a bracketed {0}
 * placeholder, which is left unfilled here for the caller to substitute. The dialog title and
 * close-button label have no placeholder.
 */
package jp.melvoza.game.android.purchase.res;

public class RString {

	/**
	 * The private constructor keeps the class to its static methods.
	 */
	private RString(){}

	public static String successCoinPurchase() {
		String text = "コイン購入が完了しました。";
		return text;
	}
	public static String errorGoogleSetup(){
		String text = "お使いの端末のGoogleアカウント設定が認識できません。端末に有効なGoogleアカウントを設定し、GooglePlayストアアプリを更新してください。\n[{0}]";
		return text;
	}
	public static String errorCheckPurchaseLimit() {
		String text = "購入上限額を超えています。\nこれ以上購入出来ません。\n[{0}]";
		return text;
	}
	public static String errorPurchaseAccount() {
		String text = "現在この口座は無効になっています。\n[{0}]";
		return text;
	}
	public static String errorGooglePurchase() {
		String text = "Google決済に失敗しました。\nダイアログを閉じて再度お試しください。\n[{0}]";
		return text;
	}
	public static String errorGrant() {
		String text = "コイン付与に失敗しました。\nダイアログを閉じて再度お試しください。\n[{0}]";
		return text;
	}
	public static String errorMaintenance() {
		String text = "現在メンテナンスによりサービスがご利用できない状態です。しばらく時間を置いてから、再度お試しください。\n[{0}]";
		return text;
	}
	public static String errorForbiddenAccount() {
		String text = "現在のアカウントは使用できません。管理者にお問い合わせください。\n[{0}]";
		return text;
	}
	public static String errorUnauthorized() {
		String text = "認証に失敗しました。\nダイアログを閉じて再度お試しください。\n[{0}]";
		return text;
	}
	public static String errorNetworkRetry() {
		String text = "ネットワークエラーが発生しました。\n通信状態の良いところで、再度お試しください。\n[{0}]";
		return text;
	}
	/**
	 * Only this message includes the Google Play store data-clearing hint, placed between the
	 * retry line and the placeholder.
	 */
	public static String errorOtherRetry(){
		String text =  "エラーが発生しました。ダイアログを閉じて再度お試しください。\n"
				+ clearGooglePlayApp() + "\n[{0}]";
		return text;
	}
	public static String errorOtherInquiry(){
		String text =  "エラーが発生しました。\n管理者にお問い合わせください。\n[{0}]";
		return text;
	}
	public static String dialogTitleError(){
		return "エラー";
	}
	public static String purchaseDialogCloseButton(){
		return "閉じる";
	}
		/**
		 * Private because errorOtherRetry is its only caller.
		 */
		private static String clearGooglePlayApp(){
		String text = "コイン購入中にこのエラーが発生した場合、設定>アプリからGooglePlayストアアプリの「データを削除」を実行し、GooglePlayストアアプリを再起動すると解決することがあります。";
		return text;
	}

}
