/*
 * Robolectric tests that call the game screen's JavaScript interface "ahgNative" by reflection,
 * the way the page does, then check what the app did: the script it loads into the WebView as a
 * javascript: URL, requests seen by GameServer, purchases held by the bound BillingService,
 * alarms, BGM playback and push events. setUp resets the app, starts GameServer, binds the billing
 * service and builds the screen before each test. Purchase and AGP tests must call signIn first,
 * because the app fetches the product list only after a session cookie exists. Each answer is
 * matched to its call by callback id.
 */
package jp.co.cyberagent.poti.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.cyberagent.agp.AGPManager;
import jp.melvoza.game.android.ahg.data.MelvozaUserData;
import jp.melvoza.game.android.ahg.notification.GpNotiApi;
import jp.melvoza.game.android.ahg.util.PreferenceUtil;
import jp.melvoza.game.android.ahg.util.SoundEnableUtil;
import jp.melvoza.game.android.ahg.widget.BgmController;
import jp.melvoza.game.android.purchase.AHGPurchaseActivity;
import jp.melvoza.game.common.gpnoti.GpNoti;
import jp.melvoza.poti.R;
import jp.melvoza.poti.TestSupport;
import jp.peldeVan.android.AdManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.BillingService;
import standin.GameServer;

/** Commands the game page sends to the app through the game screen's JavaScript interface. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityNativeBridgeTest {

    /**
     * Base URL for both the session cookie and every page the tests load.
     */
    private static final String SITE = "https://game.poti.example";

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<GameActivity> screen;
    private GameActivity activity;
    private WebView webView;
    private BillingService store;

    @Before
    public void setUp() {
        TestSupport.resetApp();
        GameServer.start();
        store = new BillingService(app);
        // Registered before the activity is built, so a bind the screen makes while starting
        // reaches this store instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(BillingService.bindIntent(), BillingService.COMPONENT, store);
        screen = Robolectric.buildActivity(GameActivity.class).setup();
        activity = screen.get();
        webView = activity.getWebView();
        // Completes the first page load, so the WebView client's page-load callbacks run as on a
        // device.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
    }

    /** A player signs in on the site; the app sets up purchases and retries unfinished ones first. */
    private void signIn() {
        // Only requests made after this count are searched, so a productList request sent earlier
        // cannot end the wait.
        int requests = GameServer.requests().size();
        CookieManager.getInstance().setCookie(SITE + "/", "poti_session=" + GameServer.signIn("player"));
        webView.loadUrl(SITE + "/mypage");
        TestSupport.waitUntil(() -> GameServer.requests().subList(requests, GameServer.requests().size())
                .toString().contains("appBillingCoin/productList"));
        // Gives the work that follows the product list request time to run before the test goes
        // on.
        TestSupport.idleFor(300);
        // Scripts the app runs on the page are no page loads.
        shadowOf(webView).performNoPageLoadClientCallbacks();
    }

    /** Calls the app as the page does: window.ahgNative.call(command, args, callbackId). */
    private void call(String command, String args, int callbackId) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("ahgNative");
        Method call = bridge.getClass().getMethod("call", String.class, String.class, int.class);
        // Needed because the bridge's class may not be public, and reflection would then refuse
        // the call.
        call.setAccessible(true);
        call.invoke(bridge, command, args, callbackId);
    }

    /** Waits for the app's answer to a callback id: the script it ran on the page. */
    private String answer(int callbackId) {
        // The comma after the id keeps answers apart: for id 1, "callback(1,{...})" matches but
        // "callback(12,...)" does not. Both callback and failure answers match, e.g.
        // "failure(2,90004)" for id 2.
        TestSupport.waitUntil(() -> String.valueOf(shadowOf(webView).getLastLoadedUrl())
                .matches("javascript:window\\.nativeBridge\\.\\w+\\(" + callbackId + ",.*"));
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void coinPageInfoAnswersThePageWithTheBalanceAndTheProducts() throws Exception {
        signIn();

        call("getCoinPageInfo", "{}", 1);

        String answer = answer(1);
        assertTrue(answer, answer.startsWith("javascript:window.nativeBridge.callback(1,"));
        // Takes the text between the first comma and the closing parenthesis, so
        // "callback(1,{...})" yields the JSON "{...}".
        JSONObject info = new JSONObject(answer.substring(answer.indexOf(',') + 1, answer.length() - 1));
        assertEquals(0, info.getInt("purchasedBalance"));
        assertEquals(3, info.getJSONArray("regularAmountList").length());
        assertEquals(120, info.getJSONArray("regularAmountList").getJSONObject(0).getInt("itemPrice"));
    }

    /** The page buys 100 coins: Android opens the purchase screen, which opens the store's. */
    private String buy(int callbackId) throws Exception {
        call("purchaseCoin", "{\"productId\":\"jp.melvoza.poti.coin100\"}", callbackId);
        // Builds the purchase screen from the intent the bridge started, since Robolectric only
        // records started activities and does not launch them.
        AHGPurchaseActivity screen = Robolectric.buildActivity(AHGPurchaseActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        Intent[] buy = new Intent[1];
        // The array lets the lambda keep the intent; the purchase screen may start the store
        // screen only after setup.
        TestSupport.waitUntil(() -> (buy[0] = shadowOf(app).getNextStartedActivity()) != null);
        BillingService.StoreActivity store = Robolectric.buildActivity(BillingService.StoreActivity.class, buy[0]).setup().get();
        // Hands the store screen's result code and data back to the purchase screen, as the system
        // would when the store closes.
        shadowOf(screen).receiveResult(buy[0], shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        return answer(callbackId);
    }

    @Test
    public void aPurchaseTheStoreLeavesUnpaidAnswersAFailureAndGrantsNothing() throws Exception {
        signIn();

        // Without payNextPurchase the store leaves the purchase unpaid, and the page gets a
        // failure answer with code 90004.
        assertEquals("javascript:window.nativeBridge.failure(2,90004)", buy(2));
        assertFalse(GameServer.requests().toString().contains("grant"));
    }

    @Test
    public void aPaidPurchaseAnswersThePurchaseAndSendsTheLtvAndPaymentEvents() throws Exception {
        signIn();
        // Makes the store treat the next purchase as paid.
        BillingService.payNextPurchase();

        String answer = buy(3);

        assertTrue(answer, answer.startsWith("javascript:window.nativeBridge.callback(3,{\"jp.melvoza.poti.coin100\":"));
        assertTrue(answer, answer.contains("\"price\":\"120\""));
        String record = AdManager.getRecord().toString();
        // Both the LTV record and its price parameter must come from this one purchase.
        assertTrue(record, record.contains("ltv 4728") && record.contains("_price=120"));
        assertTrue(record, record.contains("event コイン購入"));
        // The coins are granted and the store's item is consumed.
        call("getCoinBalance", "{}", 4);
        assertTrue(answer(4).contains("\"purchasedBalance\":100"));
        // An empty owned-items list from the store (API version 3, in-app items) shows the bought
        // item was consumed after the grant.
        assertTrue(store.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
    }

    @Test
    public void theAgpWindowAndTheIncentiveWallOpenForASignedInPlayer() throws Exception {
        signIn();
        String asUserId = PreferenceUtil.getAsUserId(app);
        // Signing in is what stores this id in preferences.
        assertFalse(asUserId.isEmpty());
        // The app loads the player who signed in during play before it sets up the AGP window.
        TestSupport.waitUntil(() -> asUserId.equals(MelvozaUserData.getInstance(app).getId()));

        call("openAgpWindow", "{}", 0);
        // Loading the incentive wall page is what opens the second AGP window, under the signed-in
        // player's id.
        webView.loadUrl(SITE + "/IncentiveWall");

        assertEquals("[auth:poti/" + asUserId + ", url:https://agp.example/incentive]",
                AGPManager.getInstance().getOpenedWindows().toString());
    }

    @Test
    public void aLocalNotificationSetByThePageIsScheduledAndCancelled() throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // One hour ahead, so the alarm is still pending when checked.
        long time = System.currentTimeMillis() + 3600000;

        // The message is sent percent-encoded, as the page sends it; messageId is the key that
        // cancellation uses later.
        call("setLocalNotification", "{\"messageId\":5,\"message\":\"%E4%BD%93%E5%8A%9B\",\"notificationTime\":" + time + "}", 0);
        assertEquals(time, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);

        call("cancelLocalNotification", "{\"messageId\":5}", 0);
        // Cancelling by the same messageId leaves no alarm scheduled.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    /** The device plays any sound, and the app is the one in front: the BGM of the top page plays. */
    private void playTheTopPagesBgm() {
        // Every sound reports a 60-second length and no preparation delay, so playback can start
        // at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = activity.getComponentName();
        // The app must look like the task in front, or the BGM is not started.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        webView.loadUrl(SITE + "/top");
        // Loading the top page is what starts its BGM.
        TestSupport.waitUntil(() -> BgmController.getInstance(app).isPlaying());
    }

    @Test
    public void stopBgmFromThePageStopsThePagesBgm() throws Exception {
        playTheTopPagesBgm();

        call("stopBGM", "{}", 0);

        assertFalse(BgmController.getInstance(app).isPlaying());
    }

    @Test
    public void soundOffFromThePageIsStoredAndSoundOnPlaysAgain() throws Exception {
        playTheTopPagesBgm();

        call("switchBgmSeEnable", "{\"enable\":false}", 0);
        assertFalse(BgmController.getInstance(app).isPlaying());
        // Turning sound off stores the SE flag as off as well as stopping the BGM.
        assertFalse(SoundEnableUtil.getSoundEnable(app, SoundEnableUtil.KEY_SE));

        call("switchBgmSeEnable", "{\"enable\":true}", 0);
        TestSupport.waitUntil(() -> BgmController.getInstance(app).isPlaying());
        // Turning sound on sets the BGM flag and plays the BGM again.
        assertTrue(SoundEnableUtil.getSoundEnable(app, SoundEnableUtil.KEY_BGM));
    }

    @Test
    public void soundOffFromThePageStaysOffWhenTheScreenComesBack() throws Exception {
        playTheTopPagesBgm();
        call("switchBgmSeEnable", "{\"enable\":false}", 0);

        // Pausing and resuming gives the screen its chance to restart music; one second of idle
        // lets any restart happen.
        screen.pause().resume();
        TestSupport.idleFor(1000);

        assertFalse(BgmController.getInstance(app).isPlaying());
    }

    @Test
    public void aSoundFileThePageStartsAfterThePagesBgmIsTheOneThatPlays() throws Exception {
        playTheTopPagesBgm();
        List<DataSource> sources = new ArrayList<>();
        // Replacing the provider after the BGM started records only the sources opened from here
        // on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });

        call("start", "{\"soundFileName\":\"sound_audiosprite_se_ui_tap\"}", 0);
        // Waiting on both conditions shows the new sound was opened and the BGM is still playing.
        TestSupport.waitUntil(() -> !sources.isEmpty() && BgmController.getInstance(app).isPlaying());

        // The page names the sound by resource name, and the app plays the raw resource of that
        // name.
        assertEquals(Collections.singletonList(DataSource.toDataSource(app, Uri.parse("android.resource://"
                + app.getPackageName() + "/" + R.raw.sound_audiosprite_se_ui_tap))), sources);
    }

    @Test
    public void aFadeStartedWhileAnotherRunsRunsToItsEnd() throws Exception {
        playTheTopPagesBgm();
        boolean[] faded = new boolean[1];

        BgmController.getInstance(app).fade(700, 0, null);
        // The second fade starts while the first 700 ms fade still runs; the test passes only once
        // its callback fires.
        BgmController.getInstance(app).fade(700, 0.2f, obj -> faded[0] = true);

        TestSupport.waitUntil(() -> faded[0]);
    }

    @Test
    public void eventsAndTagsFromThePageReachThePushService() throws Exception {
        // The push service is initialized first, so events and tags have somewhere to go.
        GpNotiApi.getInstance().initialize(app);

        call("sendEvent", "{\"event\":\"Clear Stage 3\"}", 0);
        call("sendTag", "{\"tag\":\"RANK\",\"arg\":\"12\"}", 0);

        assertTrue(GpNoti.getInstance().getTrackedEvents().contains("Clear Stage 3"));
        assertEquals("12", GpNoti.getInstance().getTags().get("RANK"));
    }

    @Test
    public void anUnknownCommandChangesNothing() throws Exception {
        // Kept to show the unknown command loads no script into the page.
        String page = shadowOf(webView).getLastLoadedUrl();

        call("deleteAccount", "{}", 4);
        TestSupport.idleFor(100);

        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(app).getNextStartedActivity());
        // An unknown command also leaves the stored OAuth id empty.
        assertEquals("", PreferenceUtil.getOAuthId(app));
    }
}
