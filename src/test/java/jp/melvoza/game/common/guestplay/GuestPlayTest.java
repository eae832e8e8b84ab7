package jp.melvoza.game.common.guestplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import jp.melvoza.poti.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.GameServer;

/**
 * Runs in the ja locale, whose guest-play settings (src/test/resources/guestplay_ja.properties) turn basic auth on
 * with a password whose Base64 has '+' and '/'; the stand-in answers 401 to wrong credentials.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja")
public class GuestPlayTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.resetApp();
        GameServer.start();
        // The stored guest id and cookies are cleared so each test starts with no guest
        // registered.
        context.getSharedPreferences("guestIdAPI", Context.MODE_PRIVATE).edit().clear().commit();
        CookieManager.getInstance().removeAllCookies(null);
        // GuestPlay syncs cookies through CookieSyncManager, which its host app creates first.
        CookieSyncManager.createInstance(context);
    }

    @Test
    public void registerThenLogin() {
        // Before registration there is no guest id, so the login is refused with 401.
        assertEquals(401, call(callback -> GuestPlay.loginGuest(context, callback)));

        assertEquals(200, call(callback -> GuestPlay.registerGuest(context, callback)));
        // Registration stores a guest id that counts as active.
        assertFalse(GuestPlay.getGuestId(context).isEmpty());
        assertTrue(GuestPlay.hasActiveGuestId(context));

        assertEquals(200, call(callback -> GuestPlay.loginGuest(context, callback)));
        // A successful login leaves the gameAuthId cookie for the game site.
        assertTrue(CookieManager.getInstance().getCookie("https://game.poti.example/").contains("gameAuthId="));
    }

    /** The user id reaches the server as given: ids with '&' or non-ASCII letters are unknown there, not cut or unsent. */
    @Test
    public void convertSendsTheUserIdAsGiven() {
        GameServer.signIn("player"); // the stand-in's first user, 1000001
        // The guest is registered after the sign-in, so both exist when converting.
        assertEquals(200, call(callback -> GuestPlay.registerGuest(context, callback)));

        // The extra letters must reach the server and make the id unknown. A shortened id would
        // match and give 200.
        assertEquals(401, call(callback -> GuestPlay.convertGuestToRegularUser(context, "1000001ぽち", callback)));
        // An unescaped '&' in a form or query value would split it and leave 1000001, which the
        // server accepts. The 401 shows the whole id arrived.
        assertEquals(401, call(callback -> GuestPlay.convertGuestToRegularUser(context, "1000001&1", callback)));
        assertEquals(200, call(callback -> GuestPlay.convertGuestToRegularUser(context, "1000001", callback)));
    }

    /** Runs one GuestPlay call and returns 200 for onSuccess or the status given to onFailure. */
    private static int call(Consumer<GuestPlayInterface> request) {
        // 0 means no answer yet, so a failure status of 0 would never end the wait.
        AtomicInteger status = new AtomicInteger();
        request.accept(new GuestPlayInterface() {
            @Override
            public void onSuccess() {
                status.set(200);
            }

            @Override
            public void onFailure(int httpStatus) {
                status.set(httpStatus);
            }
        });
        TestSupport.waitUntil(() -> status.get() != 0);
        return status.get();
    }
}
