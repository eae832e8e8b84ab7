package jp.melvoza.game.android.ahg.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationReceiverTest {

    @Test
    public void alarmShowsTheMessageUnderTheAppName() {
        Application app = RuntimeEnvironment.getApplication();
        new LocalNotificationReceiver().onReceive(app, new Intent()
                .putExtra(LocalNotificationReceiver.TAG_NOTI_MESSAGE_ID, 3)
                .putExtra(LocalNotificationReceiver.TAG_NOTI_MESSAGE, "スタミナが回復しました"));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals(app.getString(jp.melvoza.poti.R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("スタミナが回復しました", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("スタミナが回復しました", notification.tickerText.toString());
        assertEquals(app.getApplicationInfo().icon, notification.icon);
        assertEquals("jp.co.cyberagent.poti.activity.GameSplashActivity",
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
