/*
 * Fetches the user's session data (access token, as ids and expiry) from the common game API. It
 * sends the given session id in the X-SessionId header of a GET request whose URL carries the game
 * code as the gameId parameter. getSessionData checks the id, builds the URL and drives a retry
 * loop. getSessionJsonData performs each request through BaseApi with the Solvoria user agent and
 * turns a 200 body into a JSONObject. The caller learns the outcome only through
 * GameCommonApiCallback: onSuccess with a filled GetSessionApiResult, or onFailure.
 */
package jp.melvoza.game.android.ahg.api;

import android.text.TextUtils;

import com.solvoria.android.sdk.common.Solvoria;

import jp.melvoza.game.android.ahg.setting.GamePlatformSetting;
import jp.melvoza.game.android.ahg.setting.GameSetting;
import jp.melvoza.game.android.ahg.util.LogUtil;
import jp.melvoza.game.android.ahg.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class GameCommonApi extends BaseApi {

    private static final String SESSION_ID_NAME = "X-SessionId";
    /**
     * Upper bound for the shared retry counter; a failed request is sent again until the counter
     * reaches this value.
     */
    private static final int RETRY_COUNT = 3;

    /**
     * onFailure carries no status, so a blank id, a JSON error and exhausted retries all look the
     * same to the caller.
     */
    public interface GameCommonApiCallback {
        void onSuccess(GetSessionApiResult sessionApiRet);

        void onFailure();
    }

    /**
     * セッション情報を取得する
     * 失敗時はRETRY_COUNT回までリトライする
     */
    public static void getSessionData(final String sessionId, final GameCommonApiCallback callback) {

        // A blank or null id fails at once on the caller's thread, and no request is made.
        if (TextUtils.isEmpty(sessionId)) {
            LogUtil.w("AHG@ debug GameCommonApi getSessionData() : sessionId(OAuthID) is blank!!");
            callback.onFailure();

        } else {
            String url = GamePlatformSetting.GAME_COMMON_API_USER_SESSION_API_URL;
            url = addParamToUrl(url, "gameId", GameSetting.GAME_CODE);

            final String fUrl = url;

            // The counter lives in a mutable holder because the anonymous callback cannot reassign
            // a captured local, and every attempt of this call shares it.
            final Util.NumberContainer tryCount = new Util.NumberContainer();
            // Wrapping the request in an anonymous Runnable lets the response callback call run()
            // again, which re-sends the same URL and header.
            new Runnable() {
                @Override
                public void run() {
                    getSessionJsonData(fUrl, SESSION_ID_NAME, sessionId, new BaseApi.BaseApiCallbackJSON() {
                        @Override
                        public void onFinish(int statusCode, JSONObject responseJson) {

                            // A non-200 status counts as a failed attempt and goes to the retry
                            // check. So does a null object, which getSessionJsonData also returns
                            // for a 200 body that is not valid JSON.
                            if ((statusCode == 200) && (responseJson != null)) {

                                GetSessionApiResult result = new GetSessionApiResult();
                                try {
                                    // Each key is optional, and an absent key leaves the result's
                                    // default. A present key of the wrong type throws
                                    // JSONException, which fails the call without a retry.
                                    if (responseJson.has("accessToken")) {
                                        result.setAccessToken(responseJson.getString("accessToken"));
                                    }
                                    if (responseJson.has("asId")) {
                                        result.setAsId(responseJson.getString("asId"));
                                    }
                                    if (responseJson.has("asUserId")) {
                                        result.setAsUserId(responseJson.getLong("asUserId"));
                                    }
                                    if (responseJson.has("expireDate")) {
                                        result.setExpireDate(responseJson.getLong("expireDate"));
                                    }
                                    callback.onSuccess(result);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    LogUtil.w("AHG@ debug GameCommonApi getSessionData() getSessionJsonData() : onFinish() : JSON parse Error.");
                                    callback.onFailure();
                                }

                            } else if (tryCount.intValue >= RETRY_COUNT) {
                                callback.onFailure();

                            } else {
                                // リトライ
                                LogUtil.d("AHG@ debug GameCommonApi getSessionData() getSessionJsonData() : onFinish() : http retry: StatusCode: " + statusCode + " count: " + tryCount.intValue);
                                tryCount.intValue++;
                                run();
                            }
                        }
                    });
                }
            }.run();
        }
    }

    /**
     * Adapts the string GET callback to a JSON one and keeps the original status code. Any status
     * other than 200, or a 200 body that is not a JSON object, is passed on with a null
     * JSONObject.
     */
    private static void getSessionJsonData(String url, String headerName, String headerValue,
                                           final BaseApi.BaseApiCallbackJSON callback) {

        getHttpGETResponse(Solvoria.getUserAgent(), url, headerName, headerValue, new BaseApiCallbackString() {
            @Override
            public void onFinish(int statusCode, String responseString) {

                if (statusCode == 200) {
                    try {
                        JSONObject json = new JSONObject(responseString);
                        callback.onFinish(statusCode, json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onFinish(statusCode, null);
                    }
                } else {
                    callback.onFinish(statusCode, null);
                }
            }
        });
    }
}
