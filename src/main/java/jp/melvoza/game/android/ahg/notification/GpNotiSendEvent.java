/*
 * Sends events and tags to GpNoti, including boot and login tags sent once per day. lastBoot and
 * lastLogin each consult a day check that keeps its own stored day in the shared preferences file.
 * The first call on a new calendar day stores today, sends a LAST_BOOT or LAST_LOGIN timestamp tag
 * and returns true; the caller then increments its own counter and sends it as TOTAL_BOOT or
 * LOGIN_COUNT. Later calls on the same day return false and send nothing, and the remaining
 * methods forward an event name or tag directly.
 */
package jp.melvoza.game.android.ahg.notification;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.melvoza.game.android.ahg.util.LogUtil;
import jp.melvoza.game.common.gpnoti.GpNoti;

/**
 * GpNotiへのイベント・タグ送信
 */
public class GpNotiSendEvent {
    /**
     * The trailing space separates the notification ID that notiOpen(String) appends; the
     * no-argument form sends the name with the space.
     */
    private static final String EVENT_NAME_PUSH_NOTIFICATION = "Launch via push notification ";

    //GpNotiのイベント　起動時最終起動日、毎日の最終ログイン日の送信のため
    private static String PREF_KEY = "growth_send_date";
    /**
     * DATE_KEY and TOTAL_LOGIN_KEY belong to the boot check and the _2 keys to the login check, so
     * the two counters advance independently within one file.
     */
    private static String DATE_KEY = "date";
    private static String DATE_KEY2 = "date_2";
    private static String TOTAL_LOGIN_KEY = "total_login";
    private static String TOTAL_LOGIN_KEY_2 = "total_login_2";

    public static void notiOpen() {
        GpNoti.getInstance().trackEvent(EVENT_NAME_PUSH_NOTIFICATION);
    }
    public static void notiOpen(String notificationId) {
        LogUtil.d("AHG@ debug GpNotiSendEvent notiOpen() notificationId = "+ notificationId);
        // A null ID sends the prefix alone, trailing space included.
        GpNoti.getInstance().trackEvent(EVENT_NAME_PUSH_NOTIFICATION + ((notificationId != null) ? notificationId : ""));
    }
    public static void newRegist() {
        GpNoti.getInstance().trackEvent("Register");
    }

    /*
    * 最終起動日タグ
    * */
    public static void lastBoot(Context context) {
        if (getTodayFirstBoot(context)) {
            SharedPreferences pref = context.getSharedPreferences(PREF_KEY,
                    Context.MODE_PRIVATE);
            // Example: a stored 3 becomes 4, which is sent as TOTAL_BOOT "4" and saved; the first
            // run counts from 0 to 1.
            int loginDay = pref.getInt(TOTAL_LOGIN_KEY, 0);
            loginDay++;
            // ここでTOTAL_BOOTタグを送信
            GpNoti.getInstance().setTag("TOTAL_BOOT", String.valueOf(loginDay));

            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(TOTAL_LOGIN_KEY, loginDay);
            editor.commit();
        }
    }

    /**
     * Compares yyyy-MM-dd strings in the device's default time zone, so the day changes at local
     * midnight; a first call with nothing stored counts as a new day.
     */
    private static boolean getTodayFirstBoot(Context context) {
        boolean isFirst = false;
        SharedPreferences pref = context.getSharedPreferences(PREF_KEY, context.MODE_PRIVATE);
        /* 保存されている日付を取得 */
        String saveDateStr = pref.getString(DATE_KEY, "");
        Date nowDate = new Date();
        /* 日付フォーマットを作成 */
        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy-MM-dd", Locale.JAPANESE);
        SharedPreferences.Editor editor = pref.edit();
        /*
         * 保存されている日付があるか判定。無ければ現在の日付を保存。
         */
        if (!saveDateStr.equals("")) {
            /* 現在の日付を取得 */
            String nowDateStr = sdf.format(nowDate);
            /* 現在の日付が保存されている日付と違っていれば保存して以後実行されなくする */
            if (nowDateStr.equals(saveDateStr)) {
                return isFirst;
            }
            // Saving today before returning true makes every later call on the same day return
            // false.
            editor.putString(DATE_KEY, sdf.format(nowDate));
            editor.commit();
        } else {
            editor.putString(DATE_KEY, sdf.format(nowDate));
            editor.commit();
        }
        // ここで現在の最終起動時刻をGpNotiに送信
        SimpleDateFormat printFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.JAPANESE);
        // LAST_BOOT carries the full time of the first boot of the day, down to the second.
        GpNoti.getInstance().setTag("LAST_BOOT", printFormat.format(nowDate));
        return true;
    }

    /**
     * 毎日の初回起動のみログインタグをセットする　起動時も同時
     */
    public static void lastLogin(Context context) {
        if (getTodayFirstLogin(context)) {
            SharedPreferences pref = context.getSharedPreferences(PREF_KEY,
                    Context.MODE_PRIVATE);
            // Uses the separate TOTAL_LOGIN_KEY_2 counter; for example, a stored 0 on the first
            // run gives LOGIN_COUNT "1".
            int loginDay = pref.getInt(TOTAL_LOGIN_KEY_2, 0);
            loginDay++;
            // ここでLOGIN_COUNTタグを送信
            GpNoti.getInstance().setTag("LOGIN_COUNT", String.valueOf(loginDay));

            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(TOTAL_LOGIN_KEY_2, loginDay);
            editor.commit();
        }
    }

    /**
     * 今日が起動日かの判定用のdate保存
     * @param context
     * @return
     */
    private static boolean getTodayFirstLogin(Context context) {
        boolean isFirst = false;
        SharedPreferences pref = context.getSharedPreferences(PREF_KEY, context.MODE_PRIVATE);
        /* 保存されている日付を取得 */
        String saveDateStr = pref.getString(DATE_KEY2, "");
        Date nowDate = new Date();
        /* 日付フォーマットを作成 */
        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy-MM-dd", Locale.JAPANESE);
        SharedPreferences.Editor editor = pref.edit();
        /*
         * 保存されている日付があるか判定。無ければ現在の日付を保存。
         */
        if (!saveDateStr.equals("")) {
            /* 現在の日付を取得 */
            String nowDateStr = sdf.format(nowDate);
            /* 現在の日付が保存されている日付と違っていれば保存して以後実行されなくする */
            if (nowDateStr.equals(saveDateStr)) {
                return isFirst;
            }
            editor.putString(DATE_KEY2, sdf.format(nowDate));
            editor.commit();
        } else {
            editor.putString(DATE_KEY2, sdf.format(nowDate));
            editor.commit();
        }
        // ここで現在の最終ログイン時刻をGpNotiに送信
        SimpleDateFormat printFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.JAPANESE);
        GpNoti.getInstance().setTag("LAST_LOGIN", printFormat.format(nowDate));
        return true;
    }

    /**
     * イベントの送信
     * @param event
     */
    public static void sendEvent(String event) {
        LogUtil.d("AHG@ debug GpNotiSendEvent sendEvent() event = " + event);
        GpNoti.getInstance().trackEvent(event);
    }

    /**
     * タグの送信
     */
    public static void sendTag(String tag, String arg) {
        LogUtil.d("AHG@ debug GpNotiSendEvent sendTag() tag = " + tag + ", " + arg);
        GpNoti.getInstance().setTag(tag, arg);
    }
}
