/*
 * Runs the launch screen, which decides whether to open the next screen, play an opening movie,
 * wait, or close the app. onCreate reads the package name and version, sets up GP Notification and
 * first-boot analytics, then blocks on a latch until the function-restriction check has answered,
 * because that answer can clear isBrowserStartOnFirstBoot. It then queues the splash-delay task
 * and, unless this is a browser-linked first boot, the login and update checks on the shared
 * SplashTaskExecutor. The executor reports to splashTaskExecutorOnSuccess or
 * splashTaskExecutorOnFailure. Protected hooks (next screen, movie path, pre-handler delay, logout
 * policy) let subclasses change the flow.
 */
package jp.melvoza.game.android.ahg.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.solvoria.android.sdk.common.Config;
import com.solvoria.android.sdk.common.exception.SolvoriaException;
import com.solvoria.android.sdk.common.http.HttpRequestException;
import com.solvoria.android.sdk.common.util.StringUtil;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import jp.melvoza.game.android.ahg.R;
import jp.melvoza.game.android.ahg.analytics.FoxAnalyticsManager;
import jp.melvoza.game.android.ahg.analytics.GoogleAnalyticsManager;
import jp.melvoza.game.android.ahg.api.CheckUpdateResult;
import jp.melvoza.game.android.ahg.api.NativeApi;
import jp.melvoza.game.android.ahg.data.MelvozaUserData;
import jp.melvoza.game.android.ahg.executor.SplashTaskExecutor;
import jp.melvoza.game.android.ahg.executor.SynchronizedAsyncRunnableExecutor;
import jp.melvoza.game.android.ahg.notification.GCMIntentService;
import jp.melvoza.game.android.ahg.notification.GpNotiApi;
import jp.melvoza.game.android.ahg.notification.GpNotiSendEvent;
import jp.melvoza.game.android.ahg.setting.GameSetting;
import jp.melvoza.game.android.ahg.util.LogUtil;
import jp.melvoza.game.android.ahg.util.PreferenceUtil;
import jp.melvoza.game.android.ahg.util.UserUtil;

/**
 * スプラッシュ画面.
 */
public class SplashActivity extends BaseActivity {

  /** スプラッシュを表示する時間 */
  private final long SPLASH_DELAY_MILLS = 300L;

  /**
   * Static, so every instance of this activity shares one executor. Each shown task ends every
   * path with exactly one countDownWithSuccess or countDownWithFail call.
   */
  protected static SplashTaskExecutor executor =
      SplashTaskExecutor.getInstance();

  /** AndroidManifest.xmlから取得したパッケージ名 */
  private String packageName = null;
  /** AndroidManifest.xmlから取得したアプリバージョン */
  private String versionName = null;

  /**
   * 初回起動時の処理に外部ブラウザ表示が含まれるかどうか(ゲームコード毎に設定)
   */
  private boolean isBrowserStartOnFirstBoot = false;
  /**
   * 初回起動時に次画面へ遷移せず待機している場合にtrueにする。
   */
  private boolean isWaitingMeasurementStart = false;
  /** フラグがTrueになったら何も処理を行わず、アプリを終了する */
  private boolean isShutdownWithNoMessage = false;

  /** checkFunctionRestrictionSyncで同期をとるためのラッチ */
  private CountDownLatch restrictLatch = null;

  /**
   * ブラウザ連携の有無をセットする.
   *
   * @param isNoProcess true:ブラウザ連携する
   */
  protected void setBrowserStartOnFirstBoot(boolean isNoProcess) {
    // The restriction callback can overwrite this with false, and onCreate reads it only after the
    // restriction latch, so a value set earlier is cleared when measurement is restricted.
    isBrowserStartOnFirstBoot = isNoProcess;
  }

  /** 機能制限チェック (Native API) タスク */
  private Runnable checkRestrictTask = new Runnable() {

    // Runs on the thread started in onCreate. Both callbacks count restrictLatch down, and
    // onCreate's await returns only after one of them does.
    public void run() {
      LogUtil.d("AHG@ debug SplashActivity checkRestrictTask START");
      NativeApi.checkFunctionRestrictionSync(packageName, versionName, getApplicationContext(), new NativeApi.FunctionRestrictionCallback() {

        @Override
        public void restrictedListCb(List<String> restrictions) {
          LogUtil.d("AHG@ debug SplashActivity checkRestrictTask restrictedListCb() countDownWithSuccess()");
          if (restrictions == null || restrictions.size() == 0) // 制限なし or 正常取得失敗の場合
          {
            LogUtil.d("AHG@ debug SplashActivity checkRestrictTask() : restrictions is Empty.");
          } else if (restrictions.contains("measurement")) {
            // Only the name "measurement" has an effect. For ["measurement", "x"], analytics is
            // disabled and the browser flag is cleared; a list without it changes nothing.
            restrictMeasurement(true);

            // Measurementが制限されている場合は、ゲームコードの設定に関わらず外部ブラウザ起動処理は行わない。
            isBrowserStartOnFirstBoot = false;

            if (Config.IS_DEBUG) {
              for (String restrictName : restrictions) {
                LogUtil.d("AHG@ debug SplashActivity checkRestrictTask() : restrictName=" + restrictName);
              }
            }
          }
          // Counted down after the flag writes, so the latch makes the updated
          // isBrowserStartOnFirstBoot visible to onCreate once await returns.
          restrictLatch.countDown();
        }

        @Override
        public void restrictFailedCb(int statusCode) {
          LogUtil.d("AHG@ debug SplashActivity checkRestrictTask : restrictFailedCb() statusCode=" + statusCode);
          // A failed check leaves both flags untouched, so startup continues as if nothing were
          // restricted.
          restrictLatch.countDown();
        }
      });
    }
  };

  /** ログイン済みかどうかを確認するタスク */
  private Runnable checkLoginTask = new Runnable() {
    public void run() {
      // When easy login is disabled, the check is skipped and the task counts down with success.
      if (!GameSetting.DISABLE_EASY_LOGIN) {
        LogUtil.d("AHG@ debug SplashActivity checkLoginTask START");
        UserUtil.checkLogin(getApplicationContext(), new UserUtil.LoginCheckCallBack() {
          @Override
          public void alreadyLogin(final MelvozaUserData user) {
            // A user with a null or blank id goes through checkLoginFail with a new exception. The
            // branch taken there depends only on that exception's status code and message.
            if (user == null || !StringUtil.isNotBlank(user.getId())) {
              LogUtil.d("AHG@ debug SplashActivity checkLoginTask alreadyLogin() checkLoginFail()");
              checkLoginFail(new HttpRequestException());
              return;
            }
            // GP Notification tags are set only when a GP game code is configured.
            if (StringUtil.isNotBlank(GameSetting.GP_NOTI_GAME_CODE)) {
              setupGpNoti(user);
            }
            LogUtil.d("AHG@ debug SplashActivity checkLoginTask alreadyLogin() countDownWithSuccess()");
            executor.countDownWithSuccess();
            LogUtil.d("AHG@ debug SplashActivity checkLogin() Already login with id : " + user.getId());
          }

          @Override
          public void checkLoginFail(final HttpRequestException e) {
            final int statusCode = e.getStatusCode();
            LogUtil.d("AHG@ debug SplashActivity checkLoginTask checkLoginFail() statusCode=" + statusCode);
            LogUtil.d("AHG@ debug SplashActivity checkLoginTask checkLoginFail() message=" + e.getMessage());
            // && binds tighter than ||, so this is (1..399) OR an SSL handshake message. Status
            // 200 fails startup; status 0 or 401 without an SSL message goes to the logout branch
            // when logoutWhenLoginFailed() is true.
            if (statusCode > 0 && statusCode < 400
                || e.getMessage() != null && e.getMessage().contains("SSLHandshakeException")) {
              // ログインしていない & 通信エラーの場合は失敗とする
              LogUtil.e("AHG@ debug SplashActivity checkLoginTask checkLoginFail() countDownWithFail() : not login : status code < 400. statusCode=" + statusCode);
              // Counting a failure makes the executor's onFailure path shut the app down with the
              // generic message.
              executor.countDownWithFail();
            } else if (logoutWhenLoginFailed()) {
              // ログインしていない & ログアウト必要
              UserUtil.logout(getApplicationContext(), getSupportFragmentManager(), new UserUtil.LogoutCallback() {
                // A successful logout counts as success, so startup continues with the user logged
                // out.
                @Override
                public void logoutSuccess() {
                  // ログアウト成功 & 継続
                  LogUtil.e("AHG@ debug SplashActivity checkLoginTask checkLoginFail() countDownWithSuccess() : not login : status code >= 400: logout success.");
                  executor.countDownWithSuccess();
                }

                @Override
                public void logoutFail(final SolvoriaException exception) {
                  // ログアウト失敗
                  LogUtil.e("AHG@ debug SplashActivity checkLoginTask checkLoginFail() countDownWithFail() : not login : status code >= 400: logout fail.");
                  executor.countDownWithFail();
                }
              });
            } else {
              // ログイン失敗 & ログアウト不要 & ログアウト実行しない場合の処理
              LogUtil.e("AHG@ debug SplashActivity checkLoginTask checkLoginFail() countDownWithFail() : not login : not logout.");
              // Reached only when logoutWhenLoginFailed() returns false. It counts success, so
              // startup continues without a logout.
              executor.countDownWithSuccess();
            }
          }
        });
      } else {
        executor.countDownWithSuccess();
      }
    }
  };

  /** スプラッシュ画面を表示しているだけのタスク */
  private Runnable displaySplashTask = new Runnable() {
    public void run() {
      LogUtil.d("AHG@ debug SplashActivity displaySplashTask START");
      try {
        // Holds this task for SPLASH_DELAY_MILLS (300 ms) before it counts down. An interrupt
        // counts as a failure instead.
        Thread.sleep(SPLASH_DELAY_MILLS);
      } catch (InterruptedException e) {
        LogUtil.e("AHG@ debug SplashActivity displaySplashTask countDownWithFail()");
        e.printStackTrace();
        executor.countDownWithFail();
        return;
      }
      LogUtil.d("AHG@ debug SplashActivity displaySplashTask countDownWithSuccess()");
      executor.countDownWithSuccess();
    }
  };

  /** アップデートチェック (Native API) タスク */
  private Runnable checkUpdateTask = new Runnable() {

    public void run() {
      LogUtil.d("AHG@ debug SplashActivity checkUpdateTask START");

      // Nativeから最新バージョンのチェック
      NativeApi.checkUpdate(packageName, versionName, getApplicationContext(), new NativeApi.NativeApiCallback() {
        @Override
        public void onSuccess(Object data) {
          // The callback data must be a CheckUpdateResult or the cast throws. A null result shows
          // a version-check toast, finishes the activity and counts a failure.
          CheckUpdateResult checkUpdateResult = (CheckUpdateResult) data;
          if (checkUpdateResult == null) {
            LogUtil.d("AHG@ debug SplashActivity checkUpdateTask countDownWithFail() checkUpdateResult is NULL");
            Toast.makeText(getApplicationContext(), R.string.messageFailedCheckVersion, Toast.LENGTH_LONG).show();
            SplashActivity.this.finish();
            executor.countDownWithFail();
          } else if (checkUpdateResult.isForceUpdate()) {
            // 強制アップデート: ダイアログを閉じたら終了する
            LogUtil.d("AHG@ debug SplashActivity checkUpdateTask checkUpdateResult.isForceUpdate() is true");
            // Forced update counts success but sets isShutdownWithNoMessage, which
            // splashTaskExecutorOnSuccess reads to finish instead of navigating.
            showFourceUpdateDialog(checkUpdateResult.getUpdateUrl(), new DismissCallback() {
              @Override
              public void dismiss(boolean isContinue) {
                LogUtil.d("AHG@ debug SplashActivity checkUpdateTask countDownWithSuccess() checkUpdateResult.isForceUpdate() dismiss()");
                executor.countDownWithSuccess();
                isShutdownWithNoMessage = true;
              }
            });
          } else if (checkUpdateResult.isShowUpdateAlert()) {
            // 任意アップデート: 続行しない場合は終了する
            LogUtil.d("AHG@ debug SplashActivity checkUpdateTask checkUpdateResult.isShowUpdateAlert() is true");
            showOptionUpdateDialog(checkUpdateResult.getUpdateUrl(), new DismissCallback() {
              @Override
              public void dismiss(boolean isContinue) {
                LogUtil.d("AHG@ debug SplashActivity checkUpdateTask countDownWithSuccess() checkUpdateResult.isShowUpdateAlert() dismiss()");
                executor.countDownWithSuccess();
                // Optional update: isContinue false shuts down silently, true continues to the
                // next screen.
                isShutdownWithNoMessage = !isContinue;
              }
            });
          } else {
            setNewestVersionApp();
            LogUtil.d("AHG@ debug SplashActivity checkUpdateTask is Already Updated. countDownWithSuccess()");
            executor.countDownWithSuccess();
          }
        }

        @Override
        public void onFail(int reason) {
          LogUtil.d("AHG@ debug SplashActivity checkUpdateTask : NativeApi.checkUpdate() : onFail()");
          // Any update-check failure, whatever the reason code, counts a failure.
          executor.countDownWithFail();
        }
      });
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LogUtil.d("AHG@ debug SplashActivity -> onCreate()");

    // スプラッシュ画面表示
    setContentView(R.layout.splash);

    // AppId, バージョンコードを取得
    int versionCode = 0;
    try {
      // If the package is not found, packageName and versionName stay null and versionCode stays
      // 0, and those values are passed to the Native API calls below.
      PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
      packageName = pi.packageName;
      versionName = pi.versionName;
      versionCode = pi.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    /* GP NotificationにGCMのレジストレーションIDを設定する */
    if (StringUtil.isNotBlank(GameSetting.GP_NOTI_GAME_CODE)) {
      // initialize must run before the preference read and registration check. firstBootProcess
      // runs only once registration reports back.
      GpNotiApi.getInstance().initialize(this);
      GpNotiApi.getInstance().setUserIdFromPreference();
      checkGCMRegistrationId(versionCode, new GpNotiApi.RegistCallback() {
        @Override
        public void onRegistered() {
          // 初回起動処理
          GpNotiApi.getInstance().firstBootProcess();
        }
      });
    }

    // ファーストブート時の処理
    if (PreferenceUtil.getIsFirstBoot(this)) {
      // The first-boot flag is read again later and cleared only in splashHandlerRun, so every
      // read during this startup sees the same value.
      GoogleAnalyticsManager.gaTrackingFirstBoot();
    }

    // 機能制限のチェック (Native)
    restrictLatch = new CountDownLatch(1);
    new Thread(checkRestrictTask).start();
    try {
      LogUtil.d("AHG@ debug SplashActivity onCreate() restrictLatch.await() START");
      // Blocks onCreate's thread until the restriction answer arrives, because the task choice
      // below depends on isBrowserStartOnFirstBoot. On interrupt it goes on with the flag as it
      // stands.
      restrictLatch.await();
    } catch (InterruptedException e) {
      e.printStackTrace();
      LogUtil.e("AHG@ debug SplashActivity onCreate() restrictLatch.await() is Interrupted!!!!!");
    }

    // スプラッシュの処理をセット(システムに処理を任せる)
    executor.addRunnable(displaySplashTask);

    // 初回起動時に外部ブラウザ連携を行う場合は、ログイン・アップデートのチェックを行わない
    if (!(isBrowserStartOnFirstBoot && PreferenceUtil.getIsFirstBoot(this))) {
      LogUtil.d("AHG@ debug SplashActivity onCreate() : Normally startup. isNoProcessOnFirstBoot=" + isBrowserStartOnFirstBoot);
      // ログイン状態のチェック
      executor.addRunnable(checkLoginTask);
      // アップデートチェック
      executor.addRunnable(checkUpdateTask);
    } else {
      LogUtil.d("AHG@ debug SplashActivity onCreate() : FirstBoot startup. isNoProcessOnFirstBoot=" + isBrowserStartOnFirstBoot);
    }

    // 起動時の各処理が全て終わったらスプラッシュを終わらせる
    executor.runTasks(new SynchronizedAsyncRunnableExecutor.FinishedCallback() {
      @Override
      public void onSuccess() {
        LogUtil.d("AHG@ debug SplashActivity onCreate() SplashTaskExecutor.FinishedCallback() onSuccess!!");
        splashTaskExecutorOnSuccess();
      }

      @Override
      public void onFailure() {
        LogUtil.d("AHG@ debug SplashActivity onCreate() SplashTaskExecutor.FinishedCallback() onFailure!!");
        splashTaskExecutorOnFailure();
      }
    });

    // The blacklist fetch starts after the tasks are launched and is not awaited. Its result is
    // only logged here.
    NativeApi.getBlackList(packageName, this, new NativeApi.NativeApiCallback() {
      @Override
      public void onSuccess(Object data) {
        LogUtil.d("AHG@ debug SplashActivity NativeApi.getBlackList(): SUCCESS: " + NativeApi.getBlackList());
      }

      @Override
      public void onFail(int reason) {
        LogUtil.d("AHG@ debug SplashActivity NativeApi.getBlackList(): FAIL: REASON: " + reason);
      }
    });
  }

  protected void splashTaskExecutorOnSuccess() {
    // A forced update, or a declined optional one, finishes with no message and no navigation.
    if (isShutdownWithNoMessage) {
      finish();
    } else {
      // Splashのハンドラを実行
      long delayMiliSec = processBeforeSplashHandler();
      // The default hook returns 0, so the handler runs at once on the calling thread. A positive
      // delay posts it through a Handler bound to the calling thread's Looper.
      if (delayMiliSec > 0) {
        Handler splashHandler = new Handler();
        splashHandler.postDelayed(new SplashHandler(), delayMiliSec);
      } else {
        SplashHandler handler = new SplashHandler();
        handler.run();
      }
    }
  }

  protected class SplashHandler implements Runnable {
    public void run() {

      // 初回起動フラグの確認のログ
      LogUtil.d("AHG@ debug SplashActivity SplashHandler run() : getIsFirstBoot = " + PreferenceUtil.getIsFirstBoot(SplashActivity.this));
      splashHandlerRun();
    }
  };

  protected void splashHandlerRun() {
    LogUtil.d("AHG@ debug SplashActivity splashHandlerRun() START");

    // First boot with browser linking sets the waiting flag that onStop uses to finish. A
    // non-blank movie path plays the movie first. Otherwise the app navigates and finishes here.
    if (isBrowserStartOnFirstBoot && PreferenceUtil.getIsFirstBoot(this)) {
      isWaitingMeasurementStart = true;
    } else if (StringUtil.isNotBlank(getMoviePath())) {
      // ムービーを再生してから次画面へ遷移する (onActivityResult)
      Intent i = new Intent(this, OpeningMovieActivity.class);
      i.putExtra(OpeningMovieActivity.INTENT_KEY_MOVIE, getMoviePath());
      startActivityForResult(i, OpeningMovieActivity.REQUEST_CODE);
    } else {
      // 初回起動時の処理に外部ブラウザ連携を含まないゲームでは次画面遷移
      goNextActivity();
      finish();
    }
    // 外部ブラウザ連携の有無に関わらず、初回起動フラグは落とす
    PreferenceUtil.setIsFirstBoot(false, this);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only the movie's request code is handled. RESULT_OK navigates on; any other result, such as
    // the movie being backed out of, just finishes.
    if (requestCode == OpeningMovieActivity.REQUEST_CODE) {
      if (resultCode == RESULT_OK) {
        goNextActivity();
      }
      finish();
    }
  }

  protected void splashTaskExecutorOnFailure() {
    shutdownAppWithReason();
  }

  /** 何かしらのエラーで出た時のデフォルトメッセージ */
  private void shutdownAppWithReason() {
    // Shows the generic failure message for every executor failure, including a failed login or
    // update check.
    Toast.makeText(getApplicationContext(), R.string.messageFailedOtherError, Toast.LENGTH_LONG).show();
    finish();
  }

  /** ハンドラ直前の処理 */
  protected long processBeforeSplashHandler() {
    // Hook returning the delay in milliseconds before SplashHandler runs. Zero or less runs it
    // immediately.
    return 0L;
  }

  /** Measurement SDKの制御を行う */
  private void restrictMeasurement(boolean isRestrict) {
    // true disables the measurement analytics functions.
    FoxAnalyticsManager.disableFoxAnalyticsFunction(isRestrict);
  }

  @Override
  protected void onResume() {
    super.onResume();

    LogUtil.d("AHG@ debug SplashActivity -> onResume()");
  }

  @Override
  protected void onStart() {
    super.onStart();

    LogUtil.d("AHG@ debug SplashActivity -> onStart()");

    // Analytics: アクティビティリポート呼び出し、スクリーン名を設定
    GoogleAnalyticsManager.reportActivityStart(this);
    // Uses SplashActivity.class rather than getClass(), so subclasses report the same screen name.
    GoogleAnalyticsManager.setScreenName(SplashActivity.class.getName());
  }

  @Override
  protected void onStop() {
    super.onStop();

    LogUtil.d("AHG@ debug SplashActivity -> onStop()");

    // Analytics: アクティビティリポート呼び出し、スクリーン名をクリア
    GoogleAnalyticsManager.reportActivityStop(this);
    GoogleAnalyticsManager.setScreenName(null);

    // Only the browser-linked first-boot path sets this. It is reset before finish so the activity
    // closes once it leaves the foreground.
    if (isWaitingMeasurementStart) {
      LogUtil.d("AHG@ debug SplashActivity onStop() : isWaitingMeasurementStart is true, SplashActivity.this.finish()!! ");
      isWaitingMeasurementStart = false;
      finish();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    cleanView(findViewById(R.id.imageView1));

    LogUtil.d("AHG@ debug SplashActivity -> onDestroy()");
  }

  /**
   * 初回起動時のGP Notification 連携設定
   *
   * @param userData ユーザ情報
   */
  private void setupGpNoti(MelvozaUserData userData) {
    // An empty "asUserId" preference means no user id has been registered yet.
    if ("".equals(GpNotiApi.getInstance().getUserPreference("asUserId"))) {
      // ユーザIDが未設定の場合はユーザIDと初回タグを設定する
      GpNotiApi.getInstance().setUserId(userData.getId());
      GpNotiApi.getInstance().setContextForSendEvent(this);
      GpNotiApi.getInstance().delaySetFirstTag(userData.getId(), userData.getBirthday(), userData.getGender(), userData.getLocale());
    } else {
      // Existing registration: refreshes the user tags right away and sends a last-login event.
      GpNotiApi.getInstance().setUserTag(userData.getId(), userData.getBirthday(), userData.getGender(), userData.getLocale());
      GpNotiSendEvent.lastLogin(this);
    }
  }

  /**
   * 次画面の取得
   *
   * @return 次画面
   */
  protected Class<? extends Activity> getNextActivity() {
    // Overridable. Defaults to MainActivity as the screen opened after the splash.
    return MainActivity.class;
  }

  /**
   * ムービーのアセットパスを取得
   *
   * @return 動画パス
   */
  protected String getMoviePath() {
    // The default empty path means the movie branch in splashHandlerRun is never taken unless a
    // subclass overrides this.
    return "";
  }

  /** メイン画面ヘ移動 */
  protected void goNextActivity() {
    // getIdentifier returns 0 when the named animation resource does not exist in this package.
    int animIn = getResources().getIdentifier("splash_anim_in", "anim",
        getPackageName());
    int animOut = getResources().getIdentifier("splash_anim_out", "anim",
        getPackageName());
    Intent i = new Intent(getApplication(), getNextActivity());
    // CLEAR_TOP clears activities above an existing instance of the target so the next screen is
    // on top.
    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // A URL extra carried in the launching intent is forwarded to the next screen.
    String url = GCMIntentService.getUrlExtra(getIntent());
    if (StringUtil.isNotBlank(url)) {
      GCMIntentService.putUrlExtra(url, i);
    }
    startActivity(i);
    // NOTE デフォルト遷移ではなく、アニメーションを行わないようここで指示
    overridePendingTransition(0, 0);
    // The custom animation replaces the no-animation setting only when both resources exist; if
    // either is missing, there is no transition animation.
    if (animIn != 0 && animOut != 0) {
      overridePendingTransition(animIn, animOut);
    }
  }

  /**
   * ログイン失敗時ログアウト処理を行うかを返すデフォルトはtrue
   *
   * @return ログアウト処理を行うときtrue
   */
  protected boolean logoutWhenLoginFailed() {
    // Default true: a login failure with status 0 or at least 400 (and no SSL message) triggers a
    // logout.
    return true;
  }
}
