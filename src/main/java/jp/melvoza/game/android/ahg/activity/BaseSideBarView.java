/*
 * Abstract vertical LinearLayout for side bars. Subclasses supply the sections and cells through
 * the four abstract methods. draw() asks for each section's header view followed by that section's
 * cell views, and adds every non-null one as a child in that order. A click callback can be stored
 * and read back for subclasses or clients to use, but this class never calls it.
 */
package jp.melvoza.game.android.ahg.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * サイドバーの基底クラスです。
 */
public abstract class BaseSideBarView extends LinearLayout {

    /**
     * サイドバーイベント受け取りコールバック
     */
    public interface SideBarEventCallback {

        /**
         * セルのタッチ通知
         * @param section セクションインデックス
         * @param index   セルインデックス
         * @param view    Viewインスタンス
         */
        void clickEvent(int section, int index, View view);
    }

    /**
     * Null until setSideBarEventHandler is called, and the getter returns null until then.
     */
    private SideBarEventCallback callback = null;

    public BaseSideBarView(Context context) {
        super(context);
    }

    public BaseSideBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * セクションの個数を返却します。
     * @return セクション数
     */
    protected abstract int getSectionCount();

    /**
     * セクションのviewを返却します。
     * @param section セクションインデックス
     * @return View
     */
    protected abstract View getSectionView(int section);

    /**
     * セクション内の個数を返却します。
     * @return セル数
     */
    protected abstract int getCellCount(int section);

    /**
     * セルのviewを取得します。
     * @param section セクションインデックス
     * @param index セルインデックス
     * @return View
     */
    protected abstract View getCellView(int section, int index);



    public SideBarEventCallback getSideBarEventCallback() {
        return callback;
    }

    public void setSideBarEventHandler(SideBarEventCallback callback) {
        this.callback = callback;
    }

    /**
     * サイドバーを描画します。
     */
    public final void draw() {
        // draw only appends. It removes no existing children, so each call adds another full set
        // of views.
        this.setOrientation(LinearLayout.VERTICAL);
        // Both counts are queried again on each loop test. A null view is skipped, but its index
        // still advances. Example: two sections with 3 and 0 cells add header 0, cells 0 to 2,
        // then header 1.
        for (int section = 0; section < this.getSectionCount(); section++) {
            View view = this.getSectionView(section);
            if (view != null) {
                this.addView(view);
            }
            for (int index = 0; index < this.getCellCount(section); index++) {
                view = this.getCellView(section, index);
                if (view != null) {
                    this.addView(view);
                }
            }
        }
    }
}
