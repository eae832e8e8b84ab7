/*
 * Tests the browser black list that NativeApi.getBlackList fetches from GameServer, in particular
 * that a later fetch bringing an empty list still leaves the same three domains in place.
 */
package jp.melvoza.game.android.ahg.api;

import static org.junit.Assert.assertEquals;

import android.content.Context;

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

/** The black list of the native API, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NativeApiTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.resetApp();
        GameServer.start();
    }

    @Test
    public void blackListIsKeptWhenTheServerSendsNone() throws Exception {
        fetchBlackList();
        assertEquals(Arrays.asList("help.poti.example", "shop.poti.example", "common.game.poti.example"), NativeApi.getBlackList());

        // Restarts GameServer with its blackList entry replaced by an empty array.
        TestSupport.serveData("blackList", new JSONArray());
        // The cached list is emptied too, so the same three domains expected below cannot come
        // from this field or from the empty served list.
        TestSupport.setStatic(NativeApi.class, "listStartBrowserDomain", new ArrayList<String>());

        fetchBlackList();
        assertEquals(Arrays.asList("help.poti.example", "shop.poti.example", "common.game.poti.example"), NativeApi.getBlackList());
    }

    private void fetchBlackList() {
        AtomicReference<Object> answer = new AtomicReference<>();
        // The callback fills answer; waitUntil runs the main looper until it is set.
        NativeApi.getBlackList(context.getPackageName(), context, callback(answer));
        TestSupport.waitUntil(() -> answer.get() != null);
        assertEquals("success", answer.get());
    }

    private static NativeApi.NativeApiCallback callback(AtomicReference<Object> answer) {
        return new NativeApi.NativeApiCallback() {
            @Override
            public void onSuccess(Object result) {
                // A null result is stored as "success" so the wait ends; onFail stores the
                // response code, which also ends the wait and then fails the assertEquals in
                // fetchBlackList with that code shown.
                answer.set(result == null ? "success" : result);
            }

            @Override
            public void onFail(int responseCode) {
                answer.set(responseCode);
            }
        };
    }
}
