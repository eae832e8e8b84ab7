/*
 * Wraps asynchronous user calls to the Graph and OAuth APIs, and reads stored credentials.
 * checkLogin fetches the current user and copies it into MelvozaUserData before reporting.
 * getUserIcon fetches a profile picture. logout clears the local user data only after the remote
 * logout succeeds. Results arrive through the nested callback interfaces when the async call
 * completes, not when the method returns. The token and OAuth ID checks read PreferenceUtil
 * synchronously.
 */
package jp.melvoza.game.android.ahg.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentManager;

import com.solvoria.android.sdk.common.Solvoria;
import com.solvoria.android.sdk.common.exception.SolvoriaException;
import com.solvoria.android.sdk.common.http.AsyncResponseListener;
import com.solvoria.android.sdk.common.http.HttpRequestException;
import com.solvoria.android.sdk.common.http.Response;
import com.solvoria.android.sdk.common.util.StringUtil;
import com.solvoria.android.sdk.graph.Graph;
import com.solvoria.android.sdk.graph.dto.User;

import jp.melvoza.game.android.ahg.data.MelvozaUserData;

/**
 * atLEASTユーザー用Utilクラス
 *
 */
public final class UserUtil {

    /**
     * atLEASTユーザーログイン状態をチェックするコールバックです
     *
     */
    public static interface LoginCheckCallBack {
        /**
         * 取得できているatLEASTユーザー情報を渡します
         * @param atlUser MelvozaUserData　各種ユーザープロパティを保持するクラス
         */
        void alreadyLogin(final MelvozaUserData atlUser);

        /**
         * atLEASTサービスに問題など有りユーザーログイン状態が取得できなかった場合のコールバックです
         * @param e HttpRequestExcaption 例外内容
         */
        void checkLoginFail(final HttpRequestException e);
    }

    /**
     * atLEASTユーザーのログイン状態をチェックし、ログインできていればユーザー情報を返します
     * @param context Context
     * @param callback LoginCheckCallBack ログインチェック結果のコールバックリスナーです
     */
    public static final void checkLogin(final Context context, final LoginCheckCallBack callback) {
        // Returns before the request finishes; the outcome reaches the callback from onSuccess or
        // onFailure.
        Graph.api().user().getMe().executeAsync( new AsyncResponseListener<User>() {
            @Override
            public void onSuccess(User user, Response rawResponse) {
               LogUtil.d("AHG@ debug UserUtil checkLogin() onSuccess()");
               final MelvozaUserData atlUser = MelvozaUserData.getInstance(context);
               // A null user still reports alreadyLogin, with whatever MelvozaUserData already held.
               if (user != null) {
                   atlUser.setUser(user);
               }
               callback.alreadyLogin(atlUser);
            }

            @Override
            public void onFailure(HttpRequestException e) {
                // Logs the status code, then passes the exception to checkLoginFail unchanged.
                LogUtil.w("AHG@ debug UserUtil checkLogin() : onFailure : status code=" + e.getStatusCode(), e);
                callback.checkLoginFail(e);
            }
        });

    }

    /**
     * ユーザーアイコン取得コールバックインターフェースです
     *
     */
    public static interface UserIconCallback {
        /**
         * 結果のBitmap画像を渡します
         * @param iconBitmap Bitmap　ユーザーアイコン画像
         */
        void userIcon(Bitmap iconBitmap);
    }

    /**
     * ユーザーアイコンを取得します
     * @param atlId String アイコンを取得するatLEASTユーザーID
     * @param callback UserIconCallback アイコン取得結果のコールバック
     */
    public static final void getUserIcon(String atlId, final UserIconCallback callback) {
        Graph.api().picture().get(atlId, 50).executeAsync(new AsyncResponseListener<Bitmap>() {
            @Override
            public void onSuccess(Bitmap bitmap, Response rawResponse) {
                callback.userIcon(bitmap);
            }

            @Override
            public void onFailure(HttpRequestException e) {
                // Failure is reported as a null bitmap rather than an exception, so userIcon
                // implementations must handle null.
                callback.userIcon(null);
            }
        });
    }

    /**
     * Reports the outcome of logout: success after the local data is cleared, or the exception
     * from the OAuth call.
     */
    public static interface LogoutCallback {
        void logoutSuccess();
        void logoutFail(final SolvoriaException e);
    }

    public static final void logout(final Context context, final FragmentManager fragmentManager, final LogoutCallback callback) {

        // The fragment manager goes to the OAuth logout call; local state stays untouched until
        // onSuccess runs.
        Solvoria.oAuth().logout(fragmentManager, new Solvoria.Callback<Void>(){
            @Override
            public void onSuccess(Void v) {
                LogUtil.e("AHG@ debug UserUtil logout() onSuccess() : logout success.");
                // Clears the local user state before notifying, so logoutSuccess already sees the
                // logged-out data.
                MelvozaUserData.getInstance(context).setLogout();
                callback.logoutSuccess();
            }
            @Override
            public void onFailure(SolvoriaException exception) {
                LogUtil.e("AHG@ debug UserUtil logout() onFailure() : logout fail. error code = " + exception.getErrorCode());
                // When logout fails, the local user data is left as it was.
                callback.logoutFail(exception);
            }
        });
    }

    /**
     * 保存されているアクセストークンを取得します
     * @param mContext Context
     * @return String アクセストークン
     */
    private static String getAccessToken(Context mContext) {
        return PreferenceUtil.getAccessToken(mContext);
    }

    /**
     * atLEASTのログイン状態を確認します
     * @param mContext Context
     * @return boolean ログインしていればtrue、していなければfalse
     */
    public static boolean isHaveAccessToken(Context mContext) {
        // True only when StringUtil.isNotBlank accepts the stored token; this is a local check and
        // makes no network request.
        return StringUtil.isNotBlank(getAccessToken(mContext));
    }

    /**
     * OAuth2.0の認証に必要なOAuth Idを保有しているか？
     * @return true 保有している 　/ false 未保有
     */
    public static boolean isHaveOAuthId(Context mContext){
        // Like isHaveAccessToken, this reads only the stored OAuth ID, with no request.
        return StringUtil.isNotBlank(getOAuthId(mContext));
    }

    /**
     * OAuth2.0の認証に必要なOAuth Idを取得する
     * @return OAuth ID
     */
    private static String getOAuthId(Context mContext) {
        return PreferenceUtil.getOAuthId(mContext);
    }

}
