/*
 * Sends debug, warning and error messages through one private method that drops them unless the
 * runtime debug flag is on. Messages that pass are prefixed with the caller-supplied class name
 * and written under the single shared tag with android.util.Log. The flag starts from the build's
 * debug setting, and setDebug changes it for every later call.
 */
package jp.melvoza.game.android.purchase.log;

import android.util.Log;

import jp.melvoza.game.android.purchase.AHGPurchase;
import jp.melvoza.game.android.purchase.BuildConfig;

/**
 * ログ出力仕様
 * - 全ての出力を AHGPurchase.TAG のタグに統合する
 * - DEBUGGABLE が false の場合は何も出力しない
 */

public class Logger
{

	private static final int LOGGING_CLASS_LENGTH = 20;
	private static final String AHG_PURCHASE_TAG = AHGPurchase.TAG;
	/**
	 * Non-final so setDebug can turn output on in a release build, or off in a debug build, for
	 * the whole process.
	 */
	private static boolean DEBUGGABLE = BuildConfig.DEBUG;

	public static boolean isDebug()
	{
		return DEBUGGABLE;
	}

	public static void setDebug(boolean debug)
	{
		DEBUGGABLE = debug;
	}


	/**
	 * A null className or msg drops the message silently instead of printing "null". A null t
	 * selects the Log overload without a throwable. Example: className "Shop" and msg "start" give
	 * "##### @ Shop #####   start".
	 */
	private static void log(Level level, String className, String msg, Throwable t)
	{
		if (!DEBUGGABLE)
		{
			return;
		}

		if (className == null)
		{
			return;
		}

		if (msg == null)
		{
			return;
		}


		final String outMsg = "##### @ " + className + " #####   " + msg;

		switch (level)
		{
		case DEBUG:
			Log.d(AHG_PURCHASE_TAG, outMsg);
			break;
		case WARN:
			if (t == null)
			{
				Log.w(AHG_PURCHASE_TAG, outMsg);
			}
			else
			{
				Log.w(AHG_PURCHASE_TAG, outMsg, t);
			}
			break;
		case ERROR:
			if (t == null)
			{
				Log.e(AHG_PURCHASE_TAG, outMsg);
			}
			else
			{
				Log.e(AHG_PURCHASE_TAG, outMsg, t);
			}
			break;
		default:
			Log.v(AHG_PURCHASE_TAG, outMsg, t);
			break;
		}
	}


	public static void d(String className, String msg)
	{
		log(Level.DEBUG, className, msg, null);
	}

	public static void e(String className, String msg)
	{
		log(Level.ERROR, className, msg, null);
	}

	public static void e(String className, String msg, Throwable t)
	{
		log(Level.ERROR, className, msg, t);
	}


	public static void w(String className, String msg)
	{
		log(Level.WARN, className, msg, null);
	}

	public static void w(String className, String msg, Throwable t)
	{
		log(Level.WARN, className, msg, t);
	}


	private static enum Level
	{
		DEBUG,
		WARN,
		ERROR,
	}

}
