/*
 * Tells a listener when the soft keyboard appears or disappears, judged by comparing the height
 * the parent proposes in onMeasure with the view's current height. The first nonzero height after
 * setListener is kept as a baseline for detecting the hidden state. Each event is posted to the
 * view's Handler, so the listener runs after the current measure pass.
 */
package jp.melvoza.game.android.ahg.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import jp.melvoza.game.android.ahg.util.LogUtil;

/**
 * キーボード表示イベントを通知する
 *
 */
public class DetectableKeyboardLinearLayout extends LinearLayout {

  /**
   * 0 means no baseline has been recorded yet.
   */
  private int initialHeight;


  /**
   * A shrink larger than this many pixels counts as the keyboard being shown.
   */
  private static final int MIN_KEYBOARD_HEIGHT = 200;

  private OnKeyboardShownListener listener;

  public interface OnKeyboardShownListener {
    public void onKeyboardShown();

    public void onKeyboardHidden();
  }

  public DetectableKeyboardLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setListener(OnKeyboardShownListener listener) {
    this.listener = listener;
    // 初期化
    initialHeight = 0;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    if (this.listener != null) {
      // bodyにlistenerが設定されたあと、編集エリアのサイズが変わる前に初期のbodyのサイズを保存
      if (initialHeight == 0 && getHeight() > 0) {
        initialHeight = getHeight();
      }

      final int proppsedheight = View.MeasureSpec.getSize(heightMeasureSpec);
      final int actualHeight = getHeight();
      // Example: 1800 actual and 1000 proposed gives 800, over 200, so shown. Growing back gives a
      // negative diff, which counts as hidden only when the proposed height equals the baseline.
      final int diff = actualHeight - proppsedheight;

      if (diff != 0) {
        LogUtil.d("onMeasure diff: " + diff + " act:" + actualHeight + " prop:" + proppsedheight);
        // キーボード変化完了後、listenerを発火
        getHandler().post(new Runnable() {
          @Override
          public void run() {
            if (diff > MIN_KEYBOARD_HEIGHT) {
              listener.onKeyboardShown();
            } else if (proppsedheight == initialHeight) {
              listener.onKeyboardHidden();
            }
          }
        });

      }
    }
  }

}
