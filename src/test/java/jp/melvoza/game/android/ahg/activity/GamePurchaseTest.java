/*
 * Drives GamePurchase's coin flows against a BillingService bound through the billing intent and
 * against GameServer. setUp signs in a new user over HTTPS and stores the returned OAuth data the
 * way the app does. It then runs callStartSetupApi on a plain FragmentActivity, which must happen
 * before any other GamePurchase call. tearDown calls destroy so the next setUp starts from
 * scratch. Result captures a callback's outcome for tests to poll, and purchasedCoins and
 * storeOwns read the server balance and the store's owned items.
 */
package jp.melvoza.game.android.ahg.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import java.net.URL;
import java.util.Map;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import jp.melvoza.game.android.ahg.util.PreferenceUtil;
import jp.melvoza.game.android.purchase.AHGPurchase;
import jp.melvoza.game.android.purchase.AHGPurchaseActivity;
import jp.melvoza.game.android.purchase.result.PurchaseInfo;
import jp.melvoza.poti.TestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BillingService;
import standin.GameServer;

/** Coin purchases through GamePurchase, against the billing and server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class GamePurchaseTest {

    private static final String COIN100 = "jp.melvoza.poti.coin100";

    private Application app;
    private BillingService store;
    private FragmentActivity activity;

    /** What a callback was given. */
    private static class Result<T> implements GamePurchase.Callback<T> {
        T value;
        Exception error;
        boolean done;

        @Override
        public void onSuccess(T object) {
            value = object;
            done = true;
        }

        @Override
        public void onFailure(Exception e) {
            error = e;
            done = true;
        }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        GameServer.start();
        app = RuntimeEnvironment.getApplication();
        store = new BillingService(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(BillingService.bindIntent(), BillingService.COMPONENT, store);

        // a signed-in user: the session lookup gives the access token the purchase API accepts
        HttpsURLConnection lookup = (HttpsURLConnection) new URL("https://common-api.example/api/user/session?gameId=poti").openConnection();
        // The nanoTime suffix gives each setUp a user name of its own, so no two tests share a
        // user.
        lookup.setRequestProperty("X-SessionId", GameServer.signIn("buyer" + System.nanoTime()));
        // The "\\A" delimiter makes Scanner return the whole response body as one token.
        JSONObject session = new JSONObject(new Scanner(lookup.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        PreferenceUtil.setOAuthInfo(null, session.getString("accessToken"), session.getLong("expireDate"),
                session.getString("asId"), session.getString("asUserId"), app);

        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        GamePurchase.callStartSetupApi(activity, AHGPurchase.Environment.PRODUCTION, "poti");
    }

    @After
    public void tearDown() {
        GamePurchase.destroy();
    }

    private int purchasedCoins() throws Exception {
        Result<JSONObject> balance = new Result<>();
        GamePurchase.getCoinBalance(balance, activity);
        TestSupport.waitUntil(() -> balance.done);
        // The balance JSON's purchasedBalance field counts only purchased coins.
        return balance.value.getInt("purchasedBalance");
    }

    private boolean storeOwns() {
        // getPurchases is called with API version 3, type "inapp" and no continuation token; a
        // non-empty list means the store still holds an unconsumed item.
        return !store.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty();
    }

    @Test
    public void coinPageDropsAProductWhoseStorePriceDiffers() throws Exception {
        // The store price for coin500 is set to differ from the server's, so the page leaves that
        // product out.
        store.setPrice("jp.melvoza.poti.coin500", "￥610");
        Result<JSONObject> page = new Result<>();
        GamePurchase.getCoinPageInfo(page, activity);
        TestSupport.waitUntil(() -> page.done);

        JSONArray products = page.value.getJSONArray("regularAmountList");
        // Of the three products, coin100 and coin1000 remain, in that order, and coin1000 keeps
        // its itemPrice of 1200.
        assertEquals(2, products.length());
        assertEquals(COIN100, products.getJSONObject(0).getString("productId"));
        assertEquals("jp.melvoza.poti.coin1000", products.getJSONObject(1).getString("productId"));
        assertEquals(1200, products.getJSONObject(1).getInt("itemPrice"));
    }

    @Test
    public void retryGrantsAnItemPaidButNeverGranted() throws Exception {
        // The next purchase the store screen handles is paid.
        BillingService.payNextPurchase();
        GamePurchase.purchaseCoin(activity, COIN100, new Result<Map<String, PurchaseInfo>>());
        // Android starts the purchase screen, which starts the store's; the user pays there
        Robolectric.buildActivity(AHGPurchaseActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        Intent[] buy = new Intent[1];
        // The one-element array lets the lambda store the intent it finds, since a lambda can only
        // capture effectively final locals.
        TestSupport.waitUntil(() -> (buy[0] = shadowOf(app).getNextStartedActivity()) != null);
        Robolectric.buildActivity(BillingService.StoreActivity.class, buy[0]).setup();
        // the app goes away before the store's answer reaches it; the item stays owned
        GamePurchase.destroy();
        // Setting up again on a new instance acts as the restarted app.
        GamePurchase.callStartSetupApi(activity, AHGPurchase.Environment.PRODUCTION, "poti");
        assertTrue(storeOwns());

        Result<Map<String, PurchaseInfo>> retry = new Result<>();
        GamePurchase.retryPurchaseSilently(retry, true);
        TestSupport.waitUntil(() -> retry.done);

        // The retry reports the price as the string "120", the server grants 100 coins, and the
        // store item is consumed afterwards.
        assertEquals("120", retry.value.get(COIN100).getPrice());
        assertEquals(100, purchasedCoins());
        assertFalse(storeOwns());
    }
}
