/*
 * Receives GCM broadcasts, points each one at GCMIntentService and starts that service while
 * holding a wake lock. The same broadcast also goes to a NotifyReceiver when FoxAnalytics is not
 * disabled.
 */
package jp.melvoza.game.android.ahg.notification;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import jp.melvoza.game.android.ahg.analytics.FoxAnalyticsManager;
import jp.melvoza.game.android.ahg.util.LogUtil;
import jp.peldeVan.android.NotifyReceiver;

/**
 * GCMで受け取るIntentのための {@link WakefulBroadcastReceiver} 。
 * <p>
 * 受け取るIntentを自分のサービス固有のサービスレシーバに移譲する。
 */
public class GCMReceiver extends WakefulBroadcastReceiver {
	
	/**
	 * The NotifyReceiver is created only when FoxAnalytics is enabled at construction time;
	 * otherwise the field stays null.
	 */
	public GCMReceiver(){
		if(null == foxReceiver){
			if(!FoxAnalyticsManager.isDisabledFoxAnalytics()) {
				foxReceiver = new NotifyReceiver();
			}
		}
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		final ComponentName comp = new ComponentName(context.getPackageName(),
				GCMIntentService.class.getName());
		// 受け取った intent を、当該コンポーネントを指すように調整。
		// WakefulBroadcastReceiver の startWakefulService メソッドを使用することで、
		// サービスの起動にあたってスマートフォンがスリープしないことを保証する。
		LogUtil.d("AHG@ debug GCMReceiver onReceive() action=" + intent.getAction());
		// setComponent changes this same intent, so the NotifyReceiver below gets it with the
		// component already set.
		startWakefulService(context, (intent.setComponent(comp)));
		setResultCode(Activity.RESULT_OK);
		
		// FoxAnalyticsアクセス解析
		if(null != foxReceiver && !FoxAnalyticsManager.isDisabledFoxAnalytics()) {
			foxReceiver.onReceive(context, intent);
		}
	}

	NotifyReceiver foxReceiver;
	
}
