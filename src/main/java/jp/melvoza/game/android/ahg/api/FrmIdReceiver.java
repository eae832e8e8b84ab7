/*
 * Receives the Play Store install-referrer broadcast and saves its "referrer" extra in the
 * app-private "ReferrerPref" preferences under "frmId". getFrmId later reads that stored value
 * from any context, returning an empty string when none has been saved.
 */
package jp.melvoza.game.android.ahg.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class FrmIdReceiver extends BroadcastReceiver {
	private static final String INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";

	private static final String PARAM_NAME_REFERRER = "referrer";

	private static final String SHARED_PREF_NAME = "ReferrerPref";
	private static final String SHARED_PREF_PARAM_NAME_FRM_ID = "frmId";

	public FrmIdReceiver() {

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts with any other action are ignored.
		if (INSTALL_REFERRER.equals(intent.getAction())) {
			String referrer = intent.getStringExtra(PARAM_NAME_REFERRER);
			// If the extra is missing, the value is null, and putString with null removes the key,
			// so getFrmId returns "".
			save(SHARED_PREF_PARAM_NAME_FRM_ID, referrer, context);
		}

	}

	/**
	 * 利用する端末内共有ストレージ.
	 * @param context コンテキスト
	 * @return sharedPreferences
	 */
	private static SharedPreferences getStorage(Context context) {
		return context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 保存されたReferrerを取得する.
	 * @param context コンテキスト
	 * @return レファラーを返す
	 */
	public static String getFrmId(Context context) {
		return getStorage(context)
				.getString(FrmIdReceiver.SHARED_PREF_PARAM_NAME_FRM_ID, "");
	}

	private static void save(String key, String referrer, Context context) {
		SharedPreferences sharedPref = getStorage(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(key, referrer);
		// commit writes synchronously before onReceive returns.
		editor.commit();
	}
}
