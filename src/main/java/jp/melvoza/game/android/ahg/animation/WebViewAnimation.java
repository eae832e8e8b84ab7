/*
 * Runs a 500 ms horizontal slide in which a dummy image leaves the screen while the web view
 * slides in from the opposite side.
 */
package jp.melvoza.game.android.ahg.animation;

import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.ImageView;

public class WebViewAnimation {

	/** アニメーションタイプ **/
	public static enum AnimationType {
		/** 横移動アニメーション 前に進む **/
		ANIM_TRANSRATE_FOWARD,
		/** 横移動アニメーション 後ろに戻る **/
		ANIM_TRANSRATE_BACK,
		/** 透過アニメーション **/
		ANIM_ALPHA
	}

	/** 親ビュー **/
	private WebView mWebView;

	/**
	 * コンストラクタ
	 * @param webView 親のwebView
	 */
	public WebViewAnimation(WebView webView) {
		mWebView = webView;	
	}

	/**
	 * アニメーション開始
	 * @param animType アニメタイプ
	 */
	public void startAnimation(AnimationType animType, ImageView dummyImg) {

		// Only the two translate types start an animation; any other type returns without change.
		switch (animType) {
		case ANIM_TRANSRATE_FOWARD:
		case ANIM_TRANSRATE_BACK: {
			translateAnim(animType==AnimationType.ANIM_TRANSRATE_FOWARD?true:false, dummyImg);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * 実際のアニメーション.
	 * @param foward 前に進むか
	 */
	private void translateAnim(boolean foward, ImageView dummyImg) {

		// Example for a 1080-pixel-wide view: forward gives -1080, so the image moves 0→-1080 and
		// the web view comes in from +1080 to 0; back mirrors this.
		int width = (foward ? -1 : 1) * mWebView.getWidth();

		TranslateAnimation dummyAnim = new TranslateAnimation(0, width, 0, 0);
		dummyAnim.setDuration(500);
		dummyImg.startAnimation(dummyAnim);

		TranslateAnimation anim = new TranslateAnimation(width * -1, 0, 0, 0);
		anim.setDuration(500);
		mWebView.startAnimation(anim);
		// Draws the web view above the dummy image.
		mWebView.bringToFront();

	}

}
