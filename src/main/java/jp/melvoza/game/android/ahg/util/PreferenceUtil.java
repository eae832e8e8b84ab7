/*
 * Stores small pieces of app state in three SharedPreferences files. The first-boot file holds the
 * first-boot flag and the optional dialog count, the user file holds OAuth data, and the app-info
 * file holds a local blacklist. Each file is opened on first use and cached in a static field, so
 * only the first call's Context is used to open it. Writes go through commit(), which is
 * synchronous. The blacklist is saved as one space-joined string and split back on read.
 */
package jp.melvoza.game.android.ahg.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.solvoria.android.sdk.common.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PreferenceUtil {

    /**
     * This is the file name, so changing it would leave existing saved values unreadable.
     */
    private static final String PREF_NAME_FIRST_BOOT = "Firest Boot";

    private static final String PREF_KEY_OPTIONAL_DIALOG_COUNT = "prefKeyOptionalDialogCount";

    private static final String PREF_KEY_FIRST_BOOT = "isFirstBoot";

    private static final String PREF_NAME_USER_DATA = "userData";

    private static final String PREF_KEY_OAUTHID = "oAuthId";

    private static final String PREF_KEY_ACCESS_TOKEN = "accessToken";

    private static final String PREF_KEY_ACCESS_TOKEN_EXPIRE = "accessTokenExpire";

    private static final String PREF_KEY_AS_ID = "asId";

    private static final String PREF_KEY_AS_USER_ID = "asUserId";

    private static final String PREF_NAME_APP_INFO = "ahg.preference.app.info";

    private static final String PREF_KEY_BLACKLIST = "localBlackList";

    // SharedPreferences
    private static SharedPreferences sharedFirstBoot = null;

    private static SharedPreferences sharedUserPref = null;

    private static SharedPreferences sharedAppInfo = null;

    /**
     * Stays true until setIsFirstBoot(false, ...) has been saved, including right after a fresh
     * install.
     */
    public static boolean getIsFirstBoot(final Context context) {
        return getPrefFirstBoot(context).getBoolean(PREF_KEY_FIRST_BOOT, true);
    }

    public static void setIsFirstBoot(final boolean isFirstBoot, final Context context) {
        final SharedPreferences.Editor editor = getPrefFirstBoot(context).edit();
        editor.putBoolean(PREF_KEY_FIRST_BOOT, isFirstBoot);
        editor.commit();
    }

    public static int getOptionalDialogCount(final Context context) {
        // Integer.MAX_VALUE when never set, not 0.
        return getPrefFirstBoot(context).getInt(PREF_KEY_OPTIONAL_DIALOG_COUNT, Integer.MAX_VALUE);
    }

    public static void setOptionalDialogCount(final int count, final Context context) {
        final SharedPreferences.Editor editor = getPrefFirstBoot(context).edit();
        editor.putInt(PREF_KEY_OPTIONAL_DIALOG_COUNT, count);
        editor.commit();
    }

    /**
     * Null strings leave the stored values unchanged, but expireDate is always written. All values
     * go out in a single commit.
     */
    public static void setOAuthInfo(final String oAuthId, final String accessToken, final long expireDate,
        final String asId, final String asUserId, final Context context) {

        final SharedPreferences.Editor editor = getPrefUserData(context).edit();

        if (oAuthId != null) {
            editor.putString(PREF_KEY_OAUTHID, oAuthId);
        }
        if (accessToken != null) {
            editor.putString(PREF_KEY_ACCESS_TOKEN, accessToken);
        }
        editor.putLong(PREF_KEY_ACCESS_TOKEN_EXPIRE, expireDate);

        if (asId != null) {
            editor.putString(PREF_KEY_AS_ID, asId);
        }
        if (asUserId != null) {
            editor.putString(PREF_KEY_AS_USER_ID, asUserId);
        }

        editor.commit();
    }

    public static String getOAuthId(final Context context) {
        return getPrefUserData(context).getString(PREF_KEY_OAUTHID, "");
    }

    public static String getAccessToken(final Context context) {
        return getPrefUserData(context).getString(PREF_KEY_ACCESS_TOKEN, "");
    }

    /**
     * 0 when no expiry has been stored, just as the string getters return "".
     */
    public static long getExpireDate(final Context context) {
        return getPrefUserData(context).getLong(PREF_KEY_ACCESS_TOKEN_EXPIRE, 0);
    }

    public static String getAsId(final Context context) {
        return getPrefUserData(context).getString(PREF_KEY_AS_ID, "");
    }

    public static String getAsUserId(final Context context) {
        return getPrefUserData(context).getString(PREF_KEY_AS_USER_ID, "");
    }

    /**
     * A blank stored string gives a new empty ArrayList. Otherwise the list comes from
     * Arrays.asList and is fixed-size, so add or remove throws UnsupportedOperationException.
     */
    public static List<String> getLocalBlackList(final Context context) {
        List<String> result = new ArrayList<String>();
        final String text = getPrefAppInfo(context).getString(PREF_KEY_BLACKLIST, "");
        if (StringUtil.isNotBlank(text)) {
            result = convertStringToList(text);
        }
        return result;
    }

    /**
     * Items are joined with single spaces, so an item that contains a space comes back as several:
     * ["a", "b c"] is read as [a, b, c]. A null list is stored as "".
     */
    public static void setLocalBlackList(final List<String> blackList, final Context context) {
        final String text = convertListToString(blackList);
        final SharedPreferences.Editor editor = getPrefAppInfo(context).edit();

        editor.putString(PREF_KEY_BLACKLIST, text);
        editor.commit();
    }

    protected static SharedPreferences getPrefFirstBoot(final Context context) {
        if (sharedFirstBoot == null) {
            sharedFirstBoot = context.getSharedPreferences(PREF_NAME_FIRST_BOOT, Context.MODE_PRIVATE);
        }

        return sharedFirstBoot;
    }

    protected static SharedPreferences getPrefUserData(final Context context) {
        if (sharedUserPref == null) {
            sharedUserPref = context.getSharedPreferences(PREF_NAME_USER_DATA, Context.MODE_PRIVATE);
        }

        return sharedUserPref;
    }

    protected static SharedPreferences getPrefAppInfo(final Context context) {
        if (sharedAppInfo == null) {
            sharedAppInfo = context.getSharedPreferences(PREF_NAME_APP_INFO, Context.MODE_PRIVATE);
        }

        return sharedAppInfo;
    }

    /**
     * ["x", "y", "z"] becomes "x y z", with no trailing space.
     */
    private static String convertListToString(final List<String> list) {
        String result = "";
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                final String item = list.get(i);
                result += item;
                if (i < list.size() - 1) {
                    result += " ";
                }
            }
        }

        return result;
    }

    private static List<String> convertStringToList(final String text) {
        List<String> list;

        if (StringUtil.isBlank(text)) {
            list = new ArrayList<String>();
        } else {
            // split drops trailing empty pieces but keeps inner ones, so "a  b" gives [a, "", b].
            final String[] splitStr = text.split(" ");
            list = Arrays.asList(splitStr);
            if (list == null) {
                list = new ArrayList<String>();
            }
        }

        return list;
    }

}
