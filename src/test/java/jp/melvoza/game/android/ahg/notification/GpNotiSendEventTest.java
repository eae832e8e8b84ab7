/*
 * Checks the daily counters of GpNotiSendEvent. lastBoot keeps its day and count under "date" and
 * "total_login" in the growth_send_date preferences and sends the count as the TOTAL_BOOT tag.
 * lastLogin does the same with "date_2", "total_login_2" and LOGIN_COUNT. A counter advances only
 * when its stored day differs from today.
 */
package jp.melvoza.game.android.ahg.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.SharedPreferences;

import jp.melvoza.game.common.gpnoti.GpNoti;
import jp.melvoza.poti.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GpNotiSendEventTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        TestSupport.resetApp();
        // resetApp has just cleared the GpNoti singleton, so GpNotiApi is initialized again on
        // this context before any event is sent.
        GpNotiApi.getInstance().initialize(context);
    }

    @Test
    public void countersAdvanceOnlyOnTheFirstCallOfTheDay() {
        // Each event is sent twice on the same day; only the first call may count.
        GpNotiSendEvent.lastBoot(context);
        GpNotiSendEvent.lastBoot(context);
        GpNotiSendEvent.lastLogin(context);
        GpNotiSendEvent.lastLogin(context);

        assertEquals("1", GpNoti.getInstance().getTags().get("TOTAL_BOOT"));
        assertEquals("1", GpNoti.getInstance().getTags().get("LOGIN_COUNT"));
        assertEquals(1, prefs().getInt("total_login", 0));
        assertEquals(1, prefs().getInt("total_login_2", 0));
    }

    @Test
    public void anEarlierStoredDayAdvancesTheCounters() {
        // Worked case: a past day with counts 4 and 9 stored gives TOTAL_BOOT "5" and LOGIN_COUNT
        // "10", and both stored days are replaced.
        prefs().edit().putString("date", "2020-01-01").putInt("total_login", 4)
                .putString("date_2", "2020-01-01").putInt("total_login_2", 9).commit();

        GpNotiSendEvent.lastBoot(context);
        GpNotiSendEvent.lastLogin(context);

        assertEquals("5", GpNoti.getInstance().getTags().get("TOTAL_BOOT"));
        assertEquals("10", GpNoti.getInstance().getTags().get("LOGIN_COUNT"));
        assertNotEquals("2020-01-01", prefs().getString("date", ""));
        assertNotEquals("2020-01-01", prefs().getString("date_2", ""));
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("growth_send_date", Context.MODE_PRIVATE);
    }
}
