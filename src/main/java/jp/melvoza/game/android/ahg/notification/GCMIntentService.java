/*
 * Turns incoming GCM messages into a status-bar notification. onMessage builds a
 * DefaultReceiveHandler whose addNotification creates the notification from the message extras. It
 * uses the app's label and icon, message text that can be personalised with the user's nickname,
 * and a tap intent to OpenNotificationActivity carrying a GrowthPush notification id and a
 * redirect URL. A sound is chosen from the payload, a default raw resource or the system default.
 * The notiSe flag in sidebar.json and the user's notification-sound setting decide whether any
 * sound is set.
 */
package jp.melvoza.game.android.ahg.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import jp.melvoza.game.android.ahg.data.MelvozaUserData;
import jp.melvoza.game.android.ahg.setting.GameSetting;
import jp.melvoza.game.android.ahg.util.LogUtil;
import jp.melvoza.game.android.ahg.util.SoundEnableUtil;
import jp.melvoza.game.android.ahg.util.Util;
import jp.melvoza.game.common.gpnoti.GpNoti;
import jp.melvoza.game.common.gpnoti.handler.DefaultReceiveHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * コンストラクタ.
	 */
	public GCMIntentService() {
		super(GameSetting.GOOGLE_SENDER_ID);
	}

	@Override
	protected void onDeleted(final Context context, final String registrationId) {
		GpNoti
				.getInstance()
				.getLogger()
				.warning("GCM Registration unregistered. onUnregistered registrationId : "
						+ registrationId);
	}

	@Override
	public void onSendError(final Context context) {
		LogUtil.e("GCM Registration failed.");
	}

	@Override
	protected void onMessage(final Context context, final Intent intent) {
		LogUtil.d("GCM Message received.");
		showNotification(context, intent);
	}

	private void showNotification(final Context context, final Intent intent) {
		DefaultReceiveHandler handler = new DefaultReceiveHandler() {

			// Left empty; only addNotification is called, from the end of showNotification.
			@Override
			public void showAlert(Context context, Intent intent) {
			}

			@Override
			public void addNotification(final Context context,
					final Intent intent) {
				if (context == null || intent == null
						|| intent.getExtras() == null) {
					return;
				}

				NotificationManager manager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);

				Notification notification = generateNotification(
						context,
						intent.getExtras());

				// A fixed tag and id of 1 mean each new message replaces the previous notification
				// rather than adding another.
				manager.notify(
						"GpNoti" + context.getPackageName(),
						1,
						notification);
			}

			private Notification generateNotification(final Context context,
					final Bundle extras) {
				LogUtil.d("AHG@ debug GCMIntentService generateNotification() START.");
				PackageManager packageManager = context.getPackageManager();
				// If the package lookup fails, the icon stays 0 and the title stays empty.
				int icon = 0;
				String title = "";
				try {
					ApplicationInfo applicationInfo = packageManager
							.getApplicationInfo(
									context.getPackageName(),
									0);
					icon = context
							.getPackageManager()
							.getApplicationInfo(context.getPackageName(), 0).icon;
					title = packageManager.getApplicationLabel(
							applicationInfo).toString();
				} catch (PackageManager.NameNotFoundException e) {
				}

				String message = extras.getString("message");
				String sound = GCMIntentService.this.getSoundFileName(extras);

				Intent intent = new Intent(context,
						OpenNotificationActivity.class);

				// replaceMessage, when present, holds the "ame_nick_name" placeholder. For
				// example, "Welcome back, ame_nick_name" with the name "Player1" becomes "Welcome
				// back, Player1". Without a name, the plain "message" extra is kept.
				if (extras.containsKey("replaceMessage")) {
					String replaceMessage = extras.getString("replaceMessage");
					if (!TextUtils.isEmpty(replaceMessage)
							&& replaceMessage.contains("ame_nick_name")) {
						LogUtil.d("AHG@ debug GCMIntentService generateNotification() replaceMessage : "
								+ replaceMessage);
						String name = MelvozaUserData.getInstance(context)
								.getName();
						if (!TextUtils.isEmpty(name)) {
							// replace takes the name literally, so "$" or "\" in the name are kept.
							message = replaceMessage.replace(
									"ame_nick_name",
									name);
						}
					}
				}

				LogUtil.d("AHG@ debug GCMIntentService generateNotification() message : "
						+ message);

				// The growthpush extra is a JSON string. If it has no notificationId, the
				// JSONException is logged and the intent is sent without the id.
				String growthpushJson = extras.getString("growthpush");
				if (growthpushJson != null) {
					try {
						LogUtil.d("AHG@ debug GCMIntentService generateNotification() GrowthPush Json : "
								+ growthpushJson);
						final JSONObject jsonObj = new JSONObject(
								growthpushJson);
						String notificationId = jsonObj.getString("notificationId");
						intent.putExtra("notificationId", notificationId);
					} catch (JSONException e) {
						LogUtil.e(
								"AHG@ debug GCMIntentService generateNotification() JSONException",
								e);
					}
				}

				String url = GCMIntentService.this.getUrl(extras);
				if (!TextUtils.isEmpty(url)) {
					GCMIntentService.putUrlExtra(url, intent);
				}

				// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
				// its extras with the latest message's, matching the single notification id above.
				PendingIntent pendingIntent = PendingIntent.getActivity(
						context,
						0,
						intent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				// 新しいNotificationBuilderを作成するBuilderクラスを生成
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
						.setTicker(title)

				// NotificationのiconにsmallIcon viewをセット
						.setSmallIcon(icon)

				// Viewの詳細をセット
						.setContentTitle(title)
						.setContentText(message)

				// PendingIntentを設定
						.setContentIntent(pendingIntent)

				// 時間を設定
						.setWhen(System.currentTimeMillis())

				// 通知をタップした時に通知を消す（ただし、アプリの動作自体は続く）
						.setAutoCancel(true);

				// && binds tighter than ||, so sound is set when notiSe is false, or when notiSe
				// is true and the user's setting is on. Only notiSe true with the setting off
				// gives a silent notification.
				if (!GCMIntentService.isNotiSeEnable(context)
						|| GCMIntentService.isNotiSeEnable(context)
						&& SoundEnableUtil.getSoundEnable(
								context,
								SoundEnableUtil.KEY_NOTI_SE)) {

					LogUtil.d("AHG@ debug GCMIntentService generateNotification() Sound File Name : "
							+ sound);

					Uri soundUri = GCMIntentService
							.getNotiSoundUriFromSoundName(
									context,
									sound);
					if (soundUri != null) {
						builder.setSound(soundUri);
					} else {
						builder.setDefaults(Notification.DEFAULT_SOUND);
					}
					try {
						// setDefaults overwrites the earlier flags, so this call alone decides
						// them: lights and vibration always, and the system sound only when no
						// resource URI was found.
						builder.setDefaults(
								Notification.DEFAULT_LIGHTS
										| Notification.DEFAULT_VIBRATE
										| (soundUri == null ? Notification.DEFAULT_SOUND : 0));
					} catch (SecurityException e) {
					} // vibrate permission is missing

				}

				// Builder クラスで生成
				return builder.build();
			}
		};

		handler.addNotification(context, intent);
	}

	private String getUrl(final Bundle bundle) {
		String url = null;
		if (bundle.containsKey("url")) {
			url = bundle.getString("url");
		}
		return url;
	}

	/**
	 * Reads sidebar.json on every call. The result is false when the key is absent or the JSON
	 * fails to parse.
	 */
	public static boolean isNotiSeEnable(Context context) {
		boolean notiSeEnable = false;
		// ************************************
		// sidebar.jsonを読み込み
		// ************************************
		String sideListStr = Util.getJsonString(context, "sidebar.json");
		try {
			JSONObject jsonSideList = new JSONObject(sideListStr);
			if (jsonSideList.has("notiSe")) {
				notiSeEnable = jsonSideList.getBoolean("notiSe");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return notiSeEnable;
	}

	/**
	 * The aps extra is a JSON string; for example {"sound":"ding.caf"} yields "ding.caf".
	 * Unparsable JSON yields null.
	 */
	private String getSoundFileName(Bundle bundle) {
		String fileName = null;
		if (bundle.containsKey("aps")) {
			String apsJsonStr = bundle.getString("aps");
			try {
				JSONObject apsJson = new JSONObject(apsJsonStr);
				if (apsJson.has("sound")) {
					fileName = apsJson.getString("sound");
				}
			} catch (JSONException e) {
				fileName = null;
				e.printStackTrace();
			}
		}
		LogUtil.d("AHG@ debug GCMIntentService getSoundFileName() : " + bundle + " -> " + fileName);
		return fileName;
	}

	/**
	 * With notiSe true and a matching raw resource, that resource's android.resource URI is
	 * returned. Otherwise the "push_sound" raw resource is used if it exists, else null, which
	 * makes the caller use the system default sound.
	 */
	public static Uri getNotiSoundUriFromSoundName(Context context, String soundName) {
		Uri uri = null;
		int rawId = 0;
		// 拡張子を除く
		if (!TextUtils.isEmpty(soundName)) {
			soundName = removeExtension(soundName);
			// 例:res/raw/test_se_3 ->test_se_3
			rawId = context.getResources().getIdentifier(
					soundName,
					"raw",
					context.getPackageName());
			LogUtil.d("AHG@ debug GCMIntentService getNotiSoundUriFromSoundName() Sound File Name : " + soundName + "/" + rawId);
		}

		if (isNotiSeEnable(context) && rawId != 0) {
			uri = Uri.parse("android.resource://"
					+ context.getPackageName() + "/" + rawId);
		} else {
			int defaultRawId = context.getResources().getIdentifier("push_sound", "raw",
					context.getPackageName());
			if (defaultRawId != 0) {
				uri = Uri.parse("android.resource://"
						+ context.getPackageName() + "/" + defaultRawId);
			}
		}
		return uri;
	}

	/**
	 * Cuts at the last dot, so "a.b.mp3" becomes "a.b"; a name with no dot is returned unchanged.
	 */
	private static String removeExtension(String str) {
		String newStr;
		if (str == null) {
			newStr = null;
		} else {
			int point = str.lastIndexOf(".");
			if (point != -1) {
				newStr = str.substring(0, point);
			} else {
				newStr = str;
			}
		}
		return newStr;
	}

	// ***********************************************
	// リダイレクトURLのやり取り用Extra
	// ***********************************************
	/** the key for url */
	private static final String INTENT_KEY_URL_EXTRA = "jp.melvoza.game.android.ahg.gcm.intentKeyUrl";

	/**
	 * get the url from extra data.
	 * 
	 * @param intent
	 * @return
	 */
	public static String getUrlExtra(Intent intent) {
		String url = null;
		// The extra is removed after reading, so a second call on the same intent returns null.
		if (intent.hasExtra(INTENT_KEY_URL_EXTRA)) {
			url = intent.getStringExtra(INTENT_KEY_URL_EXTRA);
			intent.removeExtra(INTENT_KEY_URL_EXTRA);
		}
		return url;
	}

	/***
	 * set the url to extra data.
	 * 
	 * @param urlString
	 * @param intent
	 */
	public static void putUrlExtra(String urlString, Intent intent) {
		// A null intent or an empty URL stores nothing.
		if (intent != null && !TextUtils.isEmpty(urlString)) {
			intent.putExtra(INTENT_KEY_URL_EXTRA, urlString);
		}
	}

}
