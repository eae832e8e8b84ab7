/*
 * Plays short sound effects by resource name through a single SoundPool, loading each sample when
 * it is requested and playing it once loading completes. Ids of completed loads are kept in a list
 * capped at MAX_STREAMS, and the oldest is unloaded before a new load once the list is full.
 * destroy releases the pool and drops the context and the list.
 */
package jp.melvoza.game.android.ahg.manager;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.solvoria.android.sdk.common.util.StringUtil;

import java.util.ArrayList;

import jp.melvoza.game.android.ahg.util.LogUtil;
import jp.melvoza.game.android.ahg.util.SoundEnableUtil;

public class SoundEffectManager {
	// ============================================
	// Value.
	// ============================================
	private SoundPool soundPool; 
	private final int MAX_STREAMS = 10;
	private Context context;
	private ArrayList<Integer> seIds;

	// ============================================
	// Public method.
	// ============================================
	public SoundEffectManager(Context con) {
		context = con;
		soundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
		seIds = new ArrayList<Integer>(MAX_STREAMS);
	}

	public void playSe(String fileName) {
		playSe(fileName, 1F);
	}

	public void playSe(final String fileName, final float volume) {
		LogUtil.d("AHG@ debug SoundEffectManager playSe(\"" + fileName + "\")");
		if (StringUtil.isBlank(fileName)) {
			LogUtil.w("AHG@ debug SoundEffectManager playSe() flleName is blank!");
			return;
		}

		// Respects the user's sound-effect setting; when it is off, nothing is loaded.
		if (!SoundEnableUtil.getSoundEnable(context, SoundEnableUtil.KEY_SE)) {
			LogUtil.w("AHG@ debug SoundEffectManager playSe() SoundEnableUtil.getSoundEnable is false!");
			return;
		}

		try {
			// With ten ids stored, the eleventh request unloads the first one loaded before
			// loading the new sample.
			if (seIds.size() >= MAX_STREAMS) {
				int seId = seIds.remove(0);
				LogUtil.d("AHG@ debug SoundEffectManager playSe() unload seId=" + seId);
				soundPool.unload(seId);
			}

			// The name is lowercased to match raw resource names; getIdentifier returns 0 when no
			// such resource exists.
			int fileId = context.getResources().getIdentifier(
					fileName.toLowerCase(),
					"raw",
					context.getPackageName());
			if (fileId == 0) {
				LogUtil.e("AHG@ debug SoundEffectManager playSe() : Can't load SE, Because \"" + fileName
						+ "\" is not Found!!");
				return;
			}

			int seId = soundPool.load(context, fileId, 1);
			LogUtil.d("AHG@ debug SoundEffectManager playSe() fileId=" + fileId + ", seId=" + seId + ",volume="+volume);

			// The pool has one load listener, so each call replaces the previous one. An id enters
			// the list only when its load completes, and the load status is not checked.
			soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(
						SoundPool soundPool, int sampleId, int status) {
					LogUtil.d("AHG@ debug SoundEffectManager playSe() onLoadComplete() " + sampleId);
					// After destroy the list is null, so a late callback stops here.
					if (seIds == null) return;
					if (soundPool == null) return;

					seIds.add(sampleId);
					soundPool.play(sampleId, volume, volume, 0, 0, 1F);
				}
			});
		} catch (Exception e) {
			LogUtil.e("AHG@ debug SoundEffectManager playSe() : Exception occured : " + e.getMessage());
		}
	}

	public void destroy() {
		context = null;
		seIds = null;
		soundPool.release();
		soundPool = null;
	}
}
