/*
 * Keeps one process-wide environment choice in a static field and maps each PurchaseApi.NativeApi
 * value to a full endpoint URL on that environment's server. create must run before apiUrl or
 * environment, which otherwise throw UninitializedException. destroy resets the field so isCreated
 * returns false again. Each environment subclass supplies only its server base and Environment
 * value, and EnvironmentUrl appends the shared endpoint path.
 */
package jp.melvoza.game.android.purchase.api;

import jp.melvoza.game.android.purchase.AHGPurchase;
import jp.melvoza.game.android.purchase.exception.UninitializedException;

/**
 * 課金側のAPI URL
 */
class PurchaseUrl {

	public static final String TAG = PurchaseApi.class.getSimpleName();

	/**
	 * This is shared by every caller in the process, and each call to create replaces it.
	 */
	private static EnvironmentUrl mEnvInstance;		// URL環境

	/**
	 * 指定APIの接続先URLを返す
	 */
	static String apiUrl(final PurchaseApi.NativeApi api) {

		// インスタンスが作られていなければエラー
		if (mEnvInstance == null) {
			throw new UninitializedException(TAG, "mEnvInstance is null");
		}

		// URL条件分岐
		String url;
		// Switching on a null api throws NullPointerException. Any enum value not listed falls to
		// the default and yields an empty string rather than an exception.
		switch (api) {
		case NATIVEAPI_PRODUCT_LIST:
			url = mEnvInstance.productListUrl();
			break;
		case NATIVEAPI_ACCOUNT_INFO:
			url = mEnvInstance.getAccountInfoUrl();
			break;
		case NATIVEAPI_CHECK_PURCHASE_LIMIT:
			url = mEnvInstance.checkPurchaseLimitUrl();
			break;
		case NATIVEAPI_SECURITY_KEY:
			url = mEnvInstance.securityKeyUrl();
			break;
		case NATIVEAPI_GRANT_BILLING_COIN:
			url = mEnvInstance.grantBillingCoinUrl();
			break;
		case NATIVEAPI_RE_GRANT_BILLING_COIN:
			url = mEnvInstance.reGrantBillingCoinUrl();
			break;
		case NATIVEAPI_REGISTER_PURCHASE_DATA:
			url = mEnvInstance.registerPurchaseDataUrl();
			break;
		default:
			url = "";
			break;
		}
		return url;
	}

	/**
	 * 課金API インスタンス作成
	 * @param env 課金の接続先
	 */
	static void create(final AHGPurchase.Environment env) {
		// Any value other than PRODUCTION or STAGING, DEVELOPMENT included, selects the
		// development server. A null env throws NullPointerException from the switch.
		switch (env) {
		case PRODUCTION:
			mEnvInstance = new ProductionUrl();
			break;
		case STAGING:
			mEnvInstance = new StagingUrl();
			break;
		default:
			mEnvInstance = new DevelopmentUrl();
			break;
		}
	}

	/**
	 * インスタンスへのアクセサ
	 * @return 接続先の環境
	 */
	static AHGPurchase.Environment environment() {
		if (mEnvInstance == null) {
			throw new UninitializedException(TAG, "mEnvInstance is null");
		}
		// The environment is reported by the active subclass, so it always matches the server
		// whose URLs apiUrl returns.
		return mEnvInstance.environment();
	}

	/**
	 * 課金API インスタンス破棄
	 */
	static void destroy() {
		mEnvInstance = null;
	}

	/**
	 * インスタンス生成済みかどうか
	 * @return インスタンス生成済みの場合はtrue
	 */
	static boolean isCreated() {
		return (mEnvInstance != null) ? true : false;
	}

	private static class DevelopmentUrl extends EnvironmentUrl {
		private DevelopmentUrl() { super(); }

		@Override
		AHGPurchase.Environment environment() { return AHGPurchase.Environment.DEVELOPMENT; }

		@Override
		String serverUrl() { return "http://dev.native-api.example"; }
	}

	private static class ProductionUrl extends EnvironmentUrl {
		private ProductionUrl() { super(); }

		@Override
		AHGPurchase.Environment environment() { return AHGPurchase.Environment.PRODUCTION; }

		@Override
		String serverUrl() { return "https://native-api.example"; }
	}

	private static class StagingUrl extends EnvironmentUrl {
		private StagingUrl() { super(); }

		@Override
		AHGPurchase.Environment environment() { return AHGPurchase.Environment.STAGING; }

		@Override
		String serverUrl() { return "https://stg.native-api.example"; }
	}

	/**
	 * 課金APIに接続するURL保持クラス
	 */
	private static abstract class EnvironmentUrl {
		/**
		 * Subclasses supply only these two values; every endpoint below is built from serverUrl.
		 */
		abstract AHGPurchase.Environment environment();
		abstract String serverUrl();

		/**
		 * Each URL is the base plus a fixed path. For example, after create(STAGING),
		 * productListUrl returns the staging base followed by /appBillingCoin/productList.
		 */
		String productListUrl() { return serverUrl() + "/appBillingCoin/productList"; }
		String getAccountInfoUrl() { return serverUrl() + "/appBillingCoin/accountInfo"; }
		String checkPurchaseLimitUrl() { return serverUrl() + "/appBillingCoin/checkPurchaseLimit"; }
		String securityKeyUrl() { return serverUrl() + "/appBillingCoin/securityKey"; }
		String registerPurchaseDataUrl() { return serverUrl() + "/appBillingCoin/registerPurchaseData"; }
		String grantBillingCoinUrl() { return serverUrl() + "/appBillingCoin/grantBillingCoin"; }
		String reGrantBillingCoinUrl() { return serverUrl() + "/appBillingCoin/reGrantBillingCoin"; }
	}
}
