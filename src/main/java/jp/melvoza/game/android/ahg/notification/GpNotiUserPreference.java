/*
 * Stores the user ID, birthday, gender and locale in one private preferences file and reads single
 * values back by key, returning an empty string when the key or the file is missing.
 */
package jp.melvoza.game.android.ahg.notification;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * ユーザーデータをプリファレンスで保存するクラス
 */
public class GpNotiUserPreference {

    /** SharedPreferences名 */
    private static final String PREF_NAME = "jp.melvoza.game.android.ahg.gpnoti.GpNotiApi.user-preferences";
    /**
     * Static, so all instances share the file opened by the latest initSharedPreferences; saves
     * are skipped until it runs.
     */
    private static SharedPreferences prefUserData;
    public static final String PREF_KEY_ASUSERID = "asUserId";
    public static final String PREF_KEY_BIRTHDAY = "birthday";
    public static final String PREF_KEY_GENDER = "gender";
    public static final String PREF_KEY_LOCALE = "locale";

    /** インスタンスを取得する際のモード */
    private static final int PREF_MODE = Context.MODE_PRIVATE;

    /**
     * イニシャライズ時に呼び出されるメソッド
     */
    protected void initSharedPreferences(Context appContext) {
        prefUserData = appContext.getSharedPreferences(PREF_NAME, PREF_MODE);

    }
    /**
     * ユーザーデータを書き込み
     */
    protected void saveUserPreference(String asUserId, String birthday, String gender, String locale) {
        if (prefUserData != null) {
            // 書き込み
            SharedPreferences.Editor editor = prefUserData.edit();

            editor.putString(PREF_KEY_ASUSERID, asUserId);
            editor.putString(PREF_KEY_BIRTHDAY, birthday);
            editor.putString(PREF_KEY_GENDER, gender);
            editor.putString(PREF_KEY_LOCALE, locale);
            // commit is synchronous, so the saved values can be read back, for instance by
            // setUserIdFromPreference, as soon as this returns.
            editor.commit();
        }
    }
    /**
     * ユーザーデータを読み取り
     */
    protected String getUserPreference(String prefKey) {
        return (prefUserData == null) ? "" : prefUserData.getString(prefKey, "");//初期値もセットして欲しいので
    }


}
