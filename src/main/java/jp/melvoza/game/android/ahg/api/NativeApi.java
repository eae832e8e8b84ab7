/*
 * Calls the native API endpoints: a version check that also returns feature flags and restricted
 * function names, and a blacklist of domains for external-browser navigation. Every version check
 * goes through callVersionCheckNativeApi, which builds the URL, parses a 200 body with
 * parseCheckUpdateResult and sends the request either asynchronously or synchronously. checkUpdate
 * passes the result on unchanged, while the two restriction methods reduce it to a list of
 * function names. The blacklist sits in a static list: the three-argument getBlackList first loads
 * it from preferences and then replaces it from the server, and the no-argument getBlackList reads
 * it.
 */
package jp.melvoza.game.android.ahg.api;

import android.content.Context;

import com.solvoria.android.sdk.common.Solvoria;
import com.solvoria.android.sdk.common.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import jp.melvoza.game.android.ahg.setting.GamePlatformSetting;
import jp.melvoza.game.android.ahg.setting.GameSetting;
import jp.melvoza.game.android.ahg.util.LogUtil;
import jp.melvoza.game.android.ahg.util.PreferenceUtil;
import jp.melvoza.game.android.ahg.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeApi extends BaseApi {

    /**
     * For the version check, onSuccess receives a CheckUpdateResult or null; for the blacklist
     * fetch it always receives null. onFail receives the HTTP status, or -1 for local errors.
     */
    public interface NativeApiCallback {
        void onSuccess(Object result);

        void onFail(int responseCode);
    }

    /**
     * In-memory blacklist shared by both getBlackList overloads. It is replaced as a whole, never
     * modified in place, and stays empty until the server overload first runs.
     */
    private static List<String> listStartBrowserDomain = new ArrayList<String>();

    /**
     * 外部ブラウザ遷移のブラックリストを取得
     *
     * @return ブラックリスト
     */
    public static List<String> getBlackList() {
        // Adding to a copy keeps the common domain out of the stored list, so repeated calls add
        // no duplicates and callers cannot change the shared list. Example: a stored ["a.com"]
        // yields ["a.com", "common." + GAME_DOMAIN].
        List<String> result = new ArrayList<String>(listStartBrowserDomain);
        result.add("common." + GameSetting.GAME_DOMAIN);
        return result;
    }

    /**
     * バージョンチェックAPIを呼び出し、アップデート情報を取得
     *
     * @param packageName
     * @param currentVersionName
     * @param context
     * @param callback
     */
    public static void checkUpdate(String packageName, String currentVersionName, Context context, NativeApiCallback callback) {
        // Asynchronous version check whose callback receives the parsed CheckUpdateResult, or null
        // for a blank body.
        callVersionCheckNativeApi(packageName, currentVersionName, context, callback, false);
    }

    public static void checkFunctionRestriction(String packageName, String currentVersionName, Context context, final FunctionRestrictionCallback callback) {
        callVersionCheckNativeApi(packageName, currentVersionName, context, new NativeApiCallback() {
            @Override
            public void onSuccess(Object result) {
                // A blank 200 response yields a null result, which restriction callers report as
                // failure status -1.
                if (result == null) {
                    LogUtil.d("AHG@ debug BaseApi checkFunctionRestriction onSuccess obj is NULL");
                    callback.restrictFailedCb(-1);
                } else {
                    CheckUpdateResult checkUpdateResult = (CheckUpdateResult) result;
                    // setRestrictedFunction is called only when the function flag was true and a
                    // non-empty "functions" array arrived. Otherwise this passes whatever list
                    // CheckUpdateResult holds by default.
                    callback.restrictedListCb(checkUpdateResult.getRestrictedFunction());
                }
            }

            @Override
            public void onFail(int responseCode) {
                callback.restrictFailedCb(responseCode);
            }
        }, false);

    }

    // HTTPリクエストを同期的に実行する
    public static void checkFunctionRestrictionSync(String packageName, String currentVersionName, Context context, final FunctionRestrictionCallback callback) {
        // Same mapping as checkFunctionRestriction; the only difference is isSync = true, which
        // selects getHttpGETResponseSync.
        callVersionCheckNativeApi(packageName, currentVersionName, context, new NativeApiCallback() {
            @Override
            public void onSuccess(Object result) {
                if (result == null) {
                    LogUtil.d("AHG@ debug BaseApi checkFunctionRestrictionSync onSuccess obj is NULL");
                    callback.restrictFailedCb(-1);
                } else {
                    CheckUpdateResult checkUpdateResult = (CheckUpdateResult) result;
                    callback.restrictedListCb(checkUpdateResult.getRestrictedFunction());
                }
            }

            @Override
            public void onFail(int responseCode) {
                callback.restrictFailedCb(responseCode);
            }
        }, true);

    }

    /**
     * restrictFailedCb receives either the HTTP status or -1. The -1 covers a blank 200 body, a
     * JSON error and an exception while issuing the request.
     */
    public interface FunctionRestrictionCallback {
        void restrictedListCb(List<String> restrictedFunctions);

        void restrictFailedCb(int statusCode);
    }

    /**
     * サーバからブラックリストを取得
     *
     * @param packageName
     * @param context
     * @param callback
     */
    public static void getBlackList(String packageName,
                                    final Context context,
                                    final NativeApiCallback callback) {

        //ローカルのブラックリストを読み込む
        listStartBrowserDomain = PreferenceUtil.getLocalBlackList(context);

        // Because the saved list was loaded above before the request, a non-200 status, an
        // unparsable body or an empty url array leaves that list in effect.
        final NativeApiCallback fCallback = callback;
        // packageName is concatenated as-is as the bundleId query value.
        String url = GamePlatformSetting.GAME_NATIVE_API_URL + GamePlatformSetting.BLACKLIST_URL_PATH + "bundleId=" + packageName;
        LogUtil.d("AHG@ debug BaseApi getBlackList()  from: " + url);

        getHttpGETResponse(Solvoria.getUserAgent(), url, null, null, new BaseApiCallbackString() {
            @Override
            public void onFinish(int statusCode, String responseString) {
                // A 200 is reported as onSuccess(null) even when the body yields no usable list,
                // so success only means the server answered; any other status goes to onFail with
                // that status.
                if (statusCode == 200) {
                    List<String> blackList = getBlackListFromJsonString(responseString);

                    //ブラックリストを取得できた場合のみ、ブラックリストを更新
                    if (blackList != null && blackList.size() > 0) {
                        //メモリにブラックリストを格納
                        listStartBrowserDomain = blackList;

                        //プリファレンスにブラックリストを格納
                        PreferenceUtil.setLocalBlackList(blackList, context);
                    } else {
                        LogUtil.d("AHG@ debug BaseApi getBlackList() getHttpGETResponse() : onFinish() : Get BlackList Failed!!! statusCode : " + statusCode);
                    }
                    // Unlike the version-check paths, this one accepts a null callback.
                    if (fCallback != null) {
                        fCallback.onSuccess(null);
                    }
                } else {
                    if (fCallback != null) {
                        fCallback.onFail(statusCode);
                    }
                }
            }
        });
    }

    /**
     * Shared by all three version-check methods. isSync chooses the synchronous or asynchronous
     * GET, and both use the same response handler.
     */
    private static void callVersionCheckNativeApi(String packageName, String currentVersionName, Context context, final NativeApiCallback callback, boolean isSync) {
        String url;
        BaseApiCallbackString baseApiCallbackString;
        try {

            // packageName and version are concatenated without encoding, each prefixed with "&".
            url = GamePlatformSetting.GAME_NATIVE_API_URL + GamePlatformSetting.VERSION_CHECK_PATH
                    + "&packageName=" + packageName
                    + "&version=" + currentVersionName;

            baseApiCallbackString = new BaseApiCallbackString() {
                @Override
                public void onFinish(int statusCode, String responseString) {
                    try {
                        if (statusCode == 200) {
                            // A blank 200 body counts as success with no data. checkUpdate passes
                            // that null on, and the restriction methods turn it into -1.
                            if (StringUtil.isBlank(responseString)) {
                                callback.onSuccess(null);
                            } else {
                                // The update URL is the store link built from the package name and
                                // FrmIdReceiver's id; it does not come from the response.
                                String marketUrl = Util.getMarketUrl(packageName, FrmIdReceiver.getFrmId(context));
                                JSONObject responseJsonObject = new JSONObject(responseString);
                                CheckUpdateResult checkUpdateResult = parseCheckUpdateResult(responseJsonObject, marketUrl);
                                callback.onSuccess(checkUpdateResult);
                            }
                        } else {
                            callback.onFail(statusCode);
                        }
                    } catch (JSONException e) {
                        // A JSONException covers both a malformed body and a present key of the
                        // wrong type, and it reports -1 instead of the 200 status.
                        callback.onFail(-1);
                        e.printStackTrace();
                    }
                }
            };
            if (isSync) {
                getHttpGETResponseSync(Solvoria.getUserAgent(), url, null, null, baseApiCallbackString);
            } else {
                getHttpGETResponse(Solvoria.getUserAgent(), url, null, null, baseApiCallbackString);
            }
        } catch (Exception e) {
            // Any other exception raised while building the URL or issuing the request is reported
            // as onFail(-1).
            callback.onFail(-1);
        }
    }

    /**
     * jsonからパース
     *
     * @param jsonObject
     * @return
     * @throws org.json.JSONException
     */
    private static CheckUpdateResult parseCheckUpdateResult(JSONObject jsonObject, String marketUrl) throws JSONException {
        // Returns null only for a null object. callVersionCheckNativeApi always passes a freshly
        // parsed object, so there it always gets a result.
        CheckUpdateResult checkUpdateResult = null;
        if (jsonObject != null) {
            checkUpdateResult = new CheckUpdateResult();
            checkUpdateResult.setUpdateUrl(marketUrl);
            // Absent showUpdateAlert and forceUpdate keys leave CheckUpdateResult's defaults,
            // whereas measurement, liveCheck and function are explicitly given null when absent.
            if (jsonObject.has("showUpdateAlert")) {
                checkUpdateResult.setShowUpdateAlert(jsonObject.getBoolean("showUpdateAlert"));
            }
            if (jsonObject.has("forceUpdate")) {
                checkUpdateResult.setForceUpdate(jsonObject.getBoolean("forceUpdate"));
            }

            checkUpdateResult.setIsMeasurementDisable(jsonObject.has("measurement") ? jsonObject.getBoolean("measurement") : null);
            checkUpdateResult.setIsLiveCheck(jsonObject.has("liveCheck") ? jsonObject.getBoolean("liveCheck") : null);
            checkUpdateResult.setIsEnableFunctionRestriction(jsonObject.has("function") ? jsonObject.getBoolean("function") : null);
            // The array is read only when the function flag is true, and an empty array leaves the
            // list unset instead of setting an empty one. Example:
            // {"function":true,"functions":["a","b"]} gives ["a","b"], while
            // {"function":false,"functions":["a"]} sets nothing.
            if (checkUpdateResult.isEnableFunctionRestriction() && jsonObject.has("functions")) {
                JSONArray jsonFunctionList = jsonObject.getJSONArray("functions");
                if (jsonFunctionList.length() > 0) {
                    List<String> restrictedFunc = new ArrayList<String>();
                    for (int i = 0; i < jsonFunctionList.length(); i++) {
                        restrictedFunc.add(jsonFunctionList.getString(i));
                    }
                    checkUpdateResult.setRestrictedFunction(restrictedFunc);
                }
            }
        }
        return checkUpdateResult;
    }

    /**
     * ブラックリストをjsonStringからList化して返す
     *
     * @param jsonString
     * @return BlackList
     */
    private static List<String> getBlackListFromJsonString(String jsonString) {
        // Returns null for any parse problem: the body is not an object, there is no "url" array,
        // or a NullPointerException occurs. It also returns null for an empty array, so the caller
        // stores nothing whenever the result is null. Example: {"url":["a.com"]} gives ["a.com"],
        // while {"url":[]} gives null.
        List<String> blackList = new ArrayList<String>();

        try {
            JSONObject json = new JSONObject(jsonString);
            JSONArray urlJsonArray = json.getJSONArray("url");

            for (int i = 0; i < urlJsonArray.length(); i++) {
                String str = urlJsonArray.getString(i);
                blackList.add(str);
            }
        } catch (JSONException e) {
            blackList = null;
            e.printStackTrace();
        } catch (NullPointerException e) {
            blackList = null;
            e.printStackTrace();
        }

        if (blackList != null && blackList.size() <= 0) {
            //listが0だった場合はブラックリストは無いと判断
            return null;
        }
        return blackList;
    }
}
