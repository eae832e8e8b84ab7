/*
 * Hosts the game site in a GameWebView and links it to native features. onCreate builds the sound
 * managers, the web view with its two clients and the JavaScript bridge, and the header, footer,
 * side bar and progress bar from overridable hooks, then loads the first page. Page-finished
 * events pick the page's BGM, run the boot-strap and tutorial hooks and fetch session data when
 * the session cookie changes; that fetch stores OAuth data, prepares purchases and the AGP window.
 * Page commands arrive through NativeJsBridge, move to the UI thread and are dispatched by name,
 * with purchase results returned to the page as javascript: URLs carrying the page's callback id.
 */
package jp.melvoza.game.android.ahg.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.solvoria.android.sdk.common.exception.SolvoriaException;
import com.solvoria.android.sdk.common.http.HttpRequestException;

import java.util.List;
import java.util.Map;

import jp.melvoza.game.android.ahg.R;
import jp.melvoza.game.android.ahg.animation.WebViewAnimation;
import jp.melvoza.game.android.ahg.api.GameCommonApi;
import jp.melvoza.game.android.ahg.api.GetSessionApiResult;
import jp.melvoza.game.android.ahg.api.NativeApi;
import jp.melvoza.game.android.ahg.data.MelvozaUserData;
import jp.melvoza.game.android.ahg.manager.BgmJsonManager;
import jp.melvoza.game.android.ahg.manager.BgmVolumeManager;
import jp.melvoza.game.android.ahg.manager.ReviewDialogManager;
import jp.melvoza.game.android.ahg.manager.SoundEffectManager;
import jp.melvoza.game.android.ahg.notification.GCMIntentService;
import jp.melvoza.game.android.ahg.notification.GpNotiSendEvent;
import jp.melvoza.game.android.ahg.notification.LocalNotificationManager;
import jp.melvoza.game.android.ahg.setting.GamePlatformSetting;
import jp.melvoza.game.android.ahg.setting.GameSetting;
import jp.melvoza.game.android.ahg.util.CookieUtil;
import jp.melvoza.game.android.ahg.util.LogUtil;
import jp.melvoza.game.android.ahg.util.PreferenceUtil;
import jp.melvoza.game.android.ahg.util.SoundEnableUtil;
import jp.melvoza.game.android.ahg.util.UserUtil;
import jp.melvoza.game.android.ahg.util.Util;
import jp.melvoza.game.android.ahg.widget.BgmController;
import jp.melvoza.game.android.ahg.widget.DetectableKeyboardLinearLayout;
import jp.melvoza.game.android.purchase.AHGPurchase;
import jp.melvoza.game.android.purchase.exception.AHGPurchaseException;
import jp.melvoza.game.android.purchase.result.PurchaseInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ゲーム画面.
 *
 * ゲームサイトをWebViewで表示し、ヘッダー・フッター・サイドバー、BGM・効果音、
 * Webページからのネイティブ機能呼び出しを提供します。
 */
public class MainActivity extends BaseActivity {

    /** Webページから呼び出すJavaScriptインターフェース名 */
    protected static final String JS_INTERFACE_NAME = "ahgNative";

    /** Webビュー */
    private GameWebView webView = null;
    /** Webビューを置くコンテナ */
    private FrameLayout webViewContainer = null;
    /** 戻るアニメーション用のWebビューの画像 */
    private ImageView backAnimationImage = null;
    /** 読み込み中のプログレスバー */
    private ProgressBar progressBar = null;
    /** フッター */
    private LinearLayout footerLayout = null;

    /** 効果音 */
    private SoundEffectManager soundEffectManager = null;
    /** BGM設定 */
    private BgmJsonManager bgmJsonManager = null;

    /**
     * The sound managers are created before the web view so that page callbacks, which read
     * bgmJsonManager and soundEffectManager, never see them null; the first URL is loaded last,
     * after both clients and the bridge are attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.d("AHG@ debug MainActivity -> onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        // サウンドの準備
        soundEffectManager = new SoundEffectManager(this);
        bgmJsonManager = new BgmJsonManager(this);
        // Seeds the shared volume manager with the volume that BgmJsonManager reports, before any
        // BGM can start.
        BgmVolumeManager.getInstance().initialize(this, bgmJsonManager.getVolume());

        // Webビューの準備
        webViewContainer = (FrameLayout) findViewById(R.id.webViewContainer);
        webView = new GameWebView(this);
        // JavaScript must be on for the page to call the bridge and for executeJSFunction's
        // javascript: URLs to run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new MainWebViewClient());
        webView.setWebChromeClient(new MainWebChromeClient());
        // An injected object becomes visible to pages on the next load, so it is added before the
        // first loadUrl below.
        webView.addJavascriptInterface(new NativeJsBridge(), JS_INTERFACE_NAME);
        webViewContainer.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Runs after the web view is in its container; the side bar handler it installs reads
        // webView only when a cell is tapped.
        setupLayout();

        // 機能制限のチェック
        String versionName = null;
        try {
            // If the lookup fails, versionName stays null and is passed on as null.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e("AHG@ debug MainActivity onCreate() : PackageInfo is not found.", e);
        }
        // Both outcomes are forwarded to the overridable hooks restrictedList and restrictFailed,
        // which do nothing by default.
        NativeApi.checkFunctionRestriction(getPackageName(), versionName, getApplicationContext(),
                new NativeApi.FunctionRestrictionCallback() {
                    @Override
                    public void restrictedListCb(List<String> restrictedFunctions) {
                        restrictedList(restrictedFunctions);
                    }

                    @Override
                    public void restrictFailedCb(int statusCode) {
                        restrictFailed(statusCode);
                    }
                });

        // レビュー依頼
        ReviewDialogManager.checkBoot(this, null);

        // 通知から渡されたURLがあればそのURLを、なければ開始URLを表示する
        String url = GCMIntentService.getUrlExtra(getIntent());
        // TextUtils.isEmpty is true for both null and "", so a missing extra also falls back to
        // the start URL.
        webView.loadUrl(TextUtils.isEmpty(url) ? getStartUrl() : url);
    }

    /**
     * ヘッダー・フッター・サイドバー・プログレスバーを配置します。
     */
    private void setupLayout() {
        // Header, footer and progress bar all go into mainFrame; the progress bar is added last
        // and also uses Gravity.TOP, so it draws over the header.
        FrameLayout mainFrame = (FrameLayout) findViewById(R.id.mainFrame);

        LinearLayout header = getHeaderLayout();
        if (header != null) {
            // addView throws IllegalStateException for a view that already has a parent, so each
            // hook's view is detached first.
            detach(header);
            mainFrame.addView(header, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }

        // Kept in a field so the keyboard listener below can hide and show it later.
        footerLayout = getFooterLayout();
        if (footerLayout != null) {
            // The footer may still sit in the layout it was inflated into.
            detach(footerLayout);
            mainFrame.addView(footerLayout, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            // キーボード表示中はフッターを隠す
            ((DetectableKeyboardLinearLayout) findViewById(R.id.mainLayout)).setListener(
                    new DetectableKeyboardLinearLayout.OnKeyboardShownListener() {
                        @Override
                        public void onKeyboardShown() {
                            // GONE, unlike INVISIBLE, frees the footer's space while the keyboard
                            // is up.
                            footerLayout.setVisibility(View.GONE);
                        }

                        @Override
                        public void onKeyboardHidden() {
                            footerLayout.setVisibility(View.VISIBLE);
                        }
                    });
        }

        // The side bar goes in at index 0 of mainLayout, so it is that layout's first child, left
        // of whatever the layout already holds.
        View sideBar = getSideBarView();
        if (sideBar != null) {
            detach(sideBar);
            ((ViewGroup) findViewById(R.id.mainLayout)).addView(sideBar, 0);
            // Only a BaseSideBarView gets the click handler; any other view is shown but its taps
            // load nothing.
            if (sideBar instanceof BaseSideBarView) {
                // メニューのセルをタップしたらそのURLを表示する
                ((BaseSideBarView) sideBar).setSideBarEventHandler(new BaseSideBarView.SideBarEventCallback() {
                    @Override
                    public void clickEvent(int section, int index, View view) {
                        // Cells without a URL, such as section or switch rows, are ignored: no
                        // sound and no load.
                        if (view instanceof SideBarCellView && ((SideBarCellView) view).getUrl() != null) {
                            playSe("sound_audiosprite_se_ui_tap");
                            webView.loadUrl(((SideBarCellView) view).getUrl());
                        }
                    }
                });
            }
        }

        if (isWebProgressBarEnable()) {
            // The horizontal style shows a 0 to 100 fill, matching what onProgressChanged passes;
            // the bar stays hidden until a page starts.
            progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            // SRC_IN recolours the progress drawable with the given colour while keeping its
            // shape.
            progressBar.getProgressDrawable().setColorFilter(getWebProgressBarColor(), PorterDuff.Mode.SRC_IN);
            progressBar.setVisibility(View.GONE);
            // Its height comes from getWebProgressBarHeight, which defaults to 0.
            mainFrame.addView(progressBar, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, getWebProgressBarHeight(), Gravity.TOP));
        }
    }

    /**
     * A view with no parent, or a parent that is not a ViewGroup, is left as it is.
     */
    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the latest intent delivered to this running activity.
        setIntent(intent);
        // 通知から渡されたURLを表示する
        String url = GCMIntentService.getUrlExtra(intent);
        // Without a URL extra the page on screen stays.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The BGM follows the activity: it resumes and pauses with it.
        BgmController.getInstance(this).resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        BgmController.getInstance(this).pause();
    }

    @Override
    protected void onDestroy() {
        // The web view is taken out of its container before destroy, because WebView.destroy is
        // meant for a WebView already removed from the view tree.
        super.onDestroy();
        soundEffectManager.destroy();
        webViewContainer.removeAllViews();
        webView.destroy();
        cleanView(findViewById(R.id.mainLayout));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 戻るキーは履歴があれば前のページに戻り、なければ画面を閉じる
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            // The size check matters because Bitmap.createBitmap throws IllegalArgumentException
            // for a zero width or height, as before the first layout.
            if (enableBackKeyAnimation() && webView.getWidth() > 0 && webView.getHeight() > 0) {
                goBackWithAnimation();
            } else {
                webView.goBack();
            }
            // Returning true consumes the key, so the activity stays open while there is history.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 表示中のページの画像を残して、スライドしながら前のページに戻ります。
     */
    private void goBackWithAnimation() {
        // RGB_565 takes 2 bytes per pixel and no alpha: a 1080 x 1920 web view needs about 4.1 MB
        // (1080 * 1920 * 2 = 4,147,200 bytes).
        Bitmap snapshot = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.RGB_565);
        webView.draw(new Canvas(snapshot));
        // Drops the snapshot of an earlier back press so repeated presses do not stack images.
        removeBackAnimationImage();
        backAnimationImage = new ImageView(this);
        backAnimationImage.setImageBitmap(snapshot);
        // Index 0 puts the snapshot first in the container, drawn behind the web view while the
        // web view animates.
        webViewContainer.addView(backAnimationImage, 0);
        new WebViewAnimation(webView).startAnimation(WebViewAnimation.AnimationType.ANIM_TRANSRATE_BACK, backAnimationImage);
        // The snapshot stays until onPageFinished resets the animation and removes it.
        webView.goBackWithAnimate();
    }

    private void removeBackAnimationImage() {
        if (backAnimationImage != null) {
            webViewContainer.removeView(backAnimationImage);
            backAnimationImage = null;
        }
    }

    /**
     * ゲームサイトのWebViewClient.
     */
    private class MainWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (subclassShouldOverrideUrlLoading(view, url)) {
                return true;
            }
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                // 他アプリのURLスキーマ
                startOtherApp(url);
                return true;
            }
            if (Util.isInclude(Uri.parse(url).getHost(), NativeApi.getBlackList())) {
                // ブラックリストのドメインは外部ブラウザで開く
                startOtherApp(url);
                return true;
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The bar restarts from 0 for every page, even when the previous load left it
            // part-filled.
            if (progressBar != null) {
                progressBar.setProgress(0);
                progressBar.setVisibility(View.VISIBLE);
            }
            afterOnPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Ends any back animation here, whether or not the page was reached by going back.
            webView.resetAnimate();
            removeBackAnimationImage();
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            // ページのBGMを再生する
            try {
                // getIdFromUrl returns -1 for a page without BGM; then no call is made and
                // whatever BGM is playing continues.
                int bgmId = bgmJsonManager.getIdFromUrl(url);
                if (bgmId != -1) {
                    BgmController.getInstance(MainActivity.this).start(bgmId);
                }
            } catch (JSONException e) {
                LogUtil.e("AHG@ debug MainActivity onPageFinished() : bgm.json is invalid.", e);
            }

            // The boot-strap prefix is checked first, so a URL matching both prefixes runs only
            // processInBootStrap.
            if (!TextUtils.isEmpty(GameSetting.BOOT_STRAP_URL) && url.startsWith(getSiteUrl(GameSetting.BOOT_STRAP_URL))) {
                processInBootStrap();
            } else if (!TextUtils.isEmpty(GameSetting.TUTORIAL_FINISH_URL) && url.startsWith(getSiteUrl(GameSetting.TUTORIAL_FINISH_URL))) {
                processInTutorialFinished();
            }

            // ログインでセッションが変わったらセッション情報を取得する
            String sessionId = CookieUtil.getCookie(GameSetting.COOKIE_NAME_SESSION, url);
            // A fetch starts only when the cookie is non-empty and differs from
            // PreferenceUtil.getOAuthId; on success getSessionData passes this same id to
            // setOAuthInfo.
            if (!TextUtils.isEmpty(sessionId) && !sessionId.equals(PreferenceUtil.getOAuthId(MainActivity.this))) {
                getSessionData(sessionId);
            }

            // The subclass hook runs after the built-in handling, so it sees the BGM and session
            // steps already started.
            afterOnPageFinished(view, url);
        }
    }

    /**
     * 読み込みの進捗をプログレスバーに表示するWebChromeClient.
     */
    private class MainWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (progressBar != null) {
                // WebChromeClient reports 0 to 100, the bar's default range.
                progressBar.setProgress(newProgress);
            }
        }
    }

    /**
     * セッションIDからセッション情報を取得して保存し、課金とAGPウィンドウを準備します。
     *
     * @param sessionId セッションID(OAuth ID)
     */
    private void getSessionData(final String sessionId) {
        GameCommonApi.getSessionData(sessionId, new GameCommonApi.GameCommonApiCallback() {
            @Override
            public void onSuccess(GetSessionApiResult result) {
                LogUtil.d("AHG@ debug MainActivity getSessionData() onSuccess()");
                // Stored before anything else on success; the purchase setup that follows parses
                // PURCHASE_ENVIRONMENT with Enum.valueOf, which throws IllegalArgumentException
                // when the string names no constant.
                PreferenceUtil.setOAuthInfo(sessionId, result.getAccessToken(), result.getExpireDate(),
                        result.getAsId(), String.valueOf(result.getAsUserId()), MainActivity.this);

                // 課金の準備と、付与されていない購入の再付与
                GamePurchase.callStartSetupApi(MainActivity.this,
                        AHGPurchase.Environment.valueOf(GamePlatformSetting.PURCHASE_ENVIRONMENT),
                        webView.getSettings().getUserAgentString());
                // The result of this silent retry is only logged; the page is not told.
                GamePurchase.retryPurchaseSilently(new GamePurchase.Callback<Map<String, PurchaseInfo>>() {
                    @Override
                    public void onSuccess(Map<String, PurchaseInfo> object) {
                        LogUtil.d("AHG@ debug MainActivity retryPurchaseSilently() onSuccess() : " + object.size());
                    }

                    @Override
                    public void onFailure(Exception e) {
                        LogUtil.w("AHG@ debug MainActivity retryPurchaseSilently() onFailure()", e);
                    }
                }, true);

                // ログインしたユーザーを読み込んでからAGPウィンドウを準備する
                UserUtil.checkLogin(MainActivity.this, new UserUtil.LoginCheckCallBack() {
                    @Override
                    public void alreadyLogin(MelvozaUserData user) {
                        // The AGP window is prepared only once the login check succeeds; a failure
                        // is only logged.
                        AGPWindowManager.initAgpWindow(MainActivity.this);
                    }

                    @Override
                    public void checkLoginFail(HttpRequestException e) {
                        LogUtil.w("AHG@ debug MainActivity getSessionData() checkLoginFail()", e);
                    }
                });
                // This hook is called right after checkLogin is started and is not tied to that
                // check's outcome.
                successMelvozaEasyLogin();
            }

            @Override
            public void onFailure() {
                LogUtil.w("AHG@ debug MainActivity getSessionData() onFailure()");
                // Nothing is stored on failure, so getOAuthId keeps its old value.
                failureMelvozaEasyLogin();
            }
        });
    }

    /**
     * ログアウトして開始URLを表示します。
     */
    public void logout() {
        // Both outcomes load the start URL; only a successful logout destroys the purchase setup.
        UserUtil.logout(getApplicationContext(), getSupportFragmentManager(), new UserUtil.LogoutCallback() {
            @Override
            public void logoutSuccess() {
                // 次のログインのユーザーで課金を準備し直す
                GamePurchase.destroy();
                webView.loadUrl(getStartUrl());
            }

            @Override
            public void logoutFail(SolvoriaException e) {
                LogUtil.e("AHG@ debug MainActivity logout() : logoutFail()", e);
                webView.loadUrl(getStartUrl());
            }
        });
    }

    /**
     * Webページから呼ばれるJavaScriptインターフェース.
     *
     * window.ahgNative.call(コマンド名, 引数のJSON文字列, コールバックID)
     */
    private class NativeJsBridge {

        /**
         * The WebView calls interface methods on a background thread, while views and the web view
         * need the UI thread, hence runOnUiThread.
         */
        @JavascriptInterface
        public void call(final String funcStr, final String jsonArgs, final int callbackId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A null or empty argument string becomes an empty object; invalid JSON,
                        // and any required key missing in nativeJsBridge, end in the JSONException
                        // handler below with only a log line.
                        JSONObject args = TextUtils.isEmpty(jsonArgs) ? new JSONObject() : new JSONObject(jsonArgs);
                        // The subclass gets the first chance; returning true skips the built-in
                        // commands.
                        if (!subclassNativeJsBridge(funcStr, args, callbackId)) {
                            nativeJsBridge(funcStr, args, callbackId);
                        }
                    } catch (JSONException e) {
                        LogUtil.e("AHG@ debug MainActivity NativeJsBridge call() : " + funcStr + " args=" + jsonArgs, e);
                    }
                }
            });
        }
    }

    /**
     * Webページからのコマンドを実行します。コマンド名は呼び出すメソッド名です。
     */
    private void nativeJsBridge(String funcStr, JSONObject args, int callbackId) throws JSONException {
        LogUtil.d("AHG@ debug MainActivity nativeJsBridge() : " + funcStr + " " + args);
        // getString, getDouble, getBoolean, getInt and getLong require their key, while the opt
        // calls supply defaults: call("playSe", "{\"fileName\":\"tap\"}", 3) plays "tap" at volume
        // 1.
        if (funcStr.equals("getCoinPageInfo")) {
            GamePurchase.getCoinPageInfo(new JsCallback<JSONObject>(callbackId), this);
        } else if (funcStr.equals("getCoinBalance")) {
            GamePurchase.getCoinBalance(new JsCallback<JSONObject>(callbackId), this);
        } else if (funcStr.equals("purchaseCoin")) {
            GamePurchase.purchaseCoin(this, args.getString("productId"), new JsCallback<Map<String, PurchaseInfo>>(callbackId));
        } else if (funcStr.equals("retryPurchaseSilently")) {
            // Without "isSilent" the retry runs silently.
            GamePurchase.retryPurchaseSilently(new JsCallback<Map<String, PurchaseInfo>>(callbackId), args.optBoolean("isSilent", true));
        } else if (funcStr.equals("start")) {
            BgmController.getInstance(this).start(args.getString("soundFileName"));
        } else if (funcStr.equals("setBgmVolume")) {
            // The page's double is narrowed to float for both managers.
            setBgmVolume((float) args.getDouble("volume"));
        } else if (funcStr.equals("playSe")) {
            soundEffectManager.playSe(args.getString("fileName"), (float) args.optDouble("volume", 1));
        } else if (funcStr.equals("switchBgmSeEnable")) {
            switchBgmSeEnable(args.getBoolean("enable"));
        } else if (funcStr.equals("setLocalNotification")) {
            // "soundId" may be left out and then passes null.
            LocalNotificationManager.setLocalNotification(args.getInt("messageId"), args.getString("message"),
                    args.getLong("notificationTime"), args.optString("soundId", null), this);
        } else if (funcStr.equals("cancelLocalNotification")) {
            LocalNotificationManager.cancelLocalNotification(args.getInt("messageId"), this);
        } else if (funcStr.equals("sendEvent")) {
            GpNotiSendEvent.sendEvent(args.getString("event"));
        } else if (funcStr.equals("sendTag")) {
            GpNotiSendEvent.sendTag(args.getString("tag"), args.getString("arg"));
        } else if (funcStr.equals("openAgpWindow")) {
            AGPWindowManager.openAgpWindow(this);
        } else {
            // No callback is made for an unknown command, so the page never hears back for its
            // callback id.
            LogUtil.w("AHG@ debug MainActivity nativeJsBridge() : unknown command " + funcStr);
        }
    }

    /**
     * 結果をWebページのコールバックに返すGamePurchaseのコールバック.
     */
    private class JsCallback<T> implements GamePurchase.Callback<T> {

        /**
         * Echoed to the page so it can match the answer to its request.
         */
        private final int callbackId;

        JsCallback(int callbackId) {
            this.callbackId = callbackId;
        }

        @Override
        public void onSuccess(T object) {
            // Non-map results are concatenated with their toString, so a JSONObject goes in as a
            // literal and a null result as null.
            Object result = object;
            if (object instanceof Map) {
                // 購入結果は商品IDごとの購入情報にする
                JSONObject json = new JSONObject();
                try {
                    for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
                        // The callers in nativeJsBridge pass maps whose values are PurchaseInfo,
                        // so the cast holds for them.
                        PurchaseInfo info = (PurchaseInfo) entry.getValue();
                        // Each entry becomes one object under its key: {"coin_100": info} turns
                        // into {"coin_100":{"sku":..,"price":..,"orderId":..,"title":..}}, sent as
                        // window.nativeBridge.callback(5,{...}) for callback id 5.
                        json.put(String.valueOf(entry.getKey()), new JSONObject()
                                .put("sku", info.getSku()).put("price", info.getPrice())
                                .put("orderId", info.getOrderId()).put("title", info.getTitle()));
                    }
                } catch (JSONException e) {
                    // A JSONException is not an AHGPurchaseException, so a conversion error
                    // reaches the page as failure with status -1.
                    onFailure(e);
                    return;
                }
                result = json;
            }
            executeJSFunction("javascript:window.nativeBridge.callback(" + callbackId + "," + result + ")");
        }

        @Override
        public void onFailure(Exception e) {
            // Any other exception type reports -1.
            int status = (e instanceof AHGPurchaseException) ? ((AHGPurchaseException) e).getErrorCode() : -1;
            executeJSFunction("javascript:window.nativeBridge.failure(" + callbackId + "," + status + ")");
        }
    }

    // ============================================
    // ゲームごとに設定する部分
    // ============================================

    /**
     * 機能制限のリストを受け取ります。
     *
     * @param restrictList 制限する機能のリスト
     */
    protected void restrictedList(List<String> restrictList) {
    }

    /**
     * 機能制限のチェックに失敗した時に呼ばれます。
     *
     * @param errorStatus 失敗したステータス
     */
    protected void restrictFailed(int errorStatus) {
    }

    /**
     * BOOT_STRAP_URLのページを表示した時の処理.
     */
    protected void processInBootStrap() {
        // By default only logs; override to act on the boot-strap page.
        LogUtil.d("AHG@ debug MainActivity processInBootStrap()");
    }

    /**
     * TUTORIAL_FINISH_URLのページを表示した時の処理.
     */
    protected void processInTutorialFinished() {
        LogUtil.d("AHG@ debug MainActivity processInTutorialFinished()");
    }

    /**
     * サイドバーを返します。nullの場合は表示しません。
     */
    protected View getSideBarView() {
        // With the default null, setupLayout adds no side bar and installs no cell handler.
        return null;
    }

    protected boolean isWebProgressBarEnable() {
        // With the default false no progress bar is created, so the colour and height hooks are
        // not used.
        return false;
    }

    protected int getWebProgressBarColor() {
        // ARGB opaque black.
        return 0xFF000000;
    }

    protected int getWebProgressBarHeight() {
        return 0;
    }

    /**
     * ログイン後のセッション情報の取得に成功した時に呼ばれます。
     */
    protected void successMelvozaEasyLogin() {
    }

    /**
     * ログイン後のセッション情報の取得に失敗した時に呼ばれます。
     */
    protected void failureMelvozaEasyLogin() {
    }

    protected void afterOnPageStarted(WebView view, String url, Bitmap favicon) {
    }

    protected void afterOnPageFinished(WebView view, String url) {
    }

    /**
     * URLの読み込みを処理した場合はtrueを返します。
     */
    protected boolean subclassShouldOverrideUrlLoading(WebView view, String url) {
        // Returning true also skips the scheme and blacklist checks, and the web view does not
        // load the URL.
        return false;
    }

    /**
     * ヘッダーを返します。nullの場合は表示しません。
     */
    protected LinearLayout getHeaderLayout() {
        return null;
    }

    /**
     * フッターを返します。nullの場合は表示しません。
     */
    protected LinearLayout getFooterLayout() {
        return null;
    }

    /**
     * BGMと効果音を有効/無効にします。
     *
     * @param enable 有効にする場合はtrue
     */
    protected void switchBgmSeEnable(boolean enable) {
        // Both keys get the same value; the BGM is then started or stopped to match.
        SoundEnableUtil.setSoundEnable(this, enable, SoundEnableUtil.KEY_SE);
        SoundEnableUtil.setSoundEnable(this, enable, SoundEnableUtil.KEY_BGM);
        if (enable) {
            enableBGM();
        } else {
            disableBGM();
        }
    }

    /**
     * 戻るキーでアニメーションする場合はtrueを返します。
     */
    protected boolean enableBackKeyAnimation() {
        return false;
    }

    /**
     * Webページからのコマンドを処理した場合はtrueを返します。
     */
    protected boolean subclassNativeJsBridge(String funcStr, JSONObject jsonArgMap, int callbackIdInt) {
        return false;
    }

    // ============================================
    // Public method.
    // ============================================

    public GameWebView getWebView() {
        // Null until onCreate has run.
        return webView;
    }

    /**
     * コイン購入ページのURLを設定します。
     */
    public void setPurchaseUrl(String urlCoinList, String urlCoinBalance) {
        webView.setUrlCoinList(urlCoinList);
        webView.setUrlCoinBalance(urlCoinBalance);
    }

    /**
     * JavaScriptを実行します。
     *
     * @param script "javascript:"から始まるスクリプト
     */
    public void executeJSFunction(String script) {
        // Loading a javascript: URL runs the script in the current page without leaving it.
        webView.loadUrl(script);
    }

    public void playSe(String fileName) {
        soundEffectManager.playSe(fileName);
    }

    public void stopBGM() {
        BgmController.getInstance(this).stop();
    }

    /**
     * 再生中の効果音を止めます。
     */
    public void stopSE() {
        // Destroying the manager and making a new one stops every playing effect; later playSe
        // calls use the new manager.
        soundEffectManager.destroy();
        soundEffectManager = new SoundEffectManager(this);
    }

    /**
     * 表示中のページのBGMを再生します。
     */
    public void enableBGM() {
        BgmController bgmController = BgmController.getInstance(this);
        try {
            // Uses the URL now shown, so the BGM matches the current page.
            bgmController.start(bgmJsonManager.getIdFromUrl(webView.getUrl()));
        } catch (JSONException e) {
            LogUtil.e("AHG@ debug MainActivity enableBGM() : bgm.json is invalid.", e);
        }
    }

    public void disableBGM() {
        BgmController.getInstance(this).stop();
    }

    public void setBgmVolume(float volume) {
        // Stores the volume first, then applies it to the controller that is playing.
        BgmVolumeManager.getInstance().setVolume(volume);
        BgmController.getInstance(this).setBgmVolume(volume);
    }

    public int getStatusBarHeight() {
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when no such resource exists, which yields a height of 0.
        return id == 0 ? 0 : getResources().getDimensionPixelSize(id);
    }
}
