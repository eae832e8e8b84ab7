/*
 * Static helpers that write messages to the platform log under one shared tag. Each one-argument
 * form forwards to its two-argument form with a null throwable. Every message goes through
 * String.valueOf, so a null message prints as "null" instead of failing.
 */
package jp.melvoza.game.android.ahg.util;

import android.util.Log;

import jp.melvoza.game.android.ahg.BuildConfig;

/**
 * AHG共通のログ出力クラス
 *
 * デバッグログはデバッグビルドのみ出力し、警告とエラーは常に出力します。
 */
public final class LogUtil {

    private static final String TAG = "AHG";

    /**
     * Private constructor: the class has only static methods and is never instantiated.
     */
    private LogUtil() {
    }

    public static void d(final String msg) {
        d(msg, null);
    }

    public static void d(final String msg, final Throwable t) {
        // The flag is read from the ahg package's BuildConfig, so debug messages are dropped from
        // any build where it is false.
        if (BuildConfig.DEBUG) {
            Log.d(TAG, String.valueOf(msg), t);
        }
    }

    public static void w(final String msg) {
        w(msg, null);
    }

    /**
     * Warnings and errors have no build check and are written even in release builds.
     */
    public static void w(final String msg, final Throwable t) {
        Log.w(TAG, String.valueOf(msg), t);
    }

    public static void e(final String msg) {
        e(msg, null);
    }

    public static void e(final String msg, final Throwable t) {
        Log.e(TAG, String.valueOf(msg), t);
    }
}
