/*
 * Base IntentService for the intents handed over by GCMReceiver. It sorts each intent by GCM
 * message type and dispatches send errors, deletions and ordinary messages to abstract hooks that
 * subclasses implement. It then releases the wake lock taken by the receiver. The constructor
 * stores the sender id in a static field shared by all instances.
 */
package jp.melvoza.game.android.ahg.notification;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import jp.melvoza.game.android.ahg.util.LogUtil;

/**
 * Skeleton for application-specific {@link IntentService}s responsible for
 * handling communication from Google Cloud Messaging service.
 */
abstract class GCMBaseIntentService extends IntentService {

	// ============================================
	// Define.
	// ============================================
	private static final String TAG = GCMBaseIntentService.class.getSimpleName();

	// ============================================
	// Value.
	// ============================================
	private static String _senderId = "";

	// ============================================
	// Public method.
	// ============================================
	/**
	 * コンストラクタ.
	 * 
	 * @param senderId
	 *            send id.
	 */
	public GCMBaseIntentService(final String senderId) {
		// TAG names the service's worker thread.
		super(TAG);
		_senderId = senderId;
	}

	/**
	 * メッセージレシーブ.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		do {
			// A null intent is logged and reported to Crashlytics, then returns directly, skipping
			// the completeWakefulIntent call at the end.
			if (intent == null) {
				LogUtil.e("ahg@ GCMBaseIntentService onHandleIntent() intent is null");
				Crashlytics.getInstance().core.logException(
						new Exception("GCMBaseIntentService intent is null"));
				return;
			}
			final Bundle extras = intent.getExtras();
			// Empty extras break out of the block, so the wake lock is still released below.
			if (extras == null || extras.isEmpty()) {
				break;
			}
			final Context context = getApplicationContext();
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			final String messageType = gcm.getMessageType(intent);
			LogUtil.d("AHG@ debug GCMBaseIntentService onHandleIntent() : "
					+ "ACTION= " + intent.getAction()
					+ " : messageType: " + messageType
					+ ", body: "
					+ extras.toString());
			// Message types other than these three are ignored.
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				this.onSendError(context);
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				this.onDeleted(context, extras.getString("registration_id"));
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				this.onMessage(context, intent);
			}
		} while (false);
		// Releases the wake lock started by startWakefulService; without this call it stays held.
		GCMReceiver.completeWakefulIntent(intent);
	}

	/**
	 * メッセージ削除通知時.
	 * 
	 * @param context
	 * @param registrationId
	 */
	protected abstract void onDeleted(final Context context, final String registrationId);
	
	/**
	 * メッセージ送信時のエラー.
	 * 
	 * @param context
	 */
	protected abstract void onSendError(Context context);

	/**
	 * メッセージ受信時.
	 * 
	 * @param context
	 * @param intent
	 */
	protected abstract void onMessage(final Context context, final Intent intent);

}
