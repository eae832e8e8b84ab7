/*
 * An ImageButton that tints its image and background while pressed and can gray itself out when
 * disabled. The constructors read the highlight flag and blend mode from XML attributes, or set
 * defaults, and then install a touch listener. That listener applies a translucent color filter on
 * press using the current mode, and clears it on release, cancel or outside touch.
 * setEnabledWithGrayScale puts a shared grayscale filter on the same two drawables or clears it,
 * so both features write to the same color filter slot.
 */
package jp.melvoza.game.android.ahg.activity;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import jp.melvoza.game.android.ahg.R;

public class GameImageButton extends ImageButton {

    /**
     * Built once for all instances. The red, green and blue outputs each get the same weighted sum
     * of the input channels minus 50, and alpha passes through unchanged, so a white pixel
     * (255,255,255) becomes (205,205,205).
     */
    private static final ColorMatrixColorFilter grayScaleFilter;

    private boolean isAutoHighlight = true ;
    /**
     * Stays CLEAR only until initialize runs: the no-attribute path sets DARKEN, and the XML path
     * sets whatever getPorterDuffMode returns.
     */
    private Mode highlightMode = Mode.CLEAR;

    static {
        // カラーフィルター作成
        ColorMatrix colorMatrix = new ColorMatrix(new float[] {
                0.213f, 0.715f, 0.072f, 0.0f, -50,
                0.213f, 0.715f, 0.072f, 0.0f, -50,
                0.213f, 0.715f, 0.072f, 0.0f, -50,
                0.0f,   0.0f,   0.0f,   1.0f,   0
        });
        grayScaleFilter = new ColorMatrixColorFilter(colorMatrix);
    }

    public GameImageButton(Context context) {
        super(context);
        // デフォルトの属性を整理
        initialize(null);
        // タッチしたときの処理を設定する
        setTouchEvent();
    }

    public GameImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 属性を整理
        initialize(attrs);
        // タッチしたときの処理を設定する
        setTouchEvent();
    }

    public GameImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // 属性を整理
        initialize(attrs);
        // タッチしたときの処理を設定する
        setTouchEvent();
    }

    /**
     * ハイライトに設定する
     */
    public void setIsAutoHighlight(boolean isHighlight) {
        this.isAutoHighlight = isHighlight;
    }

    /**
     * ハイライトモードを変更する
     * @param mode
     */
    public void setHighlightMode(Mode mode) {
        this.highlightMode = mode;
    }

    /**
     * XML等から設定された属性を取得する
     * @param attrs
     */
    private void initialize(AttributeSet attrs) {
        if (attrs != null) {
            // Index 0 is the mode and index 1 is the auto-highlight flag, so the order follows the
            // declared styleable. The TypedArray is recycled once both are read.
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.GameImageButton);
            // 属性を設定
            isAutoHighlight = ta.getBoolean(R.styleable.GameImageButton_isAutoHighlight, true);
            // An absent attribute reads as 0, which maps to DARKEN.
            highlightMode   = getPorterDuffMode(ta.getInt(R.styleable.GameImageButton_highlightMode, 0));
            ta.recycle();
        } else {
            // With no XML attributes the flag keeps its default of true and the mode becomes
            // DARKEN.
            highlightMode  =  Mode.DARKEN;
        }
    }

    /**
     * ボタンが押されたときの処理を設定する
     */
    public void setTouchEvent() {
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // タッチ時のハイライト
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN :
                        if (isAutoHighlight) {
                            ImageButton btn = (ImageButton) v;
                            if (btn.getDrawable() != null) {
                                // The mode is read at press time, so a call to setHighlightMode
                                // takes effect on the next touch.
                                btn.getDrawable().setColorFilter(0x44000000, highlightMode);
                            }
                            if (btn.getBackground() != null) {
                                btn.getBackground().setColorFilter(0x44000000, highlightMode);
                            }
                            btn.invalidate();
                        }
                        break;
                    case MotionEvent.ACTION_OUTSIDE :
                    case MotionEvent.ACTION_UP :
                    case MotionEvent.ACTION_CANCEL :
                        // Runs whether or not auto-highlight is on, and clears any color filter
                        // present on the image and the background.
                        ImageButton btn = (ImageButton) v;
                        if (btn.getDrawable() != null) {
                            btn.getDrawable().clearColorFilter();
                        }
                        if (btn.getBackground() != null) {
                            btn.getBackground().clearColorFilter();
                        }
                        btn.invalidate();
                        break;
                }
                // Returning false leaves the event unconsumed, so the normal ImageButton press and
                // click handling still run.
                return false;
            }
        });
    }

    /**
     * Maps the XML integer to a blend mode: 0 gives DARKEN, 1 gives SRC_ATOP, and any other value
     * falls back to CLEAR.
     */
    private PorterDuff.Mode getPorterDuffMode(int val) {
        Mode mode = Mode.CLEAR;
        switch (val) {
            case 0 :
                mode = Mode.DARKEN;
                break;
            case 1 :
                mode = Mode.SRC_ATOP;
                break;
        }
        return mode;
    }



    /**
     * Changes the enabled state and the look together. Disabling puts the grayscale filter on the
     * image and background, and enabling clears their filters. Null drawables are skipped.
     */
    public void setEnabledWithGrayScale(boolean enabled) {
        super.setEnabled(enabled);

        Drawable drawable = getDrawable();

        if (drawable != null) {
            if(enabled) {
                getDrawable().clearColorFilter();
            } else {
                getDrawable().setColorFilter(grayScaleFilter);
            }
        }

        Drawable background = getBackground();

        if(background != null) {
            if(enabled) {
                getBackground().clearColorFilter();
            } else {
                getBackground().setColorFilter(grayScaleFilter);
            }
        }

        invalidate();
    }

}
