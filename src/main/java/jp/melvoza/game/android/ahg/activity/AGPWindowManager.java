/*
 * Prepares and opens AGPManager windows from stored login state. initAgpWindow reads the expiry
 * time, ID, user ID and access token from preferences and formats the expiry as an ISO-8601 UTC
 * string. It passes these with the GameSetting codes into AGPManager.init, then sets the user
 * agent and hardware-acceleration flag and records success in a static flag. openAgpWindow runs
 * that init lazily. It then either logs out, clears the flag when no token is stored, opens the
 * configured URL, or opens the auth window with a callback that shows failures as a toast.
 */
package jp.melvoza.game.android.ahg.activity;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.solvoria.android.sdk.common.Config;
import com.solvoria.android.sdk.common.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import jp.melvoza.game.android.ahg.R;
import jp.melvoza.game.android.ahg.data.MelvozaUserData;
import jp.melvoza.game.android.ahg.setting.GameSetting;
import jp.melvoza.game.android.ahg.util.LogUtil;
import jp.melvoza.game.android.ahg.util.PreferenceUtil;
import jp.melvoza.game.android.ahg.util.Util;
import jp.co.cyberagent.agp.AGPManager;
import jp.co.cyberagent.agp.AsyncCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AGPウィンドウの初期化と表示を行うクラスです。
 * @see AGPManager
 */
class AGPWindowManager {

    /**
     * Static state, so it is shared by every activity that calls in. It is cleared at the start of
     * each init, so an init that skips setup leaves it false.
     */
    private static boolean _initialized = false;

    protected static boolean initAgpWindow(Activity activity) {
        LogUtil.d("AHG@ debug AGPWindowManager initAgpWindow() START.");
        _initialized = false;
        // A stored expiry of 0 counts as having no session. Init is skipped and false is returned.
        if (PreferenceUtil.getExpireDate(activity) == 0) {
            LogUtil.d("AHG@ debug AGPWindowManager initAgpWindow() expireDate is Empty.");
        } else {
            // Example: a stored value of 1000 ms formats as "1970-01-01T00:00:01Z". The 'Z' is a
            // quoted literal, which is correct only because the zone is set to UTC on the next
            // line.
            SimpleDateFormat sdfIso8601ExtendedFormatUtc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            sdfIso8601ExtendedFormatUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
            String expireDate = sdfIso8601ExtendedFormatUtc.format(new Date(PreferenceUtil.getExpireDate(activity)));
            LogUtil.d("AHG@ debug AGPWindowManager initAgpWindow() asId        = " + PreferenceUtil.getAsId(activity));
            LogUtil.d("AHG@ debug AGPWindowManager initAgpWindow() asUserId    = " + MelvozaUserData.getInstance(activity).getId());
            // The access token itself is never written to the log
            LogUtil.d("AHG@ debug AGPWindowManager initAgpWindow() AccessToken = "
                    + (StringUtil.isBlank(PreferenceUtil.getAccessToken(activity)) ? "(blank)" : "****"));
            LogUtil.d("AHG@ debug AGPWindowManager initAgpWindow() expireDate  = " + expireDate);
            LogUtil.d("AHG@ debug AGPWindowManager initAgpWindow() gameCode    = " + GameSetting.GAME_CODE);
            LogUtil.d("AHG@ debug AGPWindowManager initAgpWindow() bundleId    = " + GameSetting.BUNDLE_ID);
            // The debug argument is an int, 1 when Config.IS_DEBUG is set and 0 otherwise.
            AGPManager.getInstance().init(PreferenceUtil.getAsId(activity),
                    MelvozaUserData.getInstance(activity).getId(),
                    PreferenceUtil.getAccessToken(activity),
                    expireDate,
                    GameSetting.GAME_CODE,
                    GameSetting.BUNDLE_ID,
                    Config.IS_DEBUG ? 1 : 0,
                    activity);
            LogUtil.d("AHG@ debug AGPWindowManager initAgpWindow() USER-AGENT = " + Util.getUserAgent());
            AGPManager.setUserAgent(Util.getUserAgent());
            AGPManager._isHardwareAccelerated = Util.isHardwareAccelerated();
            // Reached only when an expiry was stored, so true means init ran with those values.
            _initialized = true;
        }
        return _initialized;
    }

    public static void openAgpWindow(final Activity activity) {
        // Init is attempted only while the flag is false. Logout happens only when that init fails
        // and the activity is a MainActivity. A failed init from any other activity falls through
        // to the token check below.
        if (!_initialized && !initAgpWindow(activity) && activity instanceof MainActivity) {
            ((MainActivity)activity).logout();
        } else if (StringUtil.isBlank(PreferenceUtil.getAccessToken(activity))) {
            LogUtil.d("AHG@ debug AGPWindowManager openAgpWindow() prefUserData is null.");
            _initialized = false;
        } else if (!TextUtils.isEmpty(GameSetting.AGP_WINDOW_URL)) {
            LogUtil.d("AHG@ debug AGPWindowManager openAgpWindow() AGP_WINDOW_URL = " + GameSetting.AGP_WINDOW_URL);
            AGPManager.getInstance().openAgpUrlWindow(GameSetting.AGP_WINDOW_URL);
        } else {
            AGPManager.getInstance().openAgpAuthWindow(new AsyncCallback() {

                @Override
                public void onPostExecute(String result) {
                    StringBuilder sb = new StringBuilder();
                    String errorMessage = "Unknown Error";

                    // The message is replaced only when both statusCode and message parse. Any
                    // exception leaves "Unknown Error" and discards whatever sb already holds.
                    try {
                        JSONObject json = new JSONObject(result);
                        sb.append("statusCode:");
                        sb.append(json.getString("statusCode"));
                        sb.append("　message:");
                        sb.append(json.getString("message"));
                        errorMessage = sb.toString();
                    } catch (JSONException e) {
                    } catch (Exception e) {
                    }
                    LogUtil.d("AHG@ debug AGPWindowManager openAgpWindow() onPostExecute() result = " + errorMessage);
                    // The application context is used for the toast. The resource text is prefixed
                    // directly to the error text, with no separator.
                    Toast.makeText(activity.getApplicationContext(), activity.getResources().getText(R.string.messageFailedAgpAuthorization) + errorMessage, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * インセンティブウォールを表示する。
     */
    public static void openInsentiveWall() {
        // Unlike openAgpWindow, this checks neither the init flag nor the token before opening the
        // URL.
        AGPManager.getInstance().openAgpUrlWindow(GameSetting.INCENTIVE_WALL_URL);
    }
}
