/*
 * A WebView that redirects some URLs and tracks whether the next page change should animate.
 * Loading by UrlType and loading by string both pass through the overridden loadUrl. There, a URL
 * ending with the buy-coin setting loads the stored coin-list URL instead, and a URL ending with
 * the incentive-wall address opens that wall through AGPWindowManager without navigating. Other
 * non-blank URLs load normally.
 */
package jp.melvoza.game.android.ahg.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.solvoria.android.sdk.common.util.StringUtil;

import jp.melvoza.game.android.ahg.setting.GamePlatformSetting;
import jp.melvoza.game.android.ahg.util.LogUtil;
import jp.co.cyberagent.agp.AGPManager;

import org.apache.commons.lang3.StringUtils;

public class GameWebView extends WebView {

    public enum UrlType {

        BUY_COIN
    }

    private String urlCoinList;
    private String urlCoinBalance;

    public GameWebView(Context context) {
        super(context);
    }

    public GameWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GameWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setUrlCoinList(String url) {
         urlCoinList = url;
    }

    public void setUrlCoinBalance(String url) {
        urlCoinBalance = url;
    }

    /**
     * BUY_COIN resolves to the setting URL, which the string overload then redirects to
     * urlCoinList, so setUrlCoinList must be called before this.
     */
    public void loadUrl(UrlType type) {
        String url = null;

        switch (type) {
            case BUY_COIN:
                url = GamePlatformSetting.URL_BUY_COIN;
                break;

            default:
                break;
        }

        if (StringUtil.isNotBlank(url)) {
            loadUrl(url);
        }
    }

    @Override
    public void loadUrl(final String url) {

        LogUtil.d("AHG@ debug GameWebView loadUrl() : " + url);

        if (!StringUtil.isBlank(url)) {
            // コイン購入一覧の場合はコイン一覧のURLを読み込む
            if (StringUtils.endsWithIgnoreCase(url, GamePlatformSetting.URL_BUY_COIN)) {
                super.loadUrl(urlCoinList);
            }
            // アメーバのインセンティブウォールを表示する場合
            else if (StringUtils.endsWithIgnoreCase(url, SideBarView.INCENTIVE_WALL_URL)) {
                // インセンティブウォールを表示する
                AGPWindowManager.openInsentiveWall();
            }
            else {
                super.loadUrl(url);
            }
        }
    }

    /**
     * Set by the animated methods below and read through isGoBackWithAnimate and isAnimate; only
     * resetAnimate clears them.
     */
    boolean pushBack = false;
    boolean pushForward = false;
    boolean loadUrlWithAnimate = false;

    public void goBackWithAnimate() {
        pushBack = true;
        super.goBack();
    }

    public void goForwardWithAnimate() {
        pushForward = true;
        super.goForward();
    }

    /**
     * Only sets the flag; the load itself has to be started separately.
     */
    public void onLoadWithAnimate() {
        loadUrlWithAnimate = true;
    }

    public boolean isGoBackWithAnimate() {
        return pushBack;
    }

    public void resetAnimate() {
        this.pushBack = false;
        this.pushForward = false;
        this.loadUrlWithAnimate = false;
    }

    public boolean isAnimate() {
        return pushForward
                || pushBack
                || loadUrlWithAnimate;
    }

    @Override
    public void goForward() {
        super.goForward();
    }

    @Override
    public void destroy() {
        // The AGPManager singleton is torn down together with this view.
        super.destroy();
        // AGPのデータを破棄する
        AGPManager.getInstance().destroy();
    }

}
