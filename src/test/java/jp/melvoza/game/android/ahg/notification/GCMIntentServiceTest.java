/*
 * Follows a push message end to end: the broadcast to GCMReceiver, the service intent it starts,
 * GCMIntentService posting one notification, and OpenNotificationActivity started from that
 * notification's content intent, which opens GameSplashActivity on the message's url. The shown
 * text comes from the replaceMessage extra, with the stored user's name put in place of
 * "ame_nick_name".
 */
package jp.melvoza.game.android.ahg.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.solvoria.android.sdk.graph.dto.User;

import jp.melvoza.game.android.ahg.data.MelvozaUserData;
import jp.melvoza.game.common.gpnoti.GpNoti;
import jp.melvoza.poti.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A push message from its arrival to the app opened on its URL. */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.resetApp();
    }

    @Test
    public void aMessageBecomesOneNotificationWhoseTapOpensTheAppOnItsUrl() {
        User user = new User();
        user.id = "1001";
        user.name = "ゆうき";
        // The user is stored before the message arrives because the notification text takes the
        // name from it.
        MelvozaUserData.getInstance(app).setUser(user);
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", "イベント開始")
                .putExtra("replaceMessage", "ame_nick_nameさん、イベント開始です")
                .putExtra("url", "https://game.poti.example/event/3");

        // Sent to GCMReceiver by class name. Idling the main looper lets the receiver run.
        // Robolectric only records the service the receiver starts, so the test takes that intent
        // and runs handleIntent itself.
        app.sendOrderedBroadcast(message.setClassName(app, GCMReceiver.class.getName()), null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(GCMIntentService.class, started).handleIntent();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // "ame_nick_nameさん、イベント開始です" with the name ゆうき gives "ゆうきさん、イベント開始です"; the plain "message"
        // extra is not what is shown.
        assertEquals("ゆうきさん、イベント開始です", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The user taps it.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // setup takes the activity through create, start and resume, the point at which it tracks
        // the launch and starts the next activity.
        Robolectric.buildActivity(OpenNotificationActivity.class, tap).setup();

        // The tracked events are the assertion's message, so a failure prints what was tracked
        // instead.
        assertTrue(GpNoti.getInstance().getTrackedEvents().toString(),
                GpNoti.getInstance().getTrackedEvents().contains("Launch via push notification "));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("jp.co.cyberagent.poti.activity.GameSplashActivity", opened.getComponent().getClassName());
        // The url from the push message is carried through to the activity that is opened.
        assertEquals("https://game.poti.example/event/3", GCMIntentService.getUrlExtra(opened));
    }

    /**
     * In a Java regex replacement string '$' refers to a group, so this checks that the name
     * "$ora" is put in literally.
     */
    @Test
    public void aNicknameWithADollarSignIsPutInAsItIs() {
        User user = new User();
        user.id = "1002";
        user.name = "$ora";
        MelvozaUserData.getInstance(app).setUser(user);
        // Addressed straight to GCMIntentService, skipping the receiver, since only the text is
        // checked here.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setClassName(app, GCMIntentService.class.getName())
                .putExtra("message", "イベント開始")
                .putExtra("replaceMessage", "ame_nick_nameさん、イベント開始です");

        Robolectric.buildIntentService(GCMIntentService.class, message).handleIntent();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("$oraさん、イベント開始です",
                shadowOf(manager).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
