/*
 * Plays background music as a single shared instance, taking either a track ID resolved through
 * BgmJsonManager or the name of a raw resource. Each request goes through prepareForStart, which
 * starts at once or first fades out what is audible. startBGM then resolves resource IDs, and
 * initializeBGM prepares one or two AHGMediaPlayer instances asynchronously; once they are ready,
 * the intro plays and the main part is scheduled on a Handler. nextBgmJsonId holds the request,
 * acceptedBgmJsonId the track being prepared and currentBgmJsonId the track last started. onFade
 * and the fade handler fields coordinate overlapping fades, and new Handler() needs a Looper on
 * the calling thread.
 */
package jp.melvoza.game.android.ahg.widget;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;

import java.io.IOException;

import jp.melvoza.game.android.ahg.manager.BgmJsonManager;
import jp.melvoza.game.android.ahg.manager.BgmVolumeManager;
import jp.melvoza.game.android.ahg.util.LogUtil;
import jp.melvoza.game.android.ahg.util.SoundEnableUtil;

import org.json.JSONException;

/**
 * AHGのBGMコントローラー
 *
 * AHGのBGM再生を担うコントローラーです。
 *
 * AHGアプリ内で提供されるBGM再生機能はこのクラス経由で設定されます。
 *
 */
public class BgmController {

  /**
   * Created on the first getInstance call and kept for the life of the process.
   */
  private static BgmController instance = null;
  private Context context = null;
  private BgmJsonManager bgmJsonManager = null;
  /**
   * Updated only when a player's start is called, and reset to -1 by a file-name start; restartBGM
   * uses it to pick the JSON path.
   */
  private int currentBgmJsonId = -1;
  private int acceptedBgmJsonId = -1; // bgm設定が完了したときのnextBgmJsonIdを受け取っておく
  private int nextBgmJsonId = -1;
  private String currentBgmSoundFileName = null;

  /**
   * Subtracted from the intro duration on Android 3.0 to 4.1, so the main part is scheduled 100 ms
   * before the intro ends.
   */
  private static int DELAY_MILLS = 100;
  /**
   * Interval of one fade step; for example, a 700 ms fade becomes 7 steps plus a final one.
   */
  private static int FADE_LOOP_MILLS = 100;
  /**
   * Set true only by the first tick of a fade, 100 ms after fadeBGM posts it, and cleared at the
   * fade's end or by stopBGM.
   */
  private Boolean onFade = false;
  /**
   * Last volume actually applied to a player, including fade steps; fadeBGM starts each fade from
   * this value rather than the stored setting.
   */
  private float currentVolume = BgmVolumeManager.getInstance().getVolume();

  private Handler mFadeOutHandler;
  /**
   * Set when a fade starts while an earlier fade handler exists; the next tick to run, from either
   * fade, jumps to its target, fires its callback and clears the flag.
   */
  private boolean mIsFadeOutHandlerCanceled;
  private Handler mWaitFadeOutHandler;
  /**
   * Holds the pending delayed start of the main player so a newer start or stopBGM can cancel it.
   */
  private Handler mainPlayHandler = null;

  /**
   * The intro player never loops; the main player loops when needsLoop is set. Both are kept and
   * reused through reset.
   */
  private AHGMediaPlayer mIntroBgmPlayer;
  private AHGMediaPlayer mMainBgmPlayer;

  /**
   * コンストラクタ
   *
   * シングルトン
   */
  private BgmController() {
    super();
  }

  /**
   * インスタンスの取得
   *
   * @return BgmController インスタンス
   */
  public static BgmController getInstance(Context context) {
    // Only the first call stores a context, and it stores the application context so no Activity
    // is held; later calls ignore the argument.
    if (instance == null) {
      instance = new BgmController();
      instance.context = context.getApplicationContext();
      instance.bgmJsonManager = new BgmJsonManager(context);
    }

    return instance;
  }

  /**
   * BGMの音量をセット
   *
   * @param volume
   */
  public void setBgmVolume(float volume) {
    // Each existing player gets the volume and it is persisted; with no player created yet,
    // neither currentVolume nor the stored value changes.
    if (mIntroBgmPlayer != null) {
      setSoundVolume(mIntroBgmPlayer, volume);
      saveSoundVolume(volume);
    }
    if (mMainBgmPlayer != null) {
      setSoundVolume(mMainBgmPlayer, volume);
      saveSoundVolume(volume);
    }
  }

  private void saveSoundVolume(float volume) {
    // Writes only on a change. Fade steps call setSoundVolume directly, so they never reach the
    // stored setting.
    if (volume != BgmVolumeManager.getInstance().getVolume()) {
      BgmVolumeManager.getInstance().setVolume(volume);
    }
  }

  private void setSoundVolume(MediaPlayer mp, float volume) {
    // Recording the applied level here is what lets the next fade begin from the audible volume.
    currentVolume = volume;
    mp.setVolume(volume, volume);
  }


  /**
   * 現在のBGMIDを取得
   * 
   * @return BGMID
   */
  public int getCurrentBgmJsonId() {
    return currentBgmJsonId;
  }

  /**
   * 現在BGMのファイル名を取得
   * 
   * @return currentBgmSoundFileName
   */
  public String getCurrentSoundFileName() {
    return this.currentBgmSoundFileName;
  }

  /**
   * The loop flag is read from the JSON only when this returns true.
   */
  private boolean hasBgmJson() {
    return bgmJsonManager != null && bgmJsonManager.getBgmEnable();
  }

  /**
   * BGM再生を開始
   *
   * @param bgmId 再生したいBGM ID
   */
  public void start(int bgmId) {

    LogUtil.d("AHG@ debug BgmController start() : bgmJsonId : " + bgmId + ", currentBgmJsonId : " + currentBgmJsonId
        + ", acceptedBgmJsonId : " + acceptedBgmJsonId + ", nextBgmJsonId : " + nextBgmJsonId);

    // -1 stands for the default track from the JSON.
    if (bgmId == -1) {
      bgmId = bgmJsonManager.getDefaultId();
    }

    // With BGM disabled the request is dropped without being recorded, so a later resume does not
    // play it.
    if (!SoundEnableUtil.getSoundEnable(context, SoundEnableUtil.KEY_BGM)) {
      LogUtil.d("AHG@ debug BgmController start() : RETURN : SoundEnable is false)");
      return;

    } else if (currentBgmJsonId == bgmId && nextBgmJsonId == bgmId
        && (isEnableAndPlaying(mIntroBgmPlayer) || isEnableAndPlaying(mMainBgmPlayer))) {

      // The same ID is already requested, started and audible, so a repeated call does not restart
      // the track.
      LogUtil.d("AHG@ debug BgmController start() : RETURN : bgmJsonId : " + bgmId + ", currentBgmJsonId : "
          + currentBgmJsonId + ", nextBgmJsonId : " + nextBgmJsonId);
      return;
    }

    nextBgmJsonId = bgmId;
    // Clearing the name together with setting nextBgmJsonId makes startBGM take the ID path.
    currentBgmSoundFileName = null;
    prepareForStart();
  }

  /**
   * BGM再生を開始
   *
   * @param soundFileName BGMのファイル名(res/rawに置いたファイルの拡張子なしファイル名) e.g."aiue.mp3" => "aiue"
   */
  public void start(String soundFileName) {
    LogUtil.d("AHG@ debug BgmController -> start() currentBgmSoundFileName = " + currentBgmSoundFileName + ", soundFileName = " + soundFileName);

    // Null or empty names are ignored.
    if (TextUtils.isEmpty(soundFileName)) return;

    // The file name is stored lowercased, so it is compared lowercased too.
    if (currentBgmSoundFileName == null || !currentBgmSoundFileName.equals(soundFileName.toLowerCase()) || (!isEnableAndPlaying(mIntroBgmPlayer) && !isEnableAndPlaying(mMainBgmPlayer))) {
      currentBgmSoundFileName = soundFileName.toLowerCase();
      // Resetting the IDs to -1 stops restartBGM from going back to a JSON track after a file-name
      // start, and makes startBGM, which checks nextBgmJsonId first, take the file name.
      currentBgmJsonId = -1;
      nextBgmJsonId = -1;

      // With BGM disabled the name is still recorded, so a later resume or restart with BGM
      // enabled plays this file.
      if (SoundEnableUtil.getSoundEnable(context, SoundEnableUtil.KEY_BGM)) {
        prepareForStart();
      }
    }
  }

  /**
   * BGMの再生時のフェード/アウトを実行
   *
   * @param duration フェードアウトにかける時間(ms)
   * @param toVolume フェード終了後の音量(0.0 to 1.0)
   * @param callback フェード終了後のコールバック
   */
  public void fade(final long duration, final float toVolume, final BGMCallback callback) {
    LogUtil.d("AHG@ debug BgmController fade() toVolume = " + toVolume + ", duration" + duration);

    // A fade requested during another one waits 500 ms and then starts even if the first is still
    // running; the cancel flag in fadeBGM settles the overlap.
    if (onFade) {
      mWaitFadeOutHandler = new Handler();
      mWaitFadeOutHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          fadeBGM(duration, toVolume, callback);
        }
      }, 500);
    } else {
      fadeBGM(duration, toVolume, callback);
    }
  }

  /**
   * BGMの再生を一時停止(再開可能)
   */
  public void pause() {
    LogUtil.d("AHG@ debug BgmController -> pause()");
    // Pausing releases both players exactly as stop does, so resume prepares the track again from
    // the beginning.
    pauseBGM();

  }

  /**
   * BGMの再生を停止
   */
  public void stop() {
    LogUtil.d("AHG@ debug BgmController -> stop()");
    stopBGM();
  }

  /**
   * BGMの再生を再開
   */
  public void resume() {
    LogUtil.d("AHG@ debug BgmController -> resume()");
    restart(true);
  }

  /**
   * BGMの再生をもう一度頭から再生
   */
  public void restart(boolean needsSeekToTop) {
    LogUtil.d("AHG@ debug BgmController -> restart() needsSeekToTop = " + needsSeekToTop);
    // fixMe:
    // needsSeekToTopのtrue/falseで挙動を分けていない
    restartBGM();
  }


  // ================= Inner Method ===================

  /**
   * BGM再生前準備
   */
  private void prepareForStart() {
    LogUtil.d("AHG@ debug BgmController prepareForStart() volume : " + BgmVolumeManager.getInstance().getVolume());

    // Only when nothing is audible and no fade runs does the new track start at once. In every
    // other case the current track fades out over 700 ms first.
    if (!isEnableAndPlaying(mIntroBgmPlayer) && !isEnableAndPlaying(mMainBgmPlayer) && !onFade) {
      LogUtil.d("AHG@ debug BgmController prepareForStart() Not Playing BGM, Go To startBGM()");
      startBGM();

    } else {
      // A 700 ms fade at volume 0.8 gives 7 steps of 0.1 plus a final step to 0.
      long fadeDuration = 700;
      float toVolume = 0;
      final float savedVolume = BgmVolumeManager.getInstance().getVolume();
      LogUtil.d("AHG@ debug BgmController prepareForStart() Playing BGM, Go To fadeBGM()");
      // フェードアウト後に元の音量を保存し直してから再生
      fadeBGM(fadeDuration, toVolume, new BGMCallback() {
        @Override
        public void onFinish(Object... obj) {
          BgmVolumeManager.getInstance().setVolume(savedVolume);
          startBGM();
        }
      });
    }
  }

  /*
   * 再生中のBGMがあるかどうかを返します。
   *
   * @return 再生中：true, 再生していない：false
   */
  public boolean isPlaying() {
    // Unlike start, this does not require the ID or file name to match; any audible player counts.
    return (mIntroBgmPlayer != null && mIntroBgmPlayer.isPlaying())
        || (mMainBgmPlayer != null && mMainBgmPlayer.isPlaying());
  }


  /**
   * BGMを再生
   */
  private void startBGM() {
    LogUtil.d("AHG@ debug BgmController startBGM() volume : " + BgmVolumeManager.getInstance().getVolume());
    // -1 means no resource for that part; the file-name path leaves the intro at -1, so it always
    // plays the main player alone.
    int resourceIntroId = -1;
    int resourceMainId = -1;
    boolean needsLoop = false;

    // nextBgmJsonIdが設定されていたら
    // bgmJsonIdを頼りに設定します
    if (nextBgmJsonId != -1) {

      // BGMのjsonファイルをもとにBGMの設定を行う
      try {
        // A JSONException leaves the IDs not yet read at -1; if both stay -1, nothing is played.
        resourceIntroId = bgmJsonManager.getIntroFileId(nextBgmJsonId);
        resourceMainId = bgmJsonManager.getMainFileId(nextBgmJsonId);
        if (hasBgmJson()) {
          needsLoop = bgmJsonManager.getLoop(nextBgmJsonId);
        } else {
          needsLoop = false;
        }

      } catch (JSONException e) {
        e.printStackTrace();
      }

      // メソッド呼び出し時点でBGMのファイル名が設定されていたら
    } else if (currentBgmSoundFileName != null) {

      // ファイル名から再生ファイル設定
      resourceMainId = context.getResources().getIdentifier(currentBgmSoundFileName, "raw", context.getPackageName());

      // 再生ファイルが見つからなかったら
      if (resourceMainId == 0) {
        // getIdentifier returns 0 when no raw resource has that name; the name stays recorded.
        LogUtil.w("AHG@ debug BgmController startBGM() : Can't Start BGM, Because \"" + currentBgmSoundFileName + "\" is not Found!!");
        return;
      }
      needsLoop = true; // 別ファイルなら必ずループ再生
    }

    // 曲が設定された場合続行
    if (resourceIntroId != -1 || resourceMainId != -1) {

      initializeBGM(resourceIntroId, resourceMainId, needsLoop, new BGMCallback() {
        @Override
        public void onFinish(Object... obj) {
          // initializeBGM passes whether only the main player was prepared as the first argument.
          Boolean isOnlyMain = (Boolean) obj[0];

          if (isOnlyMain) {
            startMainBGM(0);
          } else if (!isOnlyMain) {

            // OSのバージョンと、イントロ部分のmp3ファイルの再生時間を元に再生のタイミング調整
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
              // Android 2.3以上でHoneycomb(3.0)未満のデバイス

              LogUtil.d("AHG@ debug BgmController startBGM() : initializeBGM() Callback onFinish() :  Android 2.3-3.0 device.");

              // イントロ再生完了後にメインを再生
              startIntroBGM(new BGMCallback() {
                @Override
                public void onFinish(Object... obj) {

                  // On Android 2.3 to 3.0 the main part waits for the intro's completion listener
                  // instead of a timed delay.
                  long playDelay = 0;
                  startMainBGM(playDelay);
                }
              });

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
              // Android 4.1以上のデバイス

              long audioDuration = mIntroBgmPlayer.getDuration();

              LogUtil.d("AHG@ debug BgmController startBGM() : initializeBGM() Callback onFinish() : Android 4.1 or higher device. : audioDuration : " + audioDuration);

              // On 4.1 and above the main part is scheduled after the full intro duration by the
              // Handler, not by the completion event.
              startIntroBGM(null);
              startMainBGM(audioDuration);

            } else {

              long audioDuration = mIntroBgmPlayer.getDuration();
              LogUtil.d("AHG@ debug BgmController startBGM() : initializeBGM() Callback onFinish() : Android 3.0-4.1 device. : audioDuration : " + (audioDuration - DELAY_MILLS));

              startIntroBGM(null);
              // Example: a 5000 ms intro schedules the main part at 4900 ms; starting it stops and
              // resets the intro, so its last 100 ms are cut.
              startMainBGM(audioDuration - DELAY_MILLS);
            }
          }
        }
      });
    }
  }

  /**
   * 再生準備
   *
   * @param resourceIntroId onCompletionかmainBGMがnullだったときに再生
   * @param resourceMainId  loopさせるときに再生
   * @param needsLoop
   * @param callback
   */
  private void initializeBGM(final int resourceIntroId, final int resourceMainId, final boolean needsLoop, final BGMCallback callback) {
    LogUtil.d("AHG@ debug BgmController -> initializeBGM() resourceId = " + resourceMainId);
    // startBGM never passes both IDs as -1, since it checks that first.
    if (resourceIntroId == -1 && resourceMainId == -1) {
      callback.onFinish(new Object());
      return;
    }

    // Without an intro resource, only the main player is prepared.
    final Boolean isOnlyMain = (resourceIntroId == -1) ? true : false;

    // intro bgmがnullの場合はmainBgmだけ扱う
    if (!isOnlyMain) {

      if (mIntroBgmPlayer == null) {
        mIntroBgmPlayer = new AHGMediaPlayer();
      } else {
        // Clearing isPrepared after reset keeps the readiness check from seeing the previous
        // track's state.
        mIntroBgmPlayer.reset();
        mIntroBgmPlayer.isPrepared = false;
      }

      try {
        mIntroBgmPlayer.setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + resourceIntroId));
        // The request is captured when its data source is set; it becomes currentBgmJsonId only
        // when a player starts.
        acceptedBgmJsonId = nextBgmJsonId;
        mIntroBgmPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
          @Override
          public void onPrepared(MediaPlayer mp) {
            LogUtil.d("AHG@ debug BgmController mIntroBgmPlayer.setOnPreparedListener() onPrepared()");

            // このコールバックの間にintro playerがnullになった場合はここでreturn
            if (mIntroBgmPlayer == null) {
              return;
            }

            // Each onPrepared checks the other player's isPrepared, so the callback fires from
            // whichever player becomes ready second.
            mIntroBgmPlayer.isPrepared = true;
            mIntroBgmPlayer.seekTo(0);
            mIntroBgmPlayer.setLooping(false);

            // Intro、Mainのplayermpの初期設定ができたらcallbackを発火
            if (mMainBgmPlayer != null && mMainBgmPlayer.isPrepared) {

              if (callback != null) {
                callback.onFinish(isOnlyMain);
              }
            }
          }
        });

        // Returns at once; onPrepared arrives later. If setDataSource threw above, this player
        // never becomes prepared, so the callback never fires and nothing plays.
        mIntroBgmPlayer.prepareAsync();

      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      } catch (SecurityException e) {
        e.printStackTrace();
      } catch (IllegalStateException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }

    }
    // The main player is prepared on every path, with or without an intro.
    if (mMainBgmPlayer == null) {
      mMainBgmPlayer = new AHGMediaPlayer();
    } else {
      mMainBgmPlayer.reset();
      mMainBgmPlayer.isPrepared = false;
    }

    try {
      mMainBgmPlayer.setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + resourceMainId));
      acceptedBgmJsonId = nextBgmJsonId;
      mMainBgmPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
          LogUtil.d("AHG@ debug BgmController mMainBgmPlayer.setOnPreparedListener() onPrepared()");
          // このコールバックの間にmain playerがnullになった場合はここでreturn
          if (mMainBgmPlayer == null) {
            return;
          }

          mMainBgmPlayer.isPrepared = true;
          mMainBgmPlayer.seekTo(0);
          // Looping is applied only to the main player, after preparation.
          mMainBgmPlayer.setLooping(needsLoop);

          // mainBgmのみ場合は後続の処理へまわす
          if (isOnlyMain) {
            if (callback != null) {
              callback.onFinish(isOnlyMain);
            }
          } else {

            // Intro、Mainのplayermpの初期設定ができたらcallbackを発火
            if (mIntroBgmPlayer != null && mIntroBgmPlayer.isPrepared) {
              if (callback != null) {
                callback.onFinish(isOnlyMain);
              }
            }
          }
        }
      });

      mMainBgmPlayer.prepareAsync();

    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (SecurityException e) {
      e.printStackTrace();
    } catch (IllegalStateException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }

  }

  /**
   * intro文を再生し終わったら、本文を流す
   *
   * @param callback onCompletionが終わったら発火
   */
  private void startIntroBGM(final BGMCallback callback) {
    LogUtil.d("AHG@ debug BgmController startIntroBGM()");

    if (mIntroBgmPlayer != null) {
      // The completion listener does anything only when a callback is given, which happens on the
      // Android 2.3 to 3.0 path.
      mIntroBgmPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer arg0) {
          LogUtil.d("AHG@ debug BgmController startIntroBGM() onCompletion() START");
          if (callback != null) {
            callback.onFinish(new Object());
          }
        }
      });
      // Applies the stored volume to both players, undoing a previous fade-out before sound
      // starts.
      setBgmVolume(BgmVolumeManager.getInstance().getVolume());
      mIntroBgmPlayer.start();
      // Set even when AHGMediaPlayer.start declines to play because the screen is off or another
      // app is in front.
      currentBgmJsonId = acceptedBgmJsonId;
    }
  }

  private void startMainBGM(long delay) {
    if (mMainBgmPlayer != null) {
      LogUtil.d("AHG@ debug BgmController startMainBGM() : DelayStart : " + delay);
      // Only the latest scheduled main start survives.
      if (mainPlayHandler != null) {
        mainPlayHandler.removeCallbacksAndMessages(null);
        mainPlayHandler = null;
      }
      mainPlayHandler = new Handler();
      mainPlayHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          LogUtil.d("AHG@ debug BgmController startMainBGM() mainPlayHandler.postDelayed() run()");
          if (mMainBgmPlayer != null) {
            setBgmVolume(BgmVolumeManager.getInstance().getVolume());
            mMainBgmPlayer.start();
            currentBgmJsonId = acceptedBgmJsonId;

            // Once the main part starts, the intro player goes back to idle for reuse.
            if (mIntroBgmPlayer != null) {
              mIntroBgmPlayer.stop();
              mIntroBgmPlayer.reset();
            }
          }
        }
      }, delay);
    }
  }


  private void fadeBGM(final long duration, final float toVolume, final BGMCallback callback) {
    if (mFadeOutHandler != null) {
      mIsFadeOutHandlerCanceled = true;
    }

    int loopCount = 0;
    // Zero or negative durations give no intermediate steps, so the target is reached on the first
    // tick.
    if (duration > 0) {
      loopCount = (int) (duration / FADE_LOOP_MILLS);
    }

    // Example: from 0.8 to 0.0 over 700 ms gives 7 loops and a step of 0.8 / 8 = 0.1. A positive
    // step lowers the volume and a negative one raises it.
    final Float volumePerLoop = (currentVolume - toVolume) / (loopCount + 1);
    final boolean isFadeOut = (volumePerLoop > 0) ? true : false;
    LogUtil.d("AHG@ debug BgmController fadeBGM() with " + duration + " [ms] : Volume " + currentVolume + " -> " + toVolume + ", volumePerLoop : " + volumePerLoop + ", FadeOut : " + isFadeOut);

    // Equal volumes fire the callback synchronously without posting anything and leave onFade
    // unchanged.
    if (volumePerLoop == 0) {
      LogUtil.d("AHG@ debug BgmController fadeBGM() volumePerLoop is 0. Return!!");
      if (callback != null) {
        callback.onFinish(new Object());
      }
    } else {
      mFadeOutHandler = new Handler();
      mFadeOutHandler.postDelayed(new Runnable() {


        // Each fade keeps its own running volume and the handler it was posted on, so a newer fade
        // does not disturb them.
        float fadeCurrentVolume = currentVolume;
        Handler fadeOutHandler = mFadeOutHandler;

        @Override
        public void run() {
          onFade = true;
          // For a fade-in the step is negative, so subtracting it raises the volume.
          fadeCurrentVolume -= volumePerLoop;
          if (!mIsFadeOutHandlerCanceled && ((isFadeOut && fadeCurrentVolume > toVolume) || (!isFadeOut && fadeCurrentVolume < toVolume))) {
            // Only one player is adjusted: the intro if it is audible, otherwise the main player.
            // With neither audible, the loop still runs to its end.
            if (isEnableAndPlaying(mIntroBgmPlayer)) {
              setSoundVolume(mIntroBgmPlayer, fadeCurrentVolume);
            } else if (isEnableAndPlaying(mMainBgmPlayer)) {
              setSoundVolume(mMainBgmPlayer, fadeCurrentVolume);
            }
            // stopBGM nulls the field, which stops a tick that is already running from posting
            // again.
            if (mFadeOutHandler != null) {
              mFadeOutHandler.postDelayed(this, FADE_LOOP_MILLS);
            }

          } else {
            // The last step snaps to the exact target instead of overshooting it.
            fadeCurrentVolume = toVolume;
            if (isEnableAndPlaying(mIntroBgmPlayer)) {
              setSoundVolume(mIntroBgmPlayer, fadeCurrentVolume);
            } else if (isEnableAndPlaying(mMainBgmPlayer)) {
              setSoundVolume(mMainBgmPlayer, fadeCurrentVolume);
            }

            // prepareForStart's callback starts the next track here, before onFade is cleared.
            if (callback != null) {
              callback.onFinish(new Object());
            }
            mIsFadeOutHandlerCanceled = false;
            // A newer fade keeps its handler, so it runs on to its own end.
            if (mFadeOutHandler == fadeOutHandler) {
              mFadeOutHandler = null;
            }
            onFade = false;
          }
        }
      }, FADE_LOOP_MILLS);
    }
  }

  private boolean isEnableAndPlaying(AHGMediaPlayer mp) {
    return mp != null && mp.isPlaying();
  }

  private void pauseBGM() {
    LogUtil.d("AHG@ debug BgmController pauseBGM()");
    stopBGM();
  }

  private void stopBGM() {
    LogUtil.d("AHG@ debug BgmController stopBGM()");

    // Clearing onFade lets the next prepareForStart start immediately instead of fading.
    onFade = false;
    if (mIntroBgmPlayer != null) {
      // stop is called only on a playing player; reset always follows, leaving each player idle
      // but kept for initializeBGM to reuse.
      if (isEnableAndPlaying(mIntroBgmPlayer)) {
        mIntroBgmPlayer.stop();
      }
      mIntroBgmPlayer.reset();
    }

    if (mMainBgmPlayer != null) {
      if (isEnableAndPlaying(mMainBgmPlayer)) {
        mMainBgmPlayer.stop();
      }
      mMainBgmPlayer.reset();
    }

    if (mFadeOutHandler != null) {
      // removeMessages(0) removes the posted Runnables too: their messages all have what 0.
      mFadeOutHandler.removeMessages(0);
      mFadeOutHandler = null;
    }
    if (mainPlayHandler != null) {
      // Cancels a pending delayed main start so it cannot play after the stop.
      mainPlayHandler.removeMessages(0);
      mainPlayHandler = null;
    }
    // BgmのjsonにKeepの設定が無い場合は
    // defaultとして設定値はクリア
    if (!bgmJsonManager.isBGMKeepFile()) {
      currentBgmSoundFileName = null;
    }
  }

  /**
   * Both branches call prepareForStart, and startBGM picks its source by nextBgmJsonId first, then
   * by the file name.
   */
  private void restartBGM() {
    if (!SoundEnableUtil.getSoundEnable(context, SoundEnableUtil.KEY_BGM)) {
      LogUtil.d("AHG@ debug BgmController restartBGM() : RETURN : SoundEnable is false");
      return;
    }
    // currentBgmJsonIdがあればそのJSONで再開し、
    // なければcurrentBgmSoundFileNameの値を使う
    if (currentBgmJsonId != -1) {
      LogUtil.d("AHG@ debug BgmController restartBGM() : currentBgmJsonId : " + currentBgmJsonId);

      prepareForStart();

    } else if (currentBgmSoundFileName != null) {
      LogUtil.d("AHG@ debug BgmController restartBGM() : currentBgmSoundFileName : " + currentBgmSoundFileName);

      prepareForStart();

    } else {
      LogUtil.d("AHG@ debug BgmController restartBGM() : Current SoundFile is not setted!!");

      return;
    }
  }

  /**
   * BGM処理の終了時に実行されるコールバック
   */
  public interface BGMCallback {

    /**
     * フェード終了後などに実行されるコールバック
     *
     * @param obj Objectの配列
     */
    public void onFinish(Object... obj);
  }

  /**
   * isPrepared is set by the onPrepared listeners and cleared by initializeBGM when a player is
   * reused.
   */
  private class AHGMediaPlayer extends MediaPlayer {

    public boolean isPrepared = false;

    @Override
    public void start() {
      // 画面がオンで、自アプリが最前面にある場合のみ再生する
      if (context != null) {

        // Playback starts only when the screen is on and the top activity of the front task
        // belongs to this package; otherwise the call does nothing and the player stays prepared.
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager.isScreenOn()) {

          ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

          ComponentName componentInfo = am.getRunningTasks(1).get(0).topActivity;

          if (componentInfo.getPackageName().equals(context.getApplicationContext().getPackageName())) {

            super.start();
          }
        }
      }
    }

    @Override
    public void stop() {
      try {
        // An IllegalStateException from stopping in a state MediaPlayer does not allow is printed
        // and ignored.
        super.stop();
      } catch (IllegalStateException e) {
        e.printStackTrace();
      }
    }
  }
}
