package jp.melvoza.game.android.ahg.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import jp.melvoza.poti.TestSupport;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.GameServer;

/** The version check the splash branches on, and the black list, against the server stand-in (latest 1.0.1, minimum 1.0.0). */
@RunWith(RobolectricTestRunner.class)
public class NativeApiTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.resetApp();
        GameServer.start();
    }

    @Test
    public void currentVersionNeedsNoUpdate() {
        CheckUpdateResult result = (CheckUpdateResult) checkUpdate("1.0.1");
        assertFalse(result.isForceUpdate());
        assertFalse(result.isShowUpdateAlert());
    }

    @Test
    public void olderVersionGetsOptionalUpdateWithMarketUrl() {
        CheckUpdateResult result = (CheckUpdateResult) checkUpdate("1.0.0");
        assertFalse(result.isForceUpdate());
        assertTrue(result.isShowUpdateAlert());
        Uri market = Uri.parse(result.getUpdateUrl());
        assertEquals("market", market.getScheme());
        assertEquals("jp.melvoza.poti", market.getQueryParameter("id"));
    }

    @Test
    public void versionBelowMinimumIsForcedToUpdate() {
        assertTrue(((CheckUpdateResult) checkUpdate("0.9.9")).isForceUpdate());
    }

    @Test
    public void unreachableServerFailsWithMinusOne() {
        GameServer.stop();
        assertEquals(-1, checkUpdate("1.0.1"));
    }

    @Test
    public void blackListIsKeptWhenTheServerSendsNone() throws Exception {
        fetchBlackList();
        assertEquals(Arrays.asList("help.poti.example", "shop.poti.example", "common.game.poti.example"), NativeApi.getBlackList());

        TestSupport.serveData("blackList", new JSONArray());
        TestSupport.setStatic(NativeApi.class, "listStartBrowserDomain", new ArrayList<String>());

        fetchBlackList();
        assertEquals(Arrays.asList("help.poti.example", "shop.poti.example", "common.game.poti.example"), NativeApi.getBlackList());
    }

    /** Returns the CheckUpdateResult given to onSuccess, or the code given to onFail. */
    private Object checkUpdate(String version) {
        AtomicReference<Object> answer = new AtomicReference<>();
        NativeApi.checkUpdate(context.getPackageName(), version, context, callback(answer));
        TestSupport.waitUntil(() -> answer.get() != null);
        return answer.get();
    }

    private void fetchBlackList() {
        AtomicReference<Object> answer = new AtomicReference<>();
        NativeApi.getBlackList(context.getPackageName(), context, callback(answer));
        TestSupport.waitUntil(() -> answer.get() != null);
        assertEquals("success", answer.get());
    }

    private static NativeApi.NativeApiCallback callback(AtomicReference<Object> answer) {
        return new NativeApi.NativeApiCallback() {
            @Override
            public void onSuccess(Object result) {
                answer.set(result == null ? "success" : result);
            }

            @Override
            public void onFail(int responseCode) {
                answer.set(responseCode);
            }
        };
    }
}
