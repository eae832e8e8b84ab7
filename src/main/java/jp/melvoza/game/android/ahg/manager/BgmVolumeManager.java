/*
 * Keeps the menu BGM volume in a private SharedPreferences file behind one eagerly created
 * instance whose state is all static. initialize must run first to supply a context and an
 * optional default. Until then, or after destroy, getVolume returns the default and setVolume does
 * nothing. The preferences file is opened lazily on the first get or set.
 */
package jp.melvoza.game.android.ahg.manager;

import android.content.Context;
import android.content.SharedPreferences;

import jp.melvoza.game.android.ahg.util.LogUtil;

public class BgmVolumeManager {

    private static BgmVolumeManager _instance = new BgmVolumeManager();

    private static Context mContext;
    private static SharedPreferences mPrefVolumeData;

    // プリファレンス名
    private static final String PREF_NAME="jp.melvoza.game.android.ahg.manager.BgmVolumeManager";
    // プリファレンスを開くときのモード
    private static final int PREF_MODE = Context.MODE_PRIVATE;
    // Volumeプリファレンス用キー
    private static final String PREF_KEY_VOLUME = "currentVolume";

    /**
     * Fallback used when nothing has been saved. It is static, so a value set by initialize
     * survives destroy.
     */
    private static float mDefaultVolume = 0.4f;

    private BgmVolumeManager () {
    }

    public static BgmVolumeManager getInstance() {
        if (_instance == null) {
            throw new IllegalArgumentException("_instance is NULL!");
        }
        return _instance;
    }

    public static void destroy() {

        // Drops the cached preferences and context; initialize must be called again before volumes
        // are read from or written to the file.
        mPrefVolumeData = null;
        mContext = null;
    }

    /**
     * 初期化
     * @param context BgmVolumeManager利用元のコンテキスト情報
     * @param defaultVolume メニューBGMのデフォルト音量
     */
    public void initialize(Context context, float defaultVolume) {
        if(context == null) {
            throw new IllegalArgumentException("Context is NULL!");
        }
        mContext = context;

        // A negative value is treated as unset and keeps the current default, initially 0.4; 0 is
        // accepted.
        if(defaultVolume >= 0) {
            LogUtil.d("AHG@ debug BgmVolumeManager initialize() : JSON Volume=" + defaultVolume);
            mDefaultVolume = defaultVolume;
        } else {
            LogUtil.d("AHG@ debug BgmVolumeManager initialize() : JSON Volume is not setted : DefaultVolume" + mDefaultVolume);
        }
    }

    public float getVolume() {
        return getPrefVolume();
    }

    public void setVolume(float volume) {
        setPrefVolume(volume);
    }

    /**
     * 保存された音楽ボリューム取得
     *
     * @return float
     */
    private float getPrefVolume() {
        float rtnVolume = mDefaultVolume;

        if(mContext != null) {
            if(mPrefVolumeData == null) {
                LogUtil.e("AHG@ debug BgmVolumeManager getPrefVolume() mPrefVolumeData is null");
                mPrefVolumeData = mContext.getSharedPreferences(PREF_NAME, PREF_MODE);
            }
            // The saved value wins; mDefaultVolume is used only when the key has never been
            // written.
            rtnVolume = mPrefVolumeData.getFloat(PREF_KEY_VOLUME, mDefaultVolume);
        }

        return rtnVolume;
    }

    /**
     * 音楽ボリューム保存
     *
     * @param volumeData 保存する音量
     */
    private void setPrefVolume(float volumeData) {
        if (mContext != null){
            if(mPrefVolumeData == null) {
                LogUtil.e("AHG@ debug BgmVolumeManager setPrefVolume() mPrefVolumeData is null");
                mPrefVolumeData = mContext.getSharedPreferences(PREF_NAME, PREF_MODE);
            }
            SharedPreferences.Editor editor = mPrefVolumeData.edit();

            // The volume is stored without any range check and committed synchronously.
            editor.putFloat(PREF_KEY_VOLUME, volumeData);
            editor.commit();
        }
    }

}
