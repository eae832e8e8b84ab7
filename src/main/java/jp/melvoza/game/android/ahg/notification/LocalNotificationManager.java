/*
 * Schedules and cancels local notifications through AlarmManager. Each alarm fires a broadcast to
 * LocalNotificationReceiver carrying the message ID, the URL-decoded text and an optional sound
 * ID. messageId serves as the PendingIntent request code, which ties a scheduled alarm to its
 * cancellation.
 */
package jp.melvoza.game.android.ahg.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import jp.melvoza.game.android.ahg.util.LogUtil;

public class LocalNotificationManager {
    /**
     * ローカルプッシュの登録
     *
     * @param messageId
     * @param message
     * @param notificationTime 登録時間
     */
    public static void setLocalNotification(int messageId, String message, long notificationTime, String soundId, Context context) {
        // メッセージをURLデコードしておく.
        String decodedMessage = "";
        try {
            // Messages arrive URL-encoded; for example, "Good%20morning" becomes "Good morning"
            // and a plus sign becomes a space. If decoding fails, the text stays empty.
            decodedMessage = URLDecoder.decode(message, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        intent.putExtra(LocalNotificationReceiver.TAG_NOTI_MESSAGE_ID, messageId);
        intent.putExtra(LocalNotificationReceiver.TAG_NOTI_MESSAGE, decodedMessage);
        if (soundId != null) {
            intent.putExtra(LocalNotificationReceiver.TAG_NOTI_SOUND_ID, soundId);
        }

        // Using messageId as the request code gives one alarm per ID, and FLAG_UPDATE_CURRENT
        // replaces the extras of an existing one, so setting the same ID again reschedules rather
        // than duplicates it.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, messageId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP takes wall-clock milliseconds since the epoch and wakes the device when the
        // alarm is due.
        alarm.set(AlarmManager.RTC_WAKEUP, notificationTime, pIntent);

        LogUtil.d("ahg@ LocalNotificationManager setLocalNotification() : "
                + messageId
                + " notificationTime[ms]: " + notificationTime
                + " message: " + decodedMessage + " soundId: " + soundId);
    }

    /**
     * ローカルプッシュのキャンセル
     *
     * @param messageId
     * @param context
     */
    public static void cancelLocalNotification(int messageId, Context context) {
        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        intent.putExtra(LocalNotificationReceiver.TAG_NOTI_MESSAGE_ID, messageId);

        // PendingIntent matching ignores extras, so the same receiver class and request code find
        // the alarm set earlier.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, messageId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pIntent);
        LogUtil.d("ahg@ LocalNotificationManager cancelLocalNotification() local notification canceled: " + messageId);
    }
}
