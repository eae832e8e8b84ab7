/*
 * Checks that GoogleAnalyticsManager sends the first-boot event to the app tracker, tagged with
 * the current screen name, and that after opting out neither a second first-boot event nor an
 * activity-start report reaches Google Analytics.
 */
package jp.melvoza.game.android.ahg.analytics;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

import jp.melvoza.game.android.ahg.application.CustomApplication;
import jp.melvoza.poti.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleAnalyticsManagerTest {

    @After
    public void tearDown() {
        // Static state outlives each test in the shared Robolectric sandbox, so the disable flag,
        // the screen name and the GoogleAnalytics singleton are reset here for the next test.
        TestSupport.setStatic(GoogleAnalyticsManager.class, "_disableGoogleAnalytics", false);
        GoogleAnalyticsManager.setScreenName(null);
        TestSupport.setStatic(GoogleAnalytics.class, "sInstance", null);
    }

    @Test
    public void firstBootEventReachesTheAppTrackerUntilOptOut() {
        // Cleared before the activity is built, so the tracker and the report list below come from
        // a new GoogleAnalytics instance and not from one left by an earlier test.
        TestSupport.setStatic(GoogleAnalytics.class, "sInstance", null);
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Tracker tracker = CustomApplication.application.getTracker(GoogleAnalyticsManager.TrackerName.APP_TRACKER);

        GoogleAnalyticsManager.setScreenName("splash");
        GoogleAnalyticsManager.gaTrackingFirstBoot();
        GoogleAnalyticsManager.setGaOptOut(activity, true);
        // Comes after setGaOptOut(true), so it must send nothing: the assertion below expects
        // exactly one hit.
        GoogleAnalyticsManager.gaTrackingFirstBoot();
        GoogleAnalyticsManager.reportActivityStart(activity);

        assertEquals(1, tracker.getSentHits().size());
        Map<String, String> hit = tracker.getSentHits().get(0);
        // Joins the hit's category, action, label and screen name (&ec, &ea, &el, &cd) with '/',
        // so one assertion checks all four; "splash" comes from the setScreenName call before the
        // first event.
        assertEquals("launch/first_launch/初回起動/splash", hit.get("&ec") + "/" + hit.get("&ea") + "/" + hit.get("&el") + "/" + hit.get("&cd"));
        assertEquals(0, GoogleAnalytics.getInstance(activity).getActivityReports().size());
    }
}
