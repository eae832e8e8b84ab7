/*
 * The shared parent of the app's activities. It provides recursive view cleanup and builds URLs
 * from the GameSetting domains. It launches other apps, falling back to a market URL when no app
 * handles the link, and it offers forced and optional update dialogs. The optional dialog is
 * throttled by a counter in preferences. It is skipped and incremented until the count reaches
 * SHOW_OPTIONAL_DIALOG_COUNT, then shown and reset to 0. Choosing to update sets the counter to
 * Integer.MAX_VALUE. A push registration check either re-registers the stored ID or requests a new
 * one in the background.
 */
package jp.melvoza.game.android.ahg.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import java.util.Iterator;

import jp.melvoza.game.android.ahg.R;
import jp.melvoza.game.android.ahg.analytics.FoxAnalyticsManager;
import jp.melvoza.game.android.ahg.api.FrmIdReceiver;
import jp.melvoza.game.android.ahg.notification.GpNotiApi;
import jp.melvoza.game.android.ahg.setting.GamePlatformSetting;
import jp.melvoza.game.android.ahg.setting.GameSetting;
import jp.melvoza.game.android.ahg.util.LogUtil;
import jp.melvoza.game.android.ahg.util.PreferenceUtil;
import jp.melvoza.game.android.ahg.util.Util;

/**
 * プロジェクト内Activityの基底クラスを定義します。
 */
class BaseActivity extends FragmentActivity {

    /**
     * URLスキーマ
     */
    protected static final String URL_SCHEMA = "https://";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // GCしてみる
        System.gc();
    }

    /**
     * 指定したViewを解放します。
     * @param view
     */
    protected static final void cleanView(View view) {
        // Null is ignored, which also covers any null children returned during recursion.
        if (view != null) {
            // Imageを解放
            if (view instanceof ImageButton) {
                ImageButton ib = (ImageButton)view;
                ib.setImageDrawable(null);
            } else if (view instanceof ImageView) {
                ImageView iv = (ImageView)view;
                iv.setImageDrawable(null);
            } else if (view instanceof SeekBar) {
                SeekBar sb = (SeekBar)view;
                sb.setProgressDrawable(null);
            }
            // 背景を削除
            view.setBackgroundDrawable(null);

            // 子要素も解放
            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup)view;
                int size = vg.getChildCount();
                // The recursion walks the whole subtree depth-first, clearing each image, progress
                // drawable and background on the way.
                for (int ii = 0; ii < size; ii++) {
                    cleanView(vg.getChildAt(ii));
                }
            }
        }
    }

    /**
     * 開始URLを返却します。
     * @return 開始URL
     */
    protected String getStartUrl() {
        return Util.addParamToUrl(getSiteUrl(GameSetting.URL_HOME), GamePlatformSetting.PARAM_NAME_FRM_ID, getFrmId());
    }

    /**
     * frm_idを返却します。
     * @return frm_id
     */
    protected String getFrmId() {
        return FrmIdReceiver.getFrmId(this);
    }

    /**
     * ユーザー認証時のドメインを取得します。
     * @return ドメイン
     */
    protected String getAuthUrl() {
        // An empty AUTH_DOMAIN falls back to the site URL, so both getters can return the same
        // host.
        return !GameSetting.AUTH_DOMAIN.equals("") ? URL_SCHEMA + GameSetting.AUTH_DOMAIN : getSiteUrl();
    }

    /**
     * アプリのドメインを返します。
     * @return ドメイン
     */
    protected String getSiteUrl() {
        return URL_SCHEMA + GameSetting.GAME_DOMAIN;
    }

    /**
     * アプリのドメイン + 指定されたpathを返します。
     * @param path
     * @return アプリのドメイン + path
     */
    protected String getSiteUrl(String path) {
        return getSiteUrl() + path;
    }

    /**
     * 指定したURLの他アプリをアプリ間連携で開きます。
     *
     * @param url 連携アプリのURLスキーマを含むURL
     */
    protected final void startOtherApp(String url) {
        // ACTION_VIEW lets the system pick whichever app handles the URL's scheme.
        // ActivityNotFoundException means none does.
        try {
            Uri uri = Uri.parse(url);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            // アプリを起動できない場合は、アプリ毎のURLスキーマ定義から一致するものがあれば
            // マーケットのURLを開く
            Iterator<String> itr = GamePlatformSetting.URL_SCHEMA_MAP.keySet().iterator();
            while (itr.hasNext()) {
                String schema = itr.next();
                if (url.startsWith(schema + ":")) {
                    String marketUrl = Util.getMarketUrl(GamePlatformSetting.URL_SCHEMA_MAP.get(schema));
                    startOtherApp(marketUrl);
                    return;
                }
            }
            // Reached only when no scheme in URL_SCHEMA_MAP prefixes the url.
            Toast.makeText(this, R.string.messageFailedStartOtherApp, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * ダイアログが閉じた時のコールバックです。
     */
    public static interface DismissCallback {
        /**
         * isGoOn is true when the game should continue and false when the activity is being
         * finished for an update.
         */
        void dismiss(boolean isGoOn);
    }

    /**
     * 強制アップデートダイアログを表示します。
     *
     * OKボタン押下でダウンロードURLを開き、アプリを終了します。
     *
     * @param updateUrl ダウンロードURL
     * @param callback ダイアログが閉じた時のコールバック
     */
    protected final void showFourceUpdateDialog(final String updateUrl, final DismissCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alertDialogFourceUpdateTitle);
        builder.setMessage(R.string.alertDialogFourceUpdateMessage);
        builder.setPositiveButton(R.string.alertDialogFourceUpdateButtonText, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Steps run in this order: open the download URL, tell the caller not to continue,
                // then finish this activity.
                startOtherApp(updateUrl);
                callback.dismiss(false);
                finish();
            }
        });
        // Not cancelable, so the only way out is the update button.
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * 任意アップデートダイアログを表示します。
     *
     * 表示回数が規定に達していない場合はダイアログを出さずにゲームを継続します。
     * 肯定ボタン押下でダウンロードURLを開き、アプリを終了します。
     * 否定ボタン押下でゲームを継続します。
     *
     * @param updateUrl ダウンロードURL
     * @param callback ダイアログが閉じた時のコールバック
     */
    protected void showOptionUpdateDialog(final String updateUrl,
            final DismissCallback callback) {
        LogUtil.d("ahg@ debug BaseActivity showOptionUpdateDialog START. updateUrl=" + updateUrl);

        // Example with SHOW_OPTIONAL_DIALOG_COUNT = 3: counts 0, 1 and 2 each skip the dialog, add
        // one and continue the game. At 3 the dialog is shown and the count returns to 0.
        if (!needsShowOptionalUpdateDialog()) {
            increaseOptionalUpdateDialogCount();
            callback.dismiss(true);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alertDialogOptionUpdateTitle);
        builder.setMessage(R.string.alertDialogOptionUpdateMessage);
        builder.setPositiveButton(R.string.alertDialogOptionUpdateButtonTextPositive,
                  new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startOtherApp(updateUrl);
                    // The reset below runs right after show(), before any click. This later click
                    // overwrites that 0 with Integer.MAX_VALUE, so the next call meets the
                    // threshold at once.
                    setNewestVersionApp();
                    callback.dismiss(false);
                    finish();
                }
            });
        builder.setNegativeButton(R.string.alertDialogOptionUpdateButtonTextNegative,
                new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.dismiss(true);
            }
        });
        builder.setCancelable(true);
        builder.create().show();

        // Runs whenever the dialog is shown, whichever button is chosen later.
        resetOptionalUpdateDialogCount();
    }

    /**
     * optionalUpdateDialogのポップアップカウントを見て表示すべきか判定する。
     * @return
     */
    private boolean needsShowOptionalUpdateDialog() {
        boolean result = false;
        int count = PreferenceUtil.getOptionalDialogCount(this);
        // Integer.MAX_VALUE always passes this check, so the increment path is not taken after an
        // update choice.
        if (count >= GameSetting.SHOW_OPTIONAL_DIALOG_COUNT) {
            result = true;
        }
        return result;
    }

    /**
     * optionalUpdateDialogのポップアップカウントを増加させる
     */
    private void increaseOptionalUpdateDialogCount() {
        int count = PreferenceUtil.getOptionalDialogCount(this);
        PreferenceUtil.setOptionalDialogCount(count + 1, this);
    }

    /**
     * optionalUpdateDialogのポップアップカウントをリセットする
     */
    private void resetOptionalUpdateDialogCount() {
        PreferenceUtil.setOptionalDialogCount(0, this);
    }

    /**
     * 最新アプリとして、ダイアログ表示回数を最大に設定する
     */
    void setNewestVersionApp() {
        PreferenceUtil.setOptionalDialogCount(Integer.MAX_VALUE, this);
    }

    /**
     * GCM登録確認
     */
    void checkGCMRegistrationId(int version, final GpNotiApi.RegistCallback _registCallback) {

        LogUtil.d("AHG@ debug BaseActivity -> checkGCMRegistrationId()");
        // The stored ID is looked up for the given version.
        String id = GpNotiApi.getInstance().getRegistrationId(version);

        // Registration is requested again when the ID is empty or analytics has no registration ID
        // stored. The callback is handed on to the background registration.
        if (TextUtils.isEmpty(id) || !FoxAnalyticsManager.hasRegistrationId(this)) {
            LogUtil.d("AHG@ debug BaseActivity -> checkGCMRegistrationId() call registerInBackground");
            // 未登録の場合、登録要求する。
            GpNotiApi.getInstance().registerInBackground(getApplicationContext(), version, _registCallback);
            return;
        } else {
            // 登録済の場合、前回登録したIDを再登録する。
            GpNotiApi.getInstance().setRegisterClient(id);
            if (_registCallback != null) {
                _registCallback.onRegistered();
            }
        }

    }

}
