/*
 * Handles the alarm broadcast from LocalNotificationManager by posting a status-bar notification
 * titled with the app name and showing the carried message. Tapping it opens the app's launch
 * activity. When the package manager or the launch intent is unavailable, it logs to Crashlytics
 * and posts nothing. Sound is chosen through GCMIntentService helpers, with the system default
 * sound as fallback.
 */
package jp.melvoza.game.android.ahg.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.crashlytics.android.Crashlytics;

import jp.melvoza.game.android.ahg.util.LogUtil;
import jp.melvoza.game.android.ahg.util.SoundEnableUtil;

/**
 * Receiver for Local Notification
 */
@SuppressWarnings("deprecation")
public class LocalNotificationReceiver extends BroadcastReceiver {

	public final static String TAG_NOTI_MESSAGE_ID = "local.noti.messageId";
	public final static String TAG_NOTI_MESSAGE = "local.noti.message";
	public final static String TAG_NOTI_SOUND_ID = "local.noti.soundId";

	@Override
	public void onReceive(Context context, Intent intent) {
		// 通知がタップされた際にアプリが開くように設定する.
		Intent newIntent = null;

		PackageManager packageManager = context.getPackageManager();
		if (packageManager != null) {
			newIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());
		} else {
			LogUtil.e("ahg@ LocalNotificationReceiver onReceive() packageManager is null");
			Crashlytics.getInstance().core.logException(new Exception("LocalNotificationReceiver packageManager is null"));
			return;
		}
		if (newIntent != null) {
			newIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		} else {
			LogUtil.e("ahg@ LocalNotificationReceiver onReceive() newIntent is null");
			Crashlytics.getInstance().core.logException(new Exception("LocalNotificationReceiver newIntent is null"));
			return;
		}



		// タップされた際に開くPendingIntentを設定する.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, newIntent, 0);

		// A missing ID reads as 0; here it is only logged.
		int messageId = intent.getIntExtra(TAG_NOTI_MESSAGE_ID, 0);
		LogUtil.d("ahg@ notification received: " + messageId);

		String message = intent.getStringExtra(TAG_NOTI_MESSAGE);
		String soundId = intent.getStringExtra(TAG_NOTI_SOUND_ID);

		// アプリアイコンを取得する
		int icon = 0;
		try {
			// If the lookup fails, icon stays 0.
			icon = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).icon;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String appName = packageManager.getApplicationLabel(context.getApplicationInfo()).toString();
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
		Notification notification = new Notification.Builder(context.getApplicationContext()).setSmallIcon(icon).setTicker(message)
				.setWhen(System.currentTimeMillis()).setContentTitle(appName).setContentText(message).setContentIntent(contentIntent).build();

		// 通知音設定
		if(!GCMIntentService.isNotiSeEnable(context) || GCMIntentService.isNotiSeEnable(context)
				&& SoundEnableUtil.getSoundEnable(context, SoundEnableUtil.KEY_NOTI_SE)){
			// Reached when isNotiSeEnable reports false, or when it reports true and the stored
			// notification-sound setting is on; otherwise no sound is set on the notification.
			Uri soundUri = GCMIntentService.getNotiSoundUriFromSoundName(context, soundId);
			if(null != soundUri){
				notification.sound = soundUri;
			} else {
				// A sound ID with no matching URI falls back to the system default sound.
				notification.defaults |= Notification.DEFAULT_SOUND;
			}
		}

		// The fixed ID 0 means each new local notification replaces any previous one still shown.
		notificationManager.notify(0, notification);
	}
}
