/*
 * Stores on/off flags for sound categories as booleans in one private SharedPreferences file,
 * keyed by the KEY_ constants.
 */
package jp.melvoza.game.android.ahg.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SoundEnableUtil {
	private static String PREF_NAME = "jp.melvoza.game.android.ahg.util.soundenable";

	private static SharedPreferences soundEnablePref;
	public static String KEY_BGM = "jp.melvoza.game.android.ahg.util.bgm";
	public static String KEY_SE = "jp.melvoza.game.android.ahg.util.se";
	public static String KEY_NOTI_SE = "jp.melvoza.game.android.ahg.util.notification";

	/**
	 * Caches the preferences from the first Context passed; later calls reuse that cached
	 * instance.
	 */
	private static void prefInitialize( Context context )
	{
		if( soundEnablePref == null ){
			soundEnablePref = context.getSharedPreferences( PREF_NAME, Context.MODE_PRIVATE );
		}
	}

	public static void setSoundEnable( Context context, boolean bVal, String Key )
	{
		prefInitialize( context );
		SharedPreferences.Editor soundEnableEdit = soundEnablePref.edit();
		soundEnableEdit.putBoolean( Key, bVal );
		// commit writes synchronously before returning.
		soundEnableEdit.commit();
	}

	public static boolean getSoundEnable( Context context, String Key )
	{
		prefInitialize( context );
		// A key that was never set reads as enabled.
		return soundEnablePref.getBoolean( Key, true );
	}
}
