/*
 * Sets up the game's main web-view screen on top of MainActivity. It adds a footer with back,
 * reload and my-page buttons and a web progress bar, shows no header or sidebar, and lets one
 * switch turn sound on or off. Purchases come in through a static callback set in onCreate, which
 * passes them to processAfterPurchaseLogic for analytics; the boot and tutorial hooks send their
 * own conversions. The page start and finish hooks keep the back button's enabled state in step
 * with web history. The webView and backButton fields are filled by onCreate and getFooterLayout,
 * read by the click handlers, and cleared in onDestroy.
 */
package jp.co.cyberagent.poti.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solvoria.android.sdk.common.Config;

import java.util.HashMap;
import java.util.List;

import jp.melvoza.game.android.ahg.activity.GameImageButton;
import jp.melvoza.game.android.ahg.activity.GamePurchase;
import jp.melvoza.game.android.ahg.activity.GameWebView;
import jp.melvoza.game.android.ahg.activity.MainActivity;
import jp.melvoza.game.android.ahg.analytics.FoxAnalyticsManager;
import jp.melvoza.game.android.ahg.setting.GameSetting;
import jp.melvoza.game.android.ahg.util.ImageUtil;
import jp.melvoza.game.android.ahg.util.LogUtil;
import jp.melvoza.game.android.ahg.util.SoundEnableUtil;
import jp.melvoza.game.android.ahg.widget.BgmController;
import jp.melvoza.game.android.purchase.result.PurchaseInfo;
import jp.melvoza.poti.R;

import org.json.JSONObject;

public class GameActivity extends MainActivity {

	/** Webビュー */
	private GameWebView webView = null;
	/** 戻るボタン */
	private GameImageButton backButton;

	/**
	 * Only logs each restricted name, and only when Config.IS_DEBUG is set; nothing is restricted
	 * here, and a null or empty list does nothing.
	 */
	@Override
	protected void restrictedList(List<String> restrictList) {

		LogUtil.d("POTI@ debug GameActivity restrictedList() START.");

		String restrictName = null;

		if (null != restrictList && 0 != restrictList.size()) {

			if (Config.IS_DEBUG) {

				for (int i = 0; i != restrictList.size(); i++) {

					restrictName = restrictList.get(i);

					LogUtil.d("POTI@ debug GameActivity restrictedList() : restrictName=" + restrictName);
				}
			}

		}

	}

	@Override
	protected void restrictFailed(int errorStatus) {
		LogUtil.d("POTI@ debug GameActivity restrictFailed() : checkFunctionRestriction() is Failed. statusCode=" + errorStatus);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtil.d("POTI@ debug GameActivity -> onCreate()");
		super.onCreate(savedInstanceState);
		// MainActivity内でインスタンスが生成されるのでWebViewをセット
		this.webView = getWebView();
		// These two URLs are also the ones afterOnPageFinished matches before it calls the page's
		// nativeBridge.load().
		setPurchaseUrl(GameSetting.URL_COIN_LIST, GameSetting.URL_COIN_BALANCE);
		// フッター表示の為のpadding指定
		View workView = findViewById(R.id.webViewContainer);
		// setPadding takes pixels, so 63 px at the bottom keep the web content clear of the
		// footer.
		workView.setPadding(0, 0, 0, 63);
		// 購入完了時のコールバック
		GamePurchase.purchaseCallback = new GamePurchase.PurchaseCallback() {
			@Override
			public void onSuccessPurchase(PurchaseInfo info) {
				// 購入完了後の処理（引数：購入情報）
				processAfterPurchaseLogic(info);
			}

			@Override
			public void onErrorAccessToken() {
				// 認証エラーが発生したときの処理
				logout();
			}

		};

	}

	@Override
	protected void onResume() {
		LogUtil.d("POTI@ debug GameActivity -> onResume()");
		super.onResume();
		FoxAnalyticsManager.foxSendStartSession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing these lets setBackBtnState skip its work if a page callback arrives after the
		// activity is destroyed.
		this.webView = null;
		this.backButton = null;
	}

	/**
	 * アプリ内購入完了後の処理
	 */
	protected void processAfterPurchaseLogic(PurchaseInfo info) {
		LogUtil.d("POTI@ debug GameActivity processAfterPurchaseLogic() START. PurchaseInfo=" + info);
		// 購入情報がnullでないことをチェック
		if (null != info) {

			String price = info.getPrice();
			// 決済金額が存在すればLTVコンバージョン送信
			if (!TextUtils.isEmpty(price)) {

				// LTV用パラメータ設定
				HashMap<String, String> ltvParamMap = new HashMap<String, String>();
				// 購入商品識別(_sku)
				ltvParamMap.put("_sku", info.getSku());
				// 購入金額(_price)
				ltvParamMap.put("_price", price);
				// コンバージョン送信
				FoxAnalyticsManager.foxSendLtvConversion(this, 4728, ltvParamMap);

				String googleOrderId = info.getOrderId();

				// 送信
				FoxAnalyticsManager.foxSendPaymentEvent(GameActivity.this, // 自身のActivity
						"コイン購入", // 自アプリでの商品名
						null, // 決済種別
						null, // 決済経路
						googleOrderId, // 決済ID
						info.getSku(), // 商品ID（SKU）
						info.getTitle(), // 商品名
						Double.valueOf(price), // 商品価格
						1, // 購入個数
						null
				);

			}

		}

	}

	@Override
	protected void processInBootStrap() {
		LogUtil.d("POTI@ debug GameActivity processInBootStrap() START. ");
		// super runs first, then a conversion with its own fixed number and no parameters;
		// processInTutorialFinished follows the same pattern with a different number.
		super.processInBootStrap();
		// ★LTVコンバージョン
		FoxAnalyticsManager.foxSendLtvConversion(this, 4727, null);
	}

	@Override
	protected void processInTutorialFinished() {
		LogUtil.d("POTI@ debug GameActivity processInTutorialFinished() START. ");
		super.processInTutorialFinished();
		// ★LTVコンバージョン
		FoxAnalyticsManager.foxSendLtvConversion(this, 4726, null);
	}

	@Override
	protected View getSideBarView() {
		return null; // サイドバーを表示しない
	}

	@Override
	protected boolean isWebProgressBarEnable() {
		return true;
	}

	@Override
	protected int getWebProgressBarColor() {
		// Opaque ARGB colour.
		return 0xFF6E6548;
	}

	@Override
	protected int getWebProgressBarHeight() {
		return 8;
	}

	@Override
	protected void successMelvozaEasyLogin() {
	}

	@Override
	protected void failureMelvozaEasyLogin() {
	}

	/**
	 * The back button is updated both when a page starts and when it finishes, so its enabled
	 * state follows canGoBack() as history changes.
	 */
	@Override
	protected void afterOnPageStarted(WebView view, String url, Bitmap favicon) {
		this.setBackBtnState();
	}

	@Override
	protected void afterOnPageFinished(WebView view, String url) {
		this.setBackBtnState();
		// The match is on the whole URL, ignoring case, so the coin list URL with an added query
		// string such as "?p=2" would not trigger the JS call.
		if (GameSetting.URL_COIN_LIST.equalsIgnoreCase(url) || GameSetting.URL_COIN_BALANCE.equalsIgnoreCase(url)) {
			this.executeJSFunction("javascript:window.nativeBridge.load()");
		}
	}

	/**
	 * 戻るボタンの状態を設定
	 */
	private void setBackBtnState() {

		// backButton stays null until getFooterLayout has run, and both fields are null after
		// onDestroy.
		if (null != this.backButton && null != this.webView) {
			backButton.setEnabled(this.webView.canGoBack());
		}

	}

	@Override
	protected boolean subclassShouldOverrideUrlLoading(WebView view, String url) {
		return false;
	}

	@Override
	protected LinearLayout getHeaderLayout() {
		return null; // ヘッダーを表示しない
	}

	@Override
	protected LinearLayout getFooterLayout() {

		// The file's layout is inflated into a container, but only its inner footerLayout is
		// returned.
		LinearLayout container = (LinearLayout) getLayoutInflater().inflate(R.layout.poti_footer, null);
		LinearLayout footer = (LinearLayout) container.findViewById(R.id.footerLayout);

		// A single magnification, taken from the footer background image, is used to scale every
		// button image, so all the images scale by the same amount.
		float magnification = ImageUtil.getImageMagnification(this, "footer_bg");
		// フッター背景
		ImageView footerBackground = (ImageView) footer.findViewById(R.id.footerBackground);
		Bitmap bitmapFooterBg = ImageUtil.resizeBitmapByMagnification(this, "footer_bg", magnification);
		footerBackground.setImageDrawable(new BitmapDrawable(bitmapFooterBg));

		// 戻るボタン
		this.backButton = (GameImageButton) footer.findViewById(R.id.footerLinkBack);
		// The pressed state must be added before the empty state set; a StateListDrawable uses the
		// first entry that matches, and the empty set matches every state.
		StateListDrawable backBtnSelector = new StateListDrawable();
		backBtnSelector.addState(new int[] { android.R.attr.state_pressed },
				new BitmapDrawable(ImageUtil.resizeBitmapByMagnification(this, "footer_back_on", magnification)));
		backBtnSelector.addState(new int[] {},
				new BitmapDrawable(ImageUtil.resizeBitmapByMagnification(this, "footer_back_off", magnification)));
		this.backButton.setImageDrawable(backBtnSelector);
		// 戻るボタンのレイアウト上の値設定
		LinearLayout.LayoutParams lpBack = (LinearLayout.LayoutParams) this.backButton.getLayoutParams();
		// LayoutParams margins are in pixels; the back and my-page buttons use 43 px on the outer
		// sides, the reload button 29 px, and all of them 7 px at the bottom.
		lpBack.leftMargin = 43;
		lpBack.bottomMargin = 7;
		this.backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				playSe("sound_audiosprite_se_ui_tap");
				webView.goBack();
			}
		});

		// リロードボタン
		GameImageButton btnReload = (GameImageButton) footer.findViewById(R.id.footerLinkReload);
		StateListDrawable reloadBtnSelector = new StateListDrawable();
		reloadBtnSelector.addState(new int[] { android.R.attr.state_pressed },
				new BitmapDrawable(ImageUtil.resizeBitmapByMagnification(this, "footer_reload_on", magnification)));
		reloadBtnSelector.addState(new int[] {},
				new BitmapDrawable(ImageUtil.resizeBitmapByMagnification(this, "footer_reload_off", magnification)));
		btnReload.setImageDrawable(reloadBtnSelector);
		// リロードボタンのレイアウト上の値設定
		LinearLayout.LayoutParams lpReload = (LinearLayout.LayoutParams) btnReload.getLayoutParams();
		lpReload.leftMargin = 29;
		lpReload.bottomMargin = 7;
		btnReload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				playSe("sound_audiosprite_se_ui_tap");
				// Any load in progress is stopped first, so the reload begins from a still web
				// view.
				webView.stopLoading();
				webView.reload();
			}
		});

		// マイページボタン
		GameImageButton btnMyPage = (GameImageButton) footer.findViewById(R.id.footerLinkMyPage);
		StateListDrawable mypageBtnSelector = new StateListDrawable();
		mypageBtnSelector.addState(new int[] { android.R.attr.state_pressed },
				new BitmapDrawable(ImageUtil.resizeBitmapByMagnification(this, "footer_mypage_on", magnification)));
		mypageBtnSelector.addState(new int[] {},
				new BitmapDrawable(ImageUtil.resizeBitmapByMagnification(this, "footer_mypage_off", magnification)));
		btnMyPage.setImageDrawable(mypageBtnSelector);
		// マイページボタンのレイアウト上の値設定
		LinearLayout.LayoutParams lpMypage = (LinearLayout.LayoutParams) btnMyPage.getLayoutParams();
		lpMypage.rightMargin = 43;
		lpMypage.bottomMargin = 7;
		btnMyPage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				playSe("sound_audiosprite_se_ui_tap");
				// マイページに移動する
				webView.loadUrl(GameActivity.this.getSiteUrl("/mypage"));
			}
		});

		return footer;
	}

	@Override
	protected void switchBgmSeEnable(boolean enable) {
		LogUtil.d("POTI@ debug GameActivity switchBgmSeEnable() : enable=" + enable);

		// ★SE（効果音）
		SoundEnableUtil.setSoundEnable(this, enable, SoundEnableUtil.KEY_SE);

		// BGMも有効化/無効化する
		SoundEnableUtil.setSoundEnable(this, enable, SoundEnableUtil.KEY_BGM);
		// One flag drives both sound effects and BGM. When enabling, BGM is restarted only if it
		// is not playing, so a track that is already playing is left alone.
		BgmController bgmCon = BgmController.getInstance(this);
		if (enable) {

			if (!bgmCon.isPlaying()) {
				// 再生中でなければ、再開させる
				bgmCon.restart(true);
			}

		} else {
			bgmCon.stop();
		}
	}

	@Override
	protected boolean enableBackKeyAnimation() {
		return false;
	}

	@Override
	protected boolean subclassNativeJsBridge(String funcStr, JSONObject jsonArgMap, int callbackIdInt) {

		boolean isProceed = false;

		// Returns true only for the three sound names handled here; any other name returns false
		// and is not claimed by this class. The JSON arguments and callback id are not used.
		if (funcStr.equals("stopAllSound")) {
			// * BGMとSEのストップ処理
			isProceed = true;
			this.stopBGM();
			this.stopSE();
		} else if (funcStr.equals("stopBGM")) {
			isProceed = true;
			// * BGMのストップ処理
			this.stopBGM();
		} else if (funcStr.equals("stopSE")) {
			// * SEのストップ処理
			isProceed = true;
			this.stopSE();
		}
		return isProceed;
	}
}
