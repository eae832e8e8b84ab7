/*
 * Tests the splash screen's start-up checks and the screen it starts next. The checks cover first
 * boot, a signed-in session, an opening movie, restrictions, minimum and latest version, and an
 * unreachable server. Each test resets app state and starts GameServer. Most then mark first boot
 * as done, because a first boot holds the splash in place instead of moving on. nextScreen waits
 * for the started intent because the checks finish on their own after setup returns.
 * MovieSplashActivity supplies a movie path so the movie branch runs.
 */
package jp.co.cyberagent.poti.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;

import jp.melvoza.game.android.ahg.activity.MainActivity;
import jp.melvoza.game.android.ahg.activity.OpeningMovieActivity;
import jp.melvoza.game.android.ahg.activity.SplashActivity;
import jp.melvoza.game.android.ahg.analytics.FoxAnalyticsManager;
import jp.melvoza.game.android.ahg.data.MelvozaUserData;
import jp.melvoza.game.android.ahg.util.PreferenceUtil;
import jp.melvoza.game.common.gpnoti.GpNoti;
import jp.melvoza.poti.R;
import jp.melvoza.poti.TestSupport;
import jp.peldeVan.android.AdManager;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.GameServer;

/** The splash's start-up checks and the screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class GameSplashActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A splash that names an opening movie. */
    public static class MovieSplashActivity extends SplashActivity {
        @Override
        protected String getMoviePath() {
            // This path is passed unchanged in the movie intent's extra, as the movie test checks.
            return "android.resource://jp.melvoza.poti/raw/opening";
        }
    }

    @Before
    public void setUp() {
        TestSupport.resetApp();
        GameServer.start();
    }

    private Intent nextScreen() {
        // peek leaves the intent queued so the poll can repeat; get then takes it off, so a later
        // getNextStartedActivity sees only the starts after it.
        TestSupport.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void theFirstBootWaitsWhileTheUserIsInTheBrowser() {
        // The first-boot flag is cleared on its own schedule, and idling 200 ms more lets any
        // pending start run, so a null next start shows that the splash really waits.
        ActivityController<GameSplashActivity> splash = Robolectric.buildActivity(GameSplashActivity.class).setup();
        TestSupport.waitUntil(() -> !PreferenceUtil.getIsFirstBoot(app));
        TestSupport.idleFor(200);

        assertFalse(splash.get().isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        // The first boot sends a conversion tagged with the app's package.
        assertTrue(AdManager.getRecord().toString().contains("conversion app=jp.melvoza.poti"));
        // Pausing and stopping, as leaving for the browser does, is what finally finishes the
        // splash.
        splash.pause().stop();
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void aSignedInBootOpensTheGameAndSetsThePushUser() {
        // Marking first boot as done skips the wait in the test above.
        PreferenceUtil.setIsFirstBoot(false, app);
        CookieManager.getInstance().setCookie("https://game.poti.example/", "poti_session=" + GameServer.signIn("mika"));

        Activity splash = Robolectric.buildActivity(GameSplashActivity.class).setup().get();

        assertEquals(GameActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The user data comes from the session lookup on the server.
        String id = MelvozaUserData.getInstance(app).getId();
        assertEquals("mika", MelvozaUserData.getInstance(app).getName());
        // The push tag is set after the game screen starts, so the test waits for it.
        TestSupport.waitUntil(() -> id.equals(GpNoti.getInstance().getTags().get("ASUSERID")));
        // In a freshly reset app this is the first signed-in boot, so the count is "1".
        assertEquals("1", GpNoti.getInstance().getTags().get("LOGIN_COUNT"));
    }

    @Test
    public void aMovieNamedByTheSplashPlaysBeforeTheNextScreen() {
        PreferenceUtil.setIsFirstBoot(false, app);
        Activity splash = Robolectric.buildActivity(MovieSplashActivity.class).setup().get();

        Intent movie = nextScreen();
        assertEquals(OpeningMovieActivity.class.getName(), movie.getComponent().getClassName());
        assertEquals("android.resource://jp.melvoza.poti/raw/opening", movie.getStringExtra(OpeningMovieActivity.INTENT_KEY_MOVIE));
        // The splash stays open while the movie plays, because it waits for the movie's result.
        assertFalse(splash.isFinishing());

        // The movie ends and hands its result back.
        Activity played = Robolectric.buildActivity(OpeningMovieActivity.class, movie).setup().get();
        played.finish();
        // Handing back the played activity's result code makes the splash go on; here it starts
        // MainActivity, while the tests without a movie expect GameActivity.
        shadowOf(splash).receiveResult(movie, shadowOf(played).getResultCode(), null);

        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aMeasurementRestrictionTurnsAnalyticsOffAndSkipsTheFirstBootWait() throws Exception {
        // First boot is not marked done here; the measurement restriction alone lets the splash go
        // straight on.
        TestSupport.serveData("restrictedFunctions", new JSONArray().put("measurement"));

        Robolectric.buildActivity(GameSplashActivity.class).setup();

        assertEquals(GameActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertTrue(FoxAnalyticsManager.isDisabledFoxAnalytics());
        // The empty record shows that even the first-boot conversion sent in the first test is not
        // sent.
        assertEquals("[]", AdManager.getRecord().toString());
    }

    @Test
    public void anAppBelowTheMinimumVersionMustUpdateAndEnds() throws Exception {
        // A minimum version of 2.0.0 is above the app's, so the splash shows the forced-update
        // dialog.
        TestSupport.serveData("minimumVersion", "2.0.0");
        PreferenceUtil.setIsFirstBoot(false, app);
        Activity splash = Robolectric.buildActivity(GameSplashActivity.class).setup().get();
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.alertDialogFourceUpdateMessage), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets pending start-up work run, so a late start of the game would be caught by
        // the assertNull below.
        TestSupport.idleFor(500);

        // The positive button opens a market URL, finishes the splash, and starts nothing after
        // it.
        assertEquals("market", Uri.parse(shadowOf(app).getNextStartedActivity().getDataString()).getScheme());
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aForcedUpdateLeftUnansweredNeverOpensTheGame() throws Exception {
        TestSupport.serveData("minimumVersion", "2.0.0");
        PreferenceUtil.setIsFirstBoot(false, app);
        Activity splash = Robolectric.buildActivity(GameSplashActivity.class).setup().get();
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        // The start-up checks stop waiting after 30 s.
        TestSupport.idleFor(31000);

        // Even when the wait times out, the splash finishes without starting the game.
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void anOlderAppIsOfferedTheUpdateAndLaterGoesOnToTheGame() throws Exception {
        // A latest version above the app's only offers the update.
        TestSupport.serveData("latestVersion", "2.0.0");
        PreferenceUtil.setIsFirstBoot(false, app);
        Robolectric.buildActivity(GameSplashActivity.class).setup();
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.alertDialogOptionUpdateMessage), shadowOf(dialog).getMessage().toString());
        // The negative button declines the update, and the splash goes on to the game screen.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        assertEquals(GameActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void anUnreachableServerEndsTheSplashWithAMessage() {
        // The server stops before the splash is built, so every start-up request fails.
        GameServer.stop();
        PreferenceUtil.setIsFirstBoot(false, app);
        Activity splash = Robolectric.buildActivity(GameSplashActivity.class).setup().get();
        TestSupport.waitUntil(splash::isFinishing);

        // The splash finishes with the messageFailedOtherError toast and starts no screen.
        assertEquals(app.getString(R.string.messageFailedOtherError), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
