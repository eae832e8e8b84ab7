/*
 * Holds one eagerly created SynchronizedAsyncRunnableExecutor, shared app-wide through
 * getInstance, so splash-screen code that registers tasks and waits on them always works on the
 * same task and callback lists.
 */
package jp.melvoza.game.android.ahg.executor;

/**
 * スプラッシュ画面で並列実行した複数タスクの同期取りを行うクラス
 * SynchronizedAsyncRunnableExecutorをSingletonにしたもの
 * ・スプラッシュ画面での汎用的な使い方を提供するクラス
 * ・アプリ内で一回しかSpashTaskExecutorを生成できないようにするSingleton
 */
public class SplashTaskExecutor extends SynchronizedAsyncRunnableExecutor {
	
	/** SplashTaskExecutorクラスのインスタンス */
	private static final SplashTaskExecutor instance = new SplashTaskExecutor();
	
	/**
	 * 直接のインスタンス化を抑制するため、コンストラクタをprivateに
	 */
	private SplashTaskExecutor() {
		super();
	}
	
	/**
	 * インスタンス取得
	 * @return SplashTaskExecutorクラスのインスタンス
	 */
	public static SplashTaskExecutor getInstance() {
		return instance;
	}	
}
