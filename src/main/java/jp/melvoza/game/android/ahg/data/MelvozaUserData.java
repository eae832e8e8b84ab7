/*
 * Caches the signed-in user's profile in memory and mirrors it in a private SharedPreferences
 * file. The single instance is built on the first getInstance call, which opens the file and loads
 * every field. setUser overwrites the fields and the file together, setLogout removes the keys and
 * reloads, and the getters only return the in-memory copies.
 */
package jp.melvoza.game.android.ahg.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.solvoria.android.sdk.common.util.StringUtil;
import com.solvoria.android.sdk.graph.dto.User;

import jp.melvoza.game.android.ahg.util.LogUtil;

/**
 * ユーザデータ保持クラス
 *
 */
public class MelvozaUserData  {
    private static final String PREF_NAME = MelvozaUserData.class.getName() + ".userinfo-preferences";

    private static final int PREF_MODE = Context.MODE_PRIVATE;
    /**
     * The login flag is stored as the string "true" or "false", not as a boolean preference.
     */
    private static final String PREF_KEY_ISLOGIN  = "isLogin";
    private static final String PREF_KEY_ID       = "id";
    private static final String PREF_KEY_NAME     = "name";
    private static final String PREF_KEY_BIRTHDAY = "birthday";
    private static final String PREF_KEY_GENDER   = "gender";
    private static final String PREF_KEY_LOCALE   = "locale";

    private static SharedPreferences prefMelvozaUserData = null;

    private static MelvozaUserData instance = null;

    private boolean isLogin = false;
    private String id    = "";
    private String name  = "";
    private String birthday = "";
    private String gender = "";
    private String locale = "";

    private Context context = null;

    private MelvozaUserData(Context context) {
        this.context = context;

        // Preference の生成
        prefMelvozaUserData = context.getSharedPreferences(this.PREF_NAME, this.PREF_MODE);

        //データの読み込み
        readUserData();
    }

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static MelvozaUserData getInstance(Context context) {

        if(instance == null) {
            instance = new MelvozaUserData(context);
        }

        return instance;
    }

    private void readUserData() {
        // Boolean.valueOf yields true only for "true", ignoring case, and a missing key falls back
        // to "false". Missing strings fall back to "" rather than null.
        isLogin    = Boolean.valueOf(prefMelvozaUserData.getString(PREF_KEY_ISLOGIN,  "false"));
        id         = prefMelvozaUserData.getString(PREF_KEY_ID,       "");
        name       = prefMelvozaUserData.getString(PREF_KEY_NAME,     "");
        birthday   = prefMelvozaUserData.getString(PREF_KEY_BIRTHDAY, "");
        gender     = prefMelvozaUserData.getString(PREF_KEY_GENDER,   "");
        locale     = prefMelvozaUserData.getString(PREF_KEY_LOCALE,   "");
    }

    /**
     * ログアウト時のデータリセット処理
     */
    public void setLogout() {
        if (prefMelvozaUserData != null){
            SharedPreferences.Editor editor = prefMelvozaUserData.edit();
            editor.remove(PREF_KEY_ISLOGIN);
            editor.remove(PREF_KEY_ID);
            editor.remove(PREF_KEY_NAME);
            editor.remove(PREF_KEY_BIRTHDAY);
            editor.remove(PREF_KEY_GENDER);
            editor.remove(PREF_KEY_LOCALE);
            // commit writes synchronously, so the reload that follows finds no keys: isLogin
            // becomes false and every string field becomes "".
            editor.commit();

            // 端末に保存されているデータを再取得
            readUserData();
        }
    }

    //ログイン状況を返す
    public boolean getIsLogin() {
        return isLogin;
    }

    //UserIDを返す
    public String getId() {
        return id;
    }

    //ユーザー名を返す
    public String getName() {
        return name;
    }

    //誕生日を返す
    public String getBirthday() {
        return birthday;
    }

    //性別を返す
    public String getGender() {
        return gender;
    }

    //ロケールを返す
    public String getLocale() {
        return locale;
    }

    //ユーザ情報を保存する
    public boolean setUser(User user) {

        boolean isSuccess = false;

        // Login counts only when the user is non-null and has a non-blank id. A null user is saved
        // as logged out with empty fields.
        isLogin  = (user != null && StringUtil.isNotBlank(user.id));
        // With a null user every field becomes null, and the getters return null until the fields
        // are reloaded. putString with a null value acts as remove, so a later readUserData gives
        // "" for each field.
        id       = (user != null ? user.id : null);
        name     = (user != null ? user.name : null);
        birthday = (user != null ? user.birthday : null);
        gender   = (user != null ? user.gender : null);
        locale   = (user != null ? user.locale : null);

        LogUtil.d("AHG@ debug MelvozaUserData setUser() USER: " + id + ": " + name + ": " + birthday);

        // SharedPreferenseが生成されている場合のみデータを保存
        if (prefMelvozaUserData != null) {
            SharedPreferences.Editor editor = prefMelvozaUserData.edit();
            editor.putString(PREF_KEY_ISLOGIN,  String.valueOf(isLogin));
            editor.putString(PREF_KEY_ID,       id);
            editor.putString(PREF_KEY_NAME,     name);
            editor.putString(PREF_KEY_BIRTHDAY, birthday);
            editor.putString(PREF_KEY_GENDER,   gender);
            editor.putString(PREF_KEY_LOCALE,   locale);
            // The result is commit's, so false means either the write failed or the preferences
            // were never opened. The in-memory fields are updated in both cases.
            isSuccess = editor.commit();
        }

        return isSuccess;
    }

}
