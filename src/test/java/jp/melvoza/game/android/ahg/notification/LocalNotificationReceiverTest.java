/*
 * Schedules a local notification through LocalNotificationManager, fires its alarm by sending the
 * scheduled PendingIntent, and checks the notification that is posted: the app name as title, the
 * decoded message as text and ticker, the app's icon, and a tap that opens GameSplashActivity.
 */
package jp.melvoza.game.android.ahg.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationReceiverTest {

    @Test
    public void alarmShowsTheMessageUnderTheAppName() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The message is passed percent-encoded and, as the assertions below show, is displayed
        // decoded.
        LocalNotificationManager.setLocalNotification(3, "%E3%82%B9%E3%82%BF%E3%83%9F%E3%83%8A%E3%81%8C%E5%9B%9E%E5%BE%A9%E3%81%97%E3%81%BE%E3%81%97%E3%81%9F",
                System.currentTimeMillis() + 60000, null, app);

        // The alarm goes off.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Robolectric records alarms but never fires them, so the test sends the alarm's
        // PendingIntent itself; idling the main looper then delivers it to the receiver.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals(app.getString(jp.melvoza.poti.R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("スタミナが回復しました", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The ticker carries the same decoded text as the body.
        assertEquals("スタミナが回復しました", notification.tickerText.toString());
        assertEquals(app.getApplicationInfo().icon, notification.icon);
        assertEquals("jp.co.cyberagent.poti.activity.GameSplashActivity",
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
