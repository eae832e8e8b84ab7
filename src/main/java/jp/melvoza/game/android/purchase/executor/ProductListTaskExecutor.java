/*
 * Eagerly created singleton of SynchronizedAsyncExecutor, so every getInstance caller shares one
 * task list, callback list and latch; a second runTasks before the first finishes replaces the
 * shared latch.
 */
package jp.melvoza.game.android.purchase.executor;

/**
 * 非同期実行スレッドクラス。
 */
public class ProductListTaskExecutor extends SynchronizedAsyncExecutor {
    /**
     * インスタンス本体
     */
    private static final ProductListTaskExecutor instance = new ProductListTaskExecutor();

    /**
     * インスタンスの取得
     */
    public static ProductListTaskExecutor getInstance() {
        return instance;
    }

    /**
     * 隠しコンストラクタ
     */
    private ProductListTaskExecutor() {
        super();
    }

}
