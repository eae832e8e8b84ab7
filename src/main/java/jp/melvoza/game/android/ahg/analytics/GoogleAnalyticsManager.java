/*
 * Static wrappers send activity start/stop reports and event hits to Google Analytics, gated by
 * one static flag that starts as the inverse of GameSetting.USE_GOOGLE_ANALYTICS. setGaOptOut
 * changes the library's opt-out and the flag together, so later calls skip the library while opted
 * out. Events pass through gaTracking, which gets a tracker from the application object, stamps it
 * with the last name given to setScreenName and sends one event hit. TrackerName ties each tracker
 * to its XML configuration resource.
 */
package jp.melvoza.game.android.ahg.analytics;

import android.app.Activity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import jp.melvoza.game.android.ahg.R;
import jp.melvoza.game.android.ahg.application.CustomApplication;
import jp.melvoza.game.android.ahg.setting.GameSetting;
import jp.melvoza.game.android.ahg.util.LogUtil;

/** Analyticsに送信するマネージャクラス **/
public class GoogleAnalyticsManager {

	/**
	 * Created lazily by getInstance; every other member is static, so the instance itself carries
	 * no state.
	 */
	private static GoogleAnalyticsManager _instance;
	/**
	 * Null until setScreenName is called; the latest value is applied to the tracker before every
	 * event.
	 */
	private static String _screenName = null;
	/** GoogleAnalyticsを無効にするフラグ **/
	private static boolean _disableGoogleAnalytics = !GameSetting.USE_GOOGLE_ANALYTICS;

	public static GoogleAnalyticsManager getInstance() {
		if (_instance == null) {
			_instance = new GoogleAnalyticsManager();
		}
		return _instance;
	}

	private GoogleAnalyticsManager() {
	};

	/**
	 * Google Analyticsの利用を有効/無効を設定する.<br />
	 * 初期値はGameSettingの設定が適用される
	 * 
	 * @param activity アクティビティ
	 * @param isOptOut Google Analyticsを無効/有効にするかどうか
	 */
	public static void setGaOptOut(Activity activity, boolean isOptOut) {
		// 設定変更
		GoogleAnalytics.getInstance(activity).setAppOptOut(isOptOut);
		// Keeps the local flag in step with the library setting, so the report and event methods
		// stop calling the library while opted out.
		_disableGoogleAnalytics = isOptOut;
	}

	/**
	 * トラッカプロパティを取得
	 * @param trackerName トラッカ名
	 * @return トラッカ
	 */
	private static Tracker getTracker(TrackerName trackerName) {
		// Creation and any caching of trackers is left to the application object.
		return CustomApplication.application.getTracker(trackerName);
	}

	/**
	 * Activityの開始を送信する. ActivityのonStart()に配置.
	 * @param activity アクティビティ
	 */
	public static void reportActivityStart(Activity activity) {
		if (!_disableGoogleAnalytics) {
			LogUtil.d("AHG@ debug GoogleAnalyticsManager reportActivityStart() : GoogleAnalytics reportActivityStart()");
			GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
		}
	}

	/**
	 * Activityの停止を送信する. ActivityのonStop()に配置.
	 * @param activity アクティビティ
	 */
	public static void reportActivityStop(Activity activity) {
		if (!_disableGoogleAnalytics) {
			LogUtil.d("AHG@ debug GoogleAnalyticsManager reportActivityStop() : GoogleAnalytics reportActivityStop()");
			GoogleAnalytics.getInstance(activity).reportActivityStop(activity);
		}
	}

	/**
	 * GoogleAnalyticsの初回起動を送信する.
	 */
	public static void gaTrackingFirstBoot() {
		if (!_disableGoogleAnalytics) {
			LogUtil.d("AHG@ debug GoogleAnalyticsManager gaTrackingFirstBoot() START");
			// Sends category "launch", action "first_launch" with a Japanese label on the app
			// tracker.
			gaTracking(TrackerName.APP_TRACKER, "launch", "first_launch", "初回起動");
		}
	}

	/**
	 * 新規会員登録の送信
	 */
	public static void gaTrackingNewRegist() {
		if (!_disableGoogleAnalytics) {
			LogUtil.d("AHG@ debug GoogleAnalyticsManager gaTrackingNewRegist() START");
			gaTracking(TrackerName.APP_TRACKER, "regist", "regist", "新規会員登録(インストール)");
		}
	}

	/**
	 * Google Analyticsへイベントを記録する.
	 * 
	 * @param trackerName トラッキングする名前
	 * @param category カテゴリ
	 * @param action アクション
	 * @param label ラベル
	 */
	private static void gaTracking(TrackerName trackerName, String category, String action, String label) {
		if (!_disableGoogleAnalytics) {
			LogUtil.d("AHG@ debug GoogleAnalyticsManager gaTracking() START");
			Tracker tracker = GoogleAnalyticsManager.getTracker(trackerName);
			// setScreenName on a Tracker persists on that tracker, so this value also applies to
			// its later hits until changed.
			tracker.setScreenName(_screenName);
			tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
		}
	}

	/**
	 * スクリーン名をセットする.
	 * @param screenName スクリーン名
	 */
	public static void setScreenName(String screenName) {
		GoogleAnalyticsManager._screenName = screenName;
	}

	/** Google Analyticsに設定されたxmlファイルの値を保持 **/
	public enum TrackerName {
		/**
		 * Each constant carries the id of its tracker's XML configuration, which value() returns.
		 */
		APP_TRACKER(R.xml.app_tracker), GLOBAL_TRACKER(R.xml.global_tracker), ECOMMERCE_TRACKER(R.xml.ecommerce_tracker);

		private int value;

		private TrackerName(int value) {
			this.value = value;
		}

		public int value() {
			return this.value;
		}
	}
}
