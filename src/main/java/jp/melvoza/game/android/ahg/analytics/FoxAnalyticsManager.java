/*
 * Static wrappers forward app-start, re-engagement, result, session and payment measurements to
 * the AdManager, LtvManager, AnalyticsManager and NotifyManager calls, all gated by one
 * process-wide flag. Each call builds a fresh AdManager from the given activity instead of keeping
 * one. The two conversion sends need GameSetting's start-up URL to be non-empty, but they check it
 * only while measurement is enabled. GCM registration is started in the background only when
 * NotifyManager reports no stored id.
 */
package jp.melvoza.game.android.ahg.analytics;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import jp.melvoza.game.android.ahg.setting.GameSetting;
import jp.melvoza.game.android.ahg.util.LogUtil;
import jp.peldeVan.android.AdManager;
import jp.peldeVan.android.AnalyticsManager;
import jp.peldeVan.android.LtvManager;
import jp.peldeVan.android.NotifyManager;

public class FoxAnalyticsManager {

	/**
	 * Read once at class load; an empty value throws only when an enabled conversion send actually
	 * needs it.
	 */
	private static final String _startUpURL = GameSetting.FOX_START_UP_CONVERSION_URL;

	/** フォックスアナリティクスを無効にするフラグ **/
	private static boolean _disableFoxAnalytics = false;

	/**
	 * フォックスアナリティクス機能を無効にする.
	 * @param disable 無効にするか
	 */
	public static void disableFoxAnalyticsFunction(boolean disable) {
		// Every public method except this setter and its getter reads the flag before touching the
		// SDK, so a change applies from the next call onward.
		_disableFoxAnalytics = disable;
	}

	/**
	 * フォックスアナリティクスが無効かのチェック.
	 * @return 無効か.
	 */
	public static boolean isDisabledFoxAnalytics() {
		return _disableFoxAnalytics;
	}

	/**
	 * ゲーム開始計測(sendConversion).
	 * @param activity activity
	 */
	public static void foxSendConversion(Activity activity) {
		if (!_disableFoxAnalytics) {
			LogUtil.d("AHG@ debug FoxAnalyticsManager foxSendConversion() : AdManager sendConversion() START");
			// Throwing here, rather than skipping, makes a missing URL setting fail on the first
			// send instead of measuring nothing.
			if (TextUtils.isEmpty(_startUpURL)) {
				throw new IllegalStateException("GameSetting.FOX_START_UP_CONVERSION_URL is not setted.");
			}
			AdManager ad = new AdManager(activity);
			ad.sendConversion(_startUpURL);
		}
	}

	/**
	 * 起動計測(sendConversionWithCAReward).
	 * @param activity activity
	 */
	public static void foxSendConversionWithCAReward(Activity activity) {
		if (!_disableFoxAnalytics) {
			LogUtil.d("AHG@ debug FoxAnalyticsManager foxSendConversionWithCAReward() : AdManager sendConversionWithCAReward() START");
			if (TextUtils.isEmpty(_startUpURL)) {
				throw new IllegalStateException("GameSetting.FOX_START_UP_CONVERSION_URL is not setted.");
			}
			AdManager ad = new AdManager(activity);
			ad.sendConversionWithCAReward(_startUpURL);
		}
	}

	/**
	 * Urlスキーマ生成(setUrlScheme).
	 * @param activity activity
	 */
	public static void foxSetUrlScheme(Activity activity) {
		if (!_disableFoxAnalytics) {
			LogUtil.d("AHG@ debug FoxAnalyticsManager foxSetUrlScheme() : AdManager setUrlScheme() START");
			AdManager ad = new AdManager(activity);
			// Uses the activity's current intent, which is the one that started it unless
			// setIntent replaced it, so the scheme data comes from that intent.
			ad.setUrlScheme(activity.getIntent());
		}
	}

	/**
	 * Urlスキーマ経由で再度アプリ起動(sendReengagementConversion).
	 * @param activity activity
	 */
	public static void foxSendReengagementConversion(Activity activity) {
		if (!_disableFoxAnalytics) {
			LogUtil.d("AHG@ debug FoxAnalyticsManager foxSendReengagementConversion() : AdManager sendReengagementConversion() START");
			AdManager ad = new AdManager(activity);
			// Same intent source as foxSetUrlScheme, so both calls see the same launch data.
			ad.sendReengagementConversion(activity.getIntent());
		}
	}

	/**
	 * ゲームの各結果計測(sendLtvConversion).
	 * @param activity activity
	 * @param resultPointId 	固有ID
	 * @param param 			オプションの計測パラメータ（nullの場合は追加しない）
	 */
	public static void foxSendLtvConversion(Activity activity, int resultPointId, HashMap<String, String> param) {
		if (!_disableFoxAnalytics) {
			LogUtil.d("AHG@ debug FoxAnalyticsManager foxSendLtvConversion() : LtvManager sendLtvConversion() START. " +
							"resultPointId=" + resultPointId);
			AdManager ad = new AdManager(activity);
			LtvManager ltv = new LtvManager(ad);

			// A null map adds no extra parameters, and an empty map adds none either; entries go
			// in the HashMap's iteration order, which is unspecified.
			if(param != null) {
				Iterator<Entry<String, String>> it = param.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, String> entry = it.next();
					ltv.addParam(entry.getKey(), entry.getValue());
					LogUtil.d("AHG@ debug FoxAnalyticsManager foxSendLtvConversion() : LtvManager sendLtvConversion() " +
									"param=(" + entry.getKey() + ", " + entry.getValue() + ")");
				}
			}
			// The result point id is passed through without any range check.
			ltv.sendLtvConversion(resultPointId);
		}
	}

	/**
	 * アプリ起動セッションの計測(sendStartSession).
	 * @param activity activity
	 */
	public static void foxSendStartSession(Activity activity) {
		if (!_disableFoxAnalytics) {
			LogUtil.d("AHG@ debug FoxAnalyticsManager foxSendStartSession() : AnalyticsManager sendStartSession() START");
			// A static SDK call, so unlike the other sends no AdManager is built here.
			AnalyticsManager.sendStartSession(activity);
		}
	}

	/**
	 * 支払いイベントの計測(sendEvent).
	 * @param activity activity
	 * @param eventName		イベント名
	 * @param action		アクション
	 * @param label			ラベル
	 * @param orderId		注文ID
	 * @param sku			SKU
	 * @param itemName		アイテム名
	 * @param price			商品価格
	 * @param quantity		個数
	 * @param currency		通貨単位
	 */
	public static void foxSendPaymentEvent(Activity activity,
			String eventName, String action, String label,
			String orderId, String sku, String itemName,
			double price, int quantity, String currency) {
		if (!_disableFoxAnalytics) {
			LogUtil.d("AHG@ debug FoxAnalyticsManager foxSendPaymentEvent() : AnalyticsManager sendEvent() START");
			// All ten values are forwarded as given, with no validation or conversion in this
			// method.
			AnalyticsManager.sendEvent(activity, eventName, action, label,
					orderId, sku, itemName, price, quantity, currency);
		}
	}

	/**
	 * 未登録の場合、GCMへの登録を行う.
	 * @param activity activity
	 * @param senderId GCMの送信先ID.
	 */
	public static void foxSetRegistrationId(final Activity activity, final String senderId) {
		if (!_disableFoxAnalytics) {
			LogUtil.d("AHG@ debug FoxAnalyticsManager foxSetRegistrationId() START");
			AdManager ad = new AdManager(activity);
			NotifyManager notifyManager = new NotifyManager(activity, ad);
			// Registration runs only while the stored id is empty, so calls after a successful
			// registration do nothing.
			if (TextUtils.isEmpty(notifyManager.getRegistrationId())) {
				new AsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... params) {
						String msg = "";
						try {
							GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(activity);
							// register blocks on the network, which is why it runs in
							// doInBackground and not on the calling thread.
							msg = gcm.register(senderId);
						} catch (IOException ex) {
							LogUtil.e("AHG@ debug FoxAnalyticsManager foxSetRegistrationId() : AsyncTask doInBackground() : " +
											"GoogleCloudMessaging register(senderId) is Error.", ex);
						}
						// Holds the new registration id, or an empty string after an IOException;
						// it is only logged in onPostExecute and not stored here.
						return msg;
					}

					@Override
					protected void onPostExecute(String msg) {
						LogUtil.d("AHG@ debug FoxAnalyticsManager foxSetRegistrationId() : AsyncTask onPostExecute() : " +
										"msg=" + msg);
					}
				}.execute(null, null, null);
			}
		}
	}

	/**
	 * GCM登録済みか.
	 * @param activity activity
	 * @return 登録済みか
	 */
	public static boolean hasRegistrationId(Activity activity) {
		// Starts as true, so while measurement is disabled the method reports an id as present
		// without querying NotifyManager.
		boolean flg = true;
		if (!_disableFoxAnalytics) {
			AdManager ad = new AdManager(activity);
			NotifyManager notifyManager = new NotifyManager(activity, ad);
			if (TextUtils.isEmpty(notifyManager.getRegistrationId())) {
				flg = false;
			}
		}
		
		return flg;
	}
}
