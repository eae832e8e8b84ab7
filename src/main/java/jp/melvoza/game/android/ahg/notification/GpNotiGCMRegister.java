/*
 * Persists the GCM registration ID, together with the app version it was obtained under, in a
 * private preferences file. It hands the ID back only while the caller's current version matches
 * the stored one.
 */
package jp.melvoza.game.android.ahg.notification;

import android.content.Context;
import android.content.SharedPreferences;

import jp.melvoza.game.android.ahg.util.LogUtil;

/**
 * GpNotiGCMRegister GCM登録情報管理クラス。 GCMから発行されたレジストレーションIDとバージョンコードを保存する。
 */
class GpNotiGCMRegister {

    private final static String PREF_KEY = "gp_noti_gcm";
    private final static String PREF_REG_ID = "gp_registration_id";
    private final static String PREF_APP_VERSION = "gp_appVersion";

    /**
     * Static, so every instance shares the file opened by the latest initSharedPreferences; until
     * that runs, both methods log and store nothing or return an empty string.
     */
    private static SharedPreferences mPref;

    /**
     * イニシャライズ時に呼び出されるメソッド
     */
    void initSharedPreferences(Context context) {
        mPref = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);

    }
    /**
     * regidのsave
     */
    void storeRegistrationId(String regId, int appVersion) {

        if (mPref == null) {
            // 未初期化エラー

            LogUtil.d("AHG@ debug GpNotiGCMRegister storeRegistrationId()" +
                    " mPref is null");
            return;
        }
        LogUtil.d("AHG@ debug GpNotiGCMRegister storeRegistrationId()" +
                " Saving regId=" + regId + ", app version=" + appVersion);

        SharedPreferences.Editor editor = mPref.edit();

        editor.putString(PREF_REG_ID, regId);
        editor.putInt(PREF_APP_VERSION, appVersion);
        // commit writes synchronously; registerInBackground calls this from its worker thread.
        editor.commit();
    }

    /**
     * saveしたものをget
     */
    String getRegistrationId(int currAppVersion) {

        if (mPref == null) {
            // 未初期化エラー

            LogUtil.d("AHG@ debug GpNotiGCMRegister getRegistrationId() mPref is null.");

            return "";
        }
        String registrationId = mPref.getString(PREF_REG_ID, "");
        if (registrationId.isEmpty()) {
            // 一つもない
            LogUtil.d("AHG@ debug GpNotiGCMRegister getRegistrationId()"
                    + " Registration not found.");

            return "";
        }
        // Check if app was updated; if so, it must clear registration id to
        // avoid a race condition if GCM sends a message
        int registeredVersion = mPref.getInt(PREF_APP_VERSION, Integer.MIN_VALUE);
        if (registeredVersion != currAppVersion) {
            // App version changed
            LogUtil.d("AHG@ debug GpNotiGCMRegister getRegistrationId()"
                    + " App version changed");
            return "";
        }
        return registrationId;
    }
}
