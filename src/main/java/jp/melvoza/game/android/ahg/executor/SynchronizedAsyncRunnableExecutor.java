/*
 * Starts each registered Runnable on its own thread and runs the registered callbacks on the
 * thread that called runTasks, once all tasks have counted down or 30 seconds have passed. A
 * CountDownLatch sized to the task count is rebuilt on every run. Tasks report through
 * countDownWithSuccess or countDownWithFail, and the callbacks then get onFailure if any task
 * failed or the wait ended early, otherwise onSuccess.
 */
package jp.melvoza.game.android.ahg.executor;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.melvoza.game.android.ahg.util.LogUtil;

/**
 * 複数タスクの同期後にコールバック処理を実行するクラス<br>
 * 以下、簡単な使い方の流れ<br>
 * <ol>
 * <li>使用する前にかならずclearTasks()する</li>
 * <li>addRunnable(Runnable run)を使いタスクを登録する<br>
 * <strong>※1 Runnableのrun()内で必ずcountDownWithSuccess()/countDownWithFail()のいずれかを呼ぶこと</strong></li>
 * <li>runTasks(FinishedCallback callback)で全タスクの同期を待ち、タスク完了後にコールバック処理を実行させる</li>
 * </ol>
 */
public class SynchronizedAsyncRunnableExecutor {

	/** 同期待ち時間(ms) */
	private static final long AWAIT_MILLSEC = 30 * 1000;

	/**
	 * タスク完了後のコールバッククラス
	 * 同期終了後のイベントはSUCCESSかFAILUREのコールバックを受け取る
	 */
	public interface FinishedCallback {
		/** success時のコールバック */
		void onSuccess();

		/** 一つでもfailureだったときのコールバック */
		void onFailure();
	}

	/** タスクのリスト */
	private List<Runnable> tasks = null;

	/** タスクの完了時のコールバックリスト */
	private List<FinishedCallback> callbacks = null;

	/** 同期を取るためのCountDownLatchクラス */
	private CountDownLatch latch = null;

	/**
	 * Shared failure flag: it is reset at the start of each run, set by countDownWithFail, a
	 * timeout or an interrupt, and read when the callbacks are dispatched.
	 */
	private boolean tasksIsFail = false;

	/**
	 * コンストラクタ
	 * ArrayListのnewのみ行う
	 */
	public SynchronizedAsyncRunnableExecutor() {
		tasks = new ArrayList<Runnable>();
		callbacks = new ArrayList<FinishedCallback>();

		// 本メソッドではCountDownLatchのnewは行わない
		// runTasksで実行開始の度にCountDownLatchを再生成させる。
	}

	/**
	 * タスク、コールバックリストの初期化
	 */
	public void clearTasks() {

		tasks.clear();
		callbacks.clear();
	}

	/**
	 * 並列実行させる非同期タスクを登録する
	 * <strong>Runnableのrun()内で必ずcountDownWithSuccess()/countDownWithFail()のいずれかを呼ぶこと</strong>
	 * @param runnable 登録する非同期Runnableインスタンス
	 */
	public void addRunnable(Runnable runnable) {

		if (runnable != null) {
			tasks.add(runnable);
		}
	}

	/**
	 * 独自実装したFinishedCallbackを登録する
	 * @param callback 登録するFinishedCallbackインスタンス
	 */
	public void addFinishedCallback(FinishedCallback callback) {

		if (callback != null) {
			callbacks.add(callback);
		}
	}

	/**
	 * タスクの実行とタスク完了の同期待ち<br>
	 * 全タスクが終了しなかった場合はAWAIT_MILLSECが経ったら諦めるようにする ミリ秒
	 * @param callback この処理実行完了時に実行する処理
	 */
	public void runTasks(FinishedCallback callback) {
		LogUtil.d("AHG@ debug SynchronizedAsyncRunnableExecutor runTasks() START. tasks.size()=" + tasks.size());

		if (callback != null) {
			callbacks.add(callback);
		}

		tasksIsFail = false;

		// The latch is built before any thread starts, so countDown calls from tasks find this
		// run's latch. With zero tasks the count is 0, await returns at once and the callbacks get
		// onSuccess.
		latch = new CountDownLatch(tasks.size());

		// new Handler() binds to the calling thread's Looper, so runTasks must be called from a
		// thread that has one, and the callbacks run back on that thread.
		final android.os.Handler handler = new android.os.Handler();

		// タスクの同期終了待ち
		new Thread(new Runnable() {
			@Override
			public void run() {
				LogUtil.d("AHG@ debug SynchronizedAsyncRunnableExecutor runTasks() new Thread() run() START");
				try {
					// A timeout sets tasksIsFail: after 30 seconds with tasks that never counted
					// down, the callbacks run as failure.
					if (!latch.await(AWAIT_MILLSEC, TimeUnit.MILLISECONDS)) {
						tasksIsFail = true;
					}
				} catch (InterruptedException e) {
					// FAILUREをセットしreturn
					tasksIsFail = true;
					// On interrupt the lists are cleared and the method returns without posting,
					// so no callback is invoked for this run.
					clearTasks();
					e.printStackTrace();
                    LogUtil.d("dev : await"
                        + "で" + "exception発生。Runnableのrun()内でcountDownWithSuccess()/countDownWithFailure()の呼び忘れはありませんか？");
					return;
				}

				// 各登録されたコールバックを実行
				handler.post(new Runnable() {
					@Override
					public void run() {
						LogUtil.d("AHG@ debug SynchronizedAsyncRunnableExecutor runTasks() new Thread() run() handler.post() START");
						// Every callback, including the one passed to runTasks, sees the same
						// final flag. Both lists are cleared afterwards, so a registration lasts
						// for only one run.
						for (FinishedCallback c : callbacks) {
							if (tasksIsFail) {
								c.onFailure();
							} else {
								c.onSuccess();
							}
						}

						// タスクリスト、コールバックリストを初期化
						clearTasks();
					}
				});

			}
		}).start();

		for (final Runnable r : tasks) {
			// 非同期タスクの実行
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Each task thread prepares its own Looper, so code inside run() can create a
					// Handler.
					Looper.prepare();
					r.run();
				}
			}).start();
		}
	}

	/**
	 * タスクの実行とタスク完了の同期待ち<br>
	 * 全タスクが終了しなかった場合はAWAIT_MILLSECが経ったら諦めるようにする (※コールバック指定なし版)
	 */
	public void runTasks() {
		runTasks(null);
	}

	/**
	 * 並列実行したタスクから呼ぶメソッド<br>
	 * CountDownLatchのSuccess時のcountDown()をラップしたメソッド
	 */
	public void countDownWithSuccess() {
		latch.countDown();
	}

	/**
	 * 並列実行したタスクから呼ぶメソッド<br>
	 * CountDownLatchのFail時のcountDown()をラップしたメソッド
	 */
	public void countDownWithFail() {
		// The flag is set before counting down, so it is already true by the time the latch can
		// reach zero.
		tasksIsFail = true;
		latch.countDown();
	}


}
