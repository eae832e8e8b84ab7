/*
 * Wraps the GpNoti singleton for this app. initialize creates the two preference stores and
 * configures GpNoti, and after that registDevice, the tag setters and the GCM helpers forward to
 * GpNoti. One eagerly created instance holds the shared state, including the user data captured by
 * delaySetFirstTag and the context that its delayed runnable hands to GpNotiSendEvent. setUserTag
 * also saves the user data, so setUserIdFromPreference can restore the user ID on a later launch
 * before registDevice runs. GCM registration runs on an AsyncTask and keeps the registration ID
 * with its app version in GpNotiGCMRegister.
 */
package jp.melvoza.game.android.ahg.notification;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.solvoria.android.sdk.common.Solvoria;
import com.solvoria.android.sdk.common.Config;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import jp.melvoza.game.android.ahg.setting.GamePlatformSetting;
import jp.melvoza.game.android.ahg.setting.GameSetting;
import jp.melvoza.game.android.ahg.util.LogUtil;
import jp.melvoza.game.common.gpnoti.GpNoti;
import jp.melvoza.game.common.gpnoti.model.Environment;

/**
 * GpNotiを使用してデバイスの登録、タグ・イベントの送信を行う
 */
public class GpNotiApi {

    /**
     * Chooses the development or production environment and the debug flag that initialize passes
     * to GpNoti.
     */
    private final static boolean isDebug = Config.IS_DEBUG;

    // instance
    private final static GpNotiApi instance = new GpNotiApi();

    // プリファレンス
    private GpNotiUserPreference userPreference;
    /**
     * Null until initialize runs; until then the GCM methods below log and return early or return
     * an empty string.
     */
    private GpNotiGCMRegister gcmRegister;

    private boolean initialized = false;

    // 毎日の初回ログインのために
    private Context sendEventContext;

    // 初回ログインタグをセットするため
    int counter =0;
    /**
     * counter and isExecuted cap the retries in delaySetFirstTag. Nothing in this class resets
     * them, so once the tags are sent or five attempts have failed, later calls post a runnable
     * that does nothing.
     */
    boolean isExecuted = false;
    Handler mHandler;

    //delaySetTagのためのDate達
    private String dl_asUserId;
    /**
     * Written by delaySetFirstTag and read by its runnable; a second call before the runnable
     * succeeds overwrites them, so the latest values are the ones sent.
     */
    private String dl_birthday;
    private String dl_gender;
    private String dl_locale;

    private GpNotiApi() {
    }

    public static GpNotiApi getInstance() {
        return instance;
    }

    /**
     * 初期化 プリファレンスの作成とGpNotiのイニシャライズを行う
     */
    public void initialize(Context context) {
        LogUtil.d("AHG@ debug GpNotiApi initialize()");

        // ユーザデータを保存しておくプリファレンスの作成
        userPreference = new GpNotiUserPreference();
        // Both stores must exist before setUserTag, getUserPreference or the GCM methods are used;
        // before that those methods skip the save or return an empty string.
        userPreference.initSharedPreferences(context);

        // GCM登録データを保存するプリファレンスの作成
        gcmRegister = new GpNotiGCMRegister();
        gcmRegister.initSharedPreferences(context);

        // ゲームコードが定義されている場合、イニシャライズ
        if (!"".equals(GameSetting.GP_NOTI_GAME_CODE)) {
            GpNoti.getInstance().initialize(
                    context,
                    GamePlatformSetting.GP_NOTI_API_URL,
                    GameSetting.GP_NOTI_GAME_CODE,
                    GameSetting.GP_NOTI_GAME_KEY,
                    GameSetting.GP_NOTI_GAME_SECRET,
                    (isDebug) ? Environment.development : Environment.production, isDebug);
        } else {
            LogUtil.d("AHG@ debug GpNotiApi initialize(): GameCode is not set.");
        }

        setUserAgent(Solvoria.getUserAgent());

        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * ユーザエージェントをセットする
     */
    public void setUserAgent(String userAgent) {
        GpNoti.getInstance().setUserAgent(userAgent);
    }

    /**
     * デバイス登録
     */
    public void registDevice() {
        LogUtil.d("AHG@ debug GpNotiApi registDevice()");
        // Restores a saved user ID first so that GpNoti registers the device under it.
        setUserIdFromPreference();
        GpNoti.getInstance().register(GameSetting.GOOGLE_SENDER_ID);
    }
    /**
     * ユーザーIDをセットする
     */
    public void setUserId(String userId) {
        LogUtil.d("AHG@ debug GpNotiApi setUserId() " + userId);
        GpNoti.getInstance().setUserId(userId);
    }

    /**
     * ユーザーIDをpreferenceから探して、あれば登録。起動時のregisterDevice()の前に登録しておく
     */
    public void setUserIdFromPreference(){
        // Fills the ID only when GpNoti has none; a missing preference reads as an empty string,
        // and then nothing is set.
        if(TextUtils.isEmpty(GpNoti.getInstance().getUserId())){
            if("".equals(getUserPreference(GpNotiUserPreference.PREF_KEY_ASUSERID))) {
                LogUtil.d("AHG@ debug GpNotiApi setUserIdFromPreference() : UserID is not set.");
            } else {
                setUserId(getUserPreference(GpNotiUserPreference.PREF_KEY_ASUSERID));
                LogUtil.d("AHG@ debug GpNotiApi setUserIdFromPreference() : UserID is setted.");
            }
        }
    }

    /**
     * 初回起動時処理 起動イベントを送信する
     */
    public void firstBootProcess() {
        LogUtil.d("AHG@ debug GpNotiApi firstBootProcess()");
        GpNoti.getInstance().trackEvent("Launch Android");
    }
    /**
     * ユーザーデータをタグとして送信し、プリファレンスに保存する
     */
    public void setUserTag(String asUserId, String birthday, String gender, String locale) {
        LogUtil.d("AHG@ debug GpNotiApi setUserTag()");
        GpNoti.getInstance().setTag("ASUSERID", asUserId);
        GpNoti.getInstance().setTag("BIRTHDAY", birthday);
        GpNoti.getInstance().setTag("GENDER", gender);
        GpNoti.getInstance().setTag("LOCALE", locale);
        // ユーザ情報をプリファレンスに保存
        if (userPreference != null) {
            userPreference.saveUserPreference(asUserId, birthday, gender, locale);
        }
    }

    /**
     * ユーザーデータをディレイさせてから送信する
     *
     * @param asUserId
     * @param birthday
     * @param gender
     * @param locale
     */
    public void delaySetFirstTag(String asUserId, String birthday, String gender, String locale) {
        LogUtil.d("AHG@ debug GpNotiApi delaySetFirstTag()");
        dl_asUserId = asUserId;
        dl_birthday = birthday;
        dl_gender = gender;
        dl_locale = locale;

        // new Handler() binds to the calling thread's Looper, so this method must be called on a
        // thread that has one, normally the main thread.
        mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //　タグをセットしたいので無限ループ回避
                if (!isExecuted && counter < 5) {
                    // Tags are sent only once GpNoti reports this user ID as set, so they attach
                    // to that user. The events use sendEventContext, which setContextForSendEvent
                    // must have set beforehand.
                    if (GpNoti.getInstance().isSetUserId(dl_asUserId)) {
                        // 最終起動日
                        GpNotiSendEvent.lastBoot(sendEventContext);

                        // 最終ログイン日
                        GpNotiSendEvent.lastLogin(sendEventContext);

                        firstBootProcess();
                        setUserTag(dl_asUserId, dl_birthday, dl_gender, dl_locale);
                        isExecuted = true;
                    } else {
                        mHandler.postDelayed(this, 500);
                        counter++;
                    }
                }
            }
        }, 500);
    }
    /**
     * セットした値をpreferenceから取り出す
     */
    public String getUserPreference(String prefKey) {
        return (userPreference == null) ? "" : userPreference.getUserPreference(prefKey);
    }

    /**
     * 毎日の初回ログインタグ　最終起動日、最終ログイン日に用いるので
     * @param context
     */
    public void setContextForSendEvent(Context context) {
        sendEventContext = context;
    }

    /**
     * GCM
     */

    /**
     * GCMレジストレーションIDを取得する.
     * 端末のアプリバージョンが保存されているバージョンと異なった場合は空文字を返す.
     *
     * @param versionCode 現在のアプリのバージョンコード
     * @return GCMレジストレーションID
     */
    public String getRegistrationId(int versionCode) {
        if (gcmRegister == null) {
            LogUtil.d("AHG@ debug GpNotiApi getRegistrationId gcmRegister is null");
            return "";
        }
        // Returns an empty string when nothing is stored or when the stored version differs from
        // versionCode; callers take that as a sign to run registerInBackground.
        return gcmRegister.getRegistrationId(versionCode);
    }

    public interface RegistCallback {
        void onRegistered();
    }

    /**
     * GCMレジストレーションID登録 端末で非同期処理を行う.
     *
     * @param context  Context
     * @param callback 登録完了時のコールバック
     */
    public void registerInBackground(final Context context, final int versionCode, final RegistCallback callback) {
        if (gcmRegister == null) {
            LogUtil.d("AHG@ debug GpNotiApi registerInBackground gcmRegister is null");
            return;
        }

        // GoogleCloudMessaging.register blocks on the network, so it runs off the main thread;
        // onPostExecute then runs the callback on the main thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                    String regID = gcm.register(GameSetting.GOOGLE_SENDER_ID);
                    GpNoti.getInstance().registerClient(regID);
                    gcmRegister.storeRegistrationId(regID, versionCode);
                } catch (IOException e) {
                    // On failure the stored ID is cleared with version 0, so getRegistrationId
                    // reports no registration; the callback still fires.
                    gcmRegister.storeRegistrationId("", 0);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // コールバックがある場合は登録完了通知を投げる
                if (callback != null) {
                    callback.onRegistered();
                }
            }
        }.execute(null, null, null);
    }

    /**
     * GCMレジストレーションIDをサーバへ登録.
     *
     * @param regID GCMレジストレーションID
     */
    public void setRegisterClient(String regID) {
        // Sends the ID to GpNoti only after initialize has created gcmRegister.
        if (gcmRegister != null) {
            GpNoti.getInstance().registerClient(regID);
        }
    }
}
