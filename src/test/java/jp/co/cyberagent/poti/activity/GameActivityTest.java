/*
 * Runs the game screen in Robolectric against a local GameServer. The checks cover which URL it
 * loads, its footer buttons and sounds, where links open, the session-cookie login, and when it
 * shows the rating prompt. setUp resets app state, starts the server and registers a
 * BillingService for the billing bind intent, so the screen can bind to it while it starts. open
 * then builds a HookedGameActivity, which records what reaches its overridable hooks, and turns on
 * page-load callbacks. State the screen stores carries over between open calls in one test, and
 * the rating-prompt tests count boots across those calls.
 */
package jp.co.cyberagent.poti.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import jp.melvoza.game.android.ahg.activity.MainActivity;
import jp.melvoza.game.android.ahg.api.FrmIdReceiver;
import jp.melvoza.game.android.ahg.manager.SoundEffectManager;
import jp.melvoza.game.android.ahg.notification.GCMIntentService;
import jp.melvoza.game.android.ahg.util.CookieUtil;
import jp.melvoza.game.android.ahg.util.PreferenceUtil;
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
import org.robolectric.shadows.ShadowAlertDialog;

import standin.BillingService;
import standin.GameServer;

/** The game screen as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    /**
     * Base of every expected URL, so it must match the host the screen loads from; a different
     * host fails each URL assertion.
     */
    private static final String SITE = "https://game.poti.example";

    /**
     * The same application the activities run in, so shadowOf(app) sees the activities and
     * broadcasts they start.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The game screen, keeping what its hooks were given. */
    public static class HookedGameActivity extends GameActivity {
        /**
         * One entry per login hook call, in call order; tests wait until it is non-empty, so a
         * hook called twice would show as two entries.
         */
        final List<String> hooks = new ArrayList<>();
        /**
         * Stays null until the screen calls restrictedList, which is what the restricted-functions
         * test polls for.
         */
        List<String> restricted;

        @Override
        protected void restrictedList(List<String> restrictList) {
            // Keeps the list as given, so the assertion sees the screen's own order of entries.
            restricted = restrictList;
        }

        @Override
        protected void successMelvozaEasyLogin() {
            hooks.add("success");
        }

        @Override
        protected void failureMelvozaEasyLogin() {
            hooks.add("failure");
        }
    }

    @Before
    public void setUp() {
        // Reset before the server starts so no preference, cookie or record from an earlier test
        // reaches this one.
        TestSupport.resetApp();
        GameServer.start();
        // Without this registration, binding the billing intent during start-up would find no
        // service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                BillingService.bindIntent(), BillingService.COMPONENT, new BillingService(app));
    }

    private HookedGameActivity open(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so its first URL
        // has been loaded by the time it returns.
        HookedGameActivity activity = Robolectric.buildActivity(HookedGameActivity.class, intent).setup().get();
        // The page loads call the web view's client from here on, as a loaded page would.
        shadowOf(activity.getWebView()).performSuccessfulPageLoadClientCallbacks();
        return activity;
    }

    @Test
    public void opensOnTheStartUrlWithTheReferrerAndShowsTheFooter() {
        // The referrer reaches the screen only through this broadcast, so it must be received
        // before open builds the screen.
        new FrmIdReceiver().onReceive(app,
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "campaign 7"));

        GameActivity activity = open(null);

        // The referrer "campaign 7" arrives as frm_id=campaign+7: its space is form-encoded as a
        // plus in the start URL.
        assertEquals(SITE + "/top?frm_id=campaign+7", shadowOf(activity.getWebView()).getLastLoadedUrl());
        assertTrue(activity.findViewById(R.id.footerLinkMyPage).isShown());
    }

    @Test
    public void theRestrictedFunctionsReachTheGameScreen() throws Exception {
        // The server will answer the restrictedFunctions request with ["gacha","chat"].
        TestSupport.serveData("restrictedFunctions", new JSONArray().put("gacha").put("chat"));

        HookedGameActivity activity = open(null);
        // restrictedList is called only after the server answers, after open returns, so the test
        // waits instead of asserting at once.
        TestSupport.waitUntil(() -> activity.restricted != null);

        // The list keeps the server's array order.
        assertEquals("[gacha, chat]", activity.restricted.toString());
    }

    @Test
    public void aUrlFromANotificationIsLoadedInstead() {
        Intent intent = new Intent(app, HookedGameActivity.class);
        // The URL goes into the extra a push notification uses, and the screen loads it in place
        // of the start page.
        GCMIntentService.putUrlExtra(SITE + "/event/12", intent);

        assertEquals(SITE + "/event/12", shadowOf(open(intent).getWebView()).getLastLoadedUrl());
    }

    @Test
    public void theFooterBackButtonFollowsTheHistory() {
        GameActivity activity = open(null);
        WebView webView = activity.getWebView();
        View back = activity.findViewById(R.id.footerLinkBack);
        // Back history is set before each load because the button's enabled state follows the web
        // view when the page callbacks run; idling the main looper runs those callbacks.
        shadowOf(webView).setCanGoBack(false);
        webView.loadUrl(SITE + "/top");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(back.isEnabled());

        shadowOf(webView).setCanGoBack(true);
        webView.loadUrl(SITE + "/quest");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(back.isEnabled());
        // A click on an enabled back button must call goBack on the web view exactly once.
        back.performClick();

        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void theFooterButtonsLoadTheirPagesWithTheTapSound() throws Exception {
        GameActivity activity = open(null);
        WebView webView = activity.getWebView();

        // My Page loads SITE + "/mypage", while Reload reloads the current page instead of loading
        // a URL.
        activity.findViewById(R.id.footerLinkMyPage).performClick();
        assertEquals(SITE + "/mypage", shadowOf(webView).getLastLoadedUrl());
        activity.findViewById(R.id.footerLinkReload).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // Reflection reaches the private SoundPool through MainActivity.soundEffectManager and
        // SoundEffectManager.soundPool, so renaming either field breaks this test.
        Field manager = MainActivity.class.getDeclaredField("soundEffectManager");
        manager.setAccessible(true);
        Field pool = SoundEffectManager.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        SoundPool sounds = (SoundPool) pool.get(manager.get(activity));
        shadowOf(sounds).notifyResourceLoaded(R.raw.sound_audiosprite_se_ui_tap, true);
        // Two playbacks of the tap sound are expected, one for each of the two footer clicks
        // above.
        assertEquals(2, shadowOf(sounds).getResourcePlaybacks(R.raw.sound_audiosprite_se_ui_tap).size());
    }

    @Test
    public void aBlackListedDomainOpensOutsideAndTheGameStaysInside() {
        WebView webView = open(null).getWebView();
        // This host sits under the game's own host name, yet it is on the list of domains that
        // leave the app.
        String help = "https://common.game.poti.example/help";

        // Returning true means the web view does not load the URL; the screen starts an
        // ACTION_VIEW intent with it instead.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, help));
        Intent outside = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(help, outside.getDataString());
        // A game URL returns false, so the web view loads it itself and no further activity
        // starts.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, SITE + "/quest"));
    }

    @Test
    public void theBootStrapPageSendsItsLtvConversion() {
        // Loading the bootstrap page with page callbacks on makes the screen send its LTV
        // conversion to AdManager.
        open(null).getWebView().loadUrl(SITE + "/bootstrap");
        shadowOf(Looper.getMainLooper()).idle();

        // On failure, the message argument prints the whole AdManager record.
        assertTrue(AdManager.getRecord().toString(), AdManager.getRecord().toString().contains("ltv 4727"));
    }

    @Test
    public void aSessionCookieStoresTheSessionAndCallsTheSuccessHook() {
        HookedGameActivity activity = open(null);
        // signIn returns a session id the server knows, and the cookie set on the site root is
        // sent with /mypage.
        String sessionId = GameServer.signIn("alice");
        CookieManager.getInstance().setCookie(SITE + "/", "poti_session=" + sessionId);

        // The session check runs on this page load and ends in a hook call that arrives later,
        // hence the wait.
        activity.getWebView().loadUrl(SITE + "/mypage");
        TestSupport.waitUntil(() -> !activity.hooks.isEmpty());

        assertEquals("[success]", activity.hooks.toString());
        // The stored OAuth id is the session id itself, and the server's answer also leaves a
        // non-empty access token.
        assertEquals(sessionId, PreferenceUtil.getOAuthId(app));
        assertFalse(PreferenceUtil.getAccessToken(app).isEmpty());
        // The purchase retry the session starts has asked the server before the next test resets the app.
        TestSupport.waitUntil(() -> GameServer.requests().toString().contains("/appBillingCoin/productList"));
    }

    @Test
    public void aCookieValueKeepsItsOwnEqualsSigns() {
        // The value ends in two '=' characters, so getCookie must split each cookie only at its
        // first '='; splitting at every '=' would drop them.
        CookieManager.getInstance().setCookie(SITE + "/", "poti_session=c2Vzc2lvbg==");

        assertEquals("c2Vzc2lvbg==", CookieUtil.getCookie("poti_session", SITE + "/mypage"));
    }

    @Test
    public void anUnknownSessionCallsTheFailureHook() {
        HookedGameActivity activity = open(null);
        // "forged" was never issued by signIn, so the server rejects it.
        CookieManager.getInstance().setCookie(SITE + "/", "poti_session=forged");

        activity.getWebView().loadUrl(SITE + "/mypage");
        TestSupport.waitUntil(() -> !activity.hooks.isEmpty());

        assertEquals("[failure]", activity.hooks.toString());
        // After a failed login the stored access token reads as an empty string, not null.
        assertEquals("", PreferenceUtil.getAccessToken(app));
    }

    @Test
    public void theReviewPromptComesAfterFiveBootsAndLaterCountsAgain() {
        // Five boots are not enough; the sixth boot shows the prompt titled reviewDialogTitle.
        for (int boot = 0; boot < 5; boot++) {
            open(null);
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        open(null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.reviewDialogTitle), shadowOf(prompt).getTitle().toString());
        // The neutral button postpones the prompt: counting starts again, so the seventh boot
        // shows nothing.
        prompt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing the latest dialog lets assertNull see only dialogs from boots after this point.
        ShadowAlertDialog.reset();

        open(null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void rateOpensTheStoreAndThePromptNeverComesBack() {
        // Six boots bring the prompt; its positive button opens the store page for the app's
        // package.
        for (int boot = 0; boot < 6; boot++) {
            open(null);
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=jp.melvoza.poti", shadowOf(app).getNextStartedActivity().getDataString());
        ShadowAlertDialog.reset();

        // Six more boots would be enough for a new prompt if counting restarted, so none appearing
        // shows that rating ends the prompt for good.
        for (int boot = 0; boot < 6; boot++) {
            open(null);
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void rateWithNoStoreAppStillEndsThePrompt() {
        for (int boot = 0; boot < 6; boot++) {
            open(null);
        }
        // With activity checking on, startActivity throws when nothing resolves the market intent,
        // as on a device with no store app.
        shadowOf(app).checkActivities(true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Checking is turned off again so the later boots run as in the other tests.
        shadowOf(app).checkActivities(false);
        ShadowAlertDialog.reset();

        for (int boot = 0; boot < 6; boot++) {
            open(null);
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
