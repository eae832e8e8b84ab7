/*
 * Sets a view's visibility around an animation: for a show animation the view becomes visible when
 * the animation ends, and for a hide animation it becomes gone as soon as the animation starts.
 */
package jp.melvoza.game.android.ahg.animation;

import android.view.View;
import android.view.animation.Animation;

class FullScreenAnimationListener implements Animation.AnimationListener {

	/** 対象ビュー **/
	private View targetView = null;
	/** アニメーション条件 true:表示、false:非表示 **/
	private boolean isShow = false;

	public FullScreenAnimationListener(View view, boolean isShow) {
		this.targetView = view;
		this.isShow = isShow;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if (isShow) {
			targetView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
		if (!isShow) {
			targetView.setVisibility(View.GONE);
		}
	}

}
