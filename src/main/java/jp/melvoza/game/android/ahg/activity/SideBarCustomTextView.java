/*
 * Draws its own outlined, vertically centered text on top of whatever the base text view draws. It
 * uses a fill paint and a stroke paint built once in the constructor, together with the string set
 * through setBarText.
 */
package jp.melvoza.game.android.ahg.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import jp.melvoza.game.android.ahg.R;

public class SideBarCustomTextView extends TextView {

	/**
	 * Starts empty, so onDraw draws nothing until setBarText supplies text.
	 */
	private String txt = "";
	private Paint textPaint = null;   // 文字の設定用
	private Paint strokePaint = null; // 縁取りの設定用
	/**
	 * コンストラクタ
	 * @param context
	 * @param attrs
	 */
	public SideBarCustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPaint();
	}
	/**
	 * 描画用のPaintを設定
	 */
	private void setPaint() {
		// 文字の設定
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		// Size is in pixels and matches strokePaint's, so the outline lines up with the fill.
		textPaint.setTextSize(30);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setColor(getResources().getColor(R.color.sidebar_cell_text_color));
		textPaint.setStrokeWidth(0);
		textPaint.setStyle(Paint.Style.FILL);

		// 縁取りの設定
		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setTextSize(30);
		strokePaint.setTypeface(Typeface.DEFAULT_BOLD);
		strokePaint.setColor(getResources().getColor(R.color.sidebar_cell_outline_color));
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(4);
		strokePaint.setShadowLayer(1, 1, 1, getResources().getColor(R.color.sidebar_cell_shade_color));   // 影を追加
	}
	/**
	 * テキストを設定
	 * @param text
	 */
	public void setBarText(String text) {
		this.txt = text;
		// A redraw is requested because the text lives in this field, not in the base text view's
		// own text.
		invalidate();
	}
	/**
	 * 描画
	 */
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!txt.equals("")) {
			// 描画処理
			Paint.FontMetrics fm = textPaint.getFontMetrics();
			float x = 10;
			// Centers the text vertically, since ascent is negative: with height 60, ascent -28
			// and descent 7, y = 30 + 10.5 = 40.5.
			float y = (getHeight()/2) + ((-1) * ((fm.ascent + fm.descent) / 2));
			// The outline is drawn first so the fill covers its inner half.
			canvas.drawText(txt, x, y, strokePaint); // 縁
			canvas.drawText(txt, x, y, textPaint);   // 文字
		}
	}
}
