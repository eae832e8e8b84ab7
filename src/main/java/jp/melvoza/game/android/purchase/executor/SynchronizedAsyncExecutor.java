/*
 * Runs a batch of Runnables, each on a new thread, and reports one combined result. runTasks sizes
 * a CountDownLatch to the task count and starts a waiter thread; each task should call
 * countDownWithSuccess or countDownWithFailure once, or the batch waits until the timeout. When
 * the count reaches zero or AWAIT_MILLSEC passes, the waiter posts to a Handler on the thread that
 * called runTasks. That Handler calls each callback and then clears the tasks and callbacks.
 */
package jp.melvoza.game.android.purchase.executor;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.melvoza.game.android.purchase.log.Logger;

/**
 * 複数の非同期処理を同期するための基底クラス。当クラスの継承先はインスタンスとして定義してください。
 */
class SynchronizedAsyncExecutor {

    /**
     * Logger Tag.
     */
    private static final String TAG = SynchronizedAsyncExecutor.class.getSimpleName();

    /**
     * 実行タスクがこの時間以内に完了しない場合どのルートに関わらずonFailure()を呼び出す。
     */
    private static final long AWAIT_MILLSEC = 10000;

    /**
     * 同期対象の処理。
     */
    private List<Runnable> tasks = null;

    /**
     * 終了時コールバックの要素数分呼び出される(通常は1つのみ)
     */
    private List<FinishedCallback> callbacks = null;

    /**
     * スレッド間同期を実現するカウンタ
     */
    private CountDownLatch latch = null;

    /**
     * タイムアウト計測スレッドと各実行スレッド間で共有する、処理の成否状態。<br>
     * runTasks()の開始時にfalseに戻る。<br>
     * true: エラーあり<br>
     * false: エラーなし
     */
    private boolean tasksIsFail = false;

    /**
     * 要素を初期化する。
     */
    public SynchronizedAsyncExecutor() {
        tasks = new ArrayList<>();
        callbacks = new ArrayList<>();
    }

    /**
     * 追加されたすべての処理を初期化する。
     */
    public void clearTasks() {
        tasks.clear();
        callbacks.clear();
    }

    /**
     * 同期させたい処理を追加し、同期処理のルートを定義する。 <br>
     * 一つでも処理のエラーがある場合のルートは共通
     *
     * @param runnable 非同期処理
     */
    public void addRunnable(final Runnable runnable) {
        // Null runnables are dropped, so the latch count matches the tasks actually started.
        if (runnable != null) {
            tasks.add(runnable);
        }
    }

    /**
     * addRunnable()で追加されたすべての Runnable を別スレッドで実行する。
     *
     * @param finishedCallback 終了時のイベントハンドラ
     */
    public void runTasks(final FinishedCallback finishedCallback) {
        // 終了時コールバックを即優先で追加
        Logger.d(TAG, "runTasks() START. tasks.size()=" + tasks.size());
        if (finishedCallback != null) {
            callbacks.add(finishedCallback);
        }

        // カウンタは実行スレッド分だけ作る
        latch = new CountDownLatch(tasks.size());
        // 実行スレッド間で共有する状態を初期化
        tasksIsFail = false;

        // Handler() binds to the calling thread's Looper, so runTasks needs a Looper thread such
        // as the main thread, and the callbacks run there.
        final Handler handler = new Handler();

        // With no tasks the latch starts at zero, await returns at once, and every callback gets
        // onSuccess.
        new Thread(new Runnable() { // 上位APIへ渡すための処理を待ち受けるスレッド
            @Override
            public void run() {
                try {
                    // タイムアウトした場合は失敗扱い
                    if (!latch.await(AWAIT_MILLSEC, TimeUnit.MILLISECONDS)) {
                        // On timeout the batch is reported as failed, but tasks still running are
                        // not stopped.
                        tasksIsFail = true;
                    }
                } catch (InterruptedException e) {
                    // An interrupted wait clears the batch and returns without posting, so no
                    // callback is called.
                    tasksIsFail = true;
                    clearTasks();
                    Logger.e(TAG, e.getMessage(), e);
                    return;
                }

                handler.post(new Runnable() {
                    public void run() {
                        for (FinishedCallback cb : callbacks) {
                            if (tasksIsFail) {
                                cb.onFailure();
                            } else {
                                cb.onSuccess();
                            }
                        }
                        // Clearing after the callbacks lets the same instance take a new batch;
                        // each callback fires for one run only.
                        clearTasks();
                    }
                });
            }
        }).start();

        for (final Runnable runnable : tasks) { // 各実行スレッド
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Looper.prepare lets task code create a Handler on its own thread.
                    Looper.prepare();
                    runnable.run();
                }
            }).start();
        }
    }

    /**
     * 正常終了処理
     */
    public void countDownWithSuccess() {
        latch.countDown();
    }

    /**
     * 異常終了処理
     */
    public void countDownWithFailure() {
        // The flag is set before countDown, so when this is the last count the waiter sees it once
        // await returns.
        tasksIsFail = true;
        latch.countDown();
    }

    /**
     * runTasks()を呼んだ際に動作する、すべての処理の実行結果目的別レスポンスクラス。
     */
    public static interface FinishedCallback {
        /**
         * 各処理でエラーが起こらなかった場合。
         */
        public void onSuccess();

        /**
         * 各処理でエラーがあった場合。 <br>
         * タイムアウトの場合はコレ。
         */
        public void onFailure();
    }
}
