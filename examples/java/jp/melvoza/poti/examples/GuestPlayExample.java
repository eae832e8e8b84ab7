package jp.melvoza.poti.examples;

import android.app.Application;
import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.solvoria.android.sdk.common.Solvoria;
import com.solvoria.android.sdk.common.http.AsyncResponseListener;
import com.solvoria.android.sdk.common.http.HttpRequestException;
import com.solvoria.android.sdk.common.http.Response;
import com.solvoria.android.sdk.graph.Graph;
import com.solvoria.android.sdk.graph.dto.User;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import jp.melvoza.game.common.guestplay.GuestPlay;
import jp.melvoza.game.common.guestplay.GuestPlayInterface;
import jp.melvoza.poti.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.GameServer;

/**
 * Shows GuestPlay (the guest-account library) called by a host app against the guest-play API stand-in:
 * register a guest, log in with it (the server's auth cookie goes into the CookieManager), convert it to the
 * regular user signed in on the site, finish guest play, and delete the auth cookie.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GuestPlayExample {

    private static final String SITE = "https://game.poti.example/";

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void run() {
        GameServer.start();
        // The host's part: GuestPlay syncs cookies through CookieSyncManager, which the host creates.
        CookieSyncManager.createInstance(context);

        // Each call blocks until GuestPlay answers, so the steps run strictly in order: loginGuest
        // needs the guest id that registerGuest stores.
        call("registerGuest", callback -> GuestPlay.registerGuest(context, callback));
        System.out.println("  guest id " + GuestPlay.getGuestId(context) + ", active " + GuestPlay.hasActiveGuestId(context));
        call("loginGuest", callback -> GuestPlay.loginGuest(context, callback));
        System.out.println("  auth cookie for " + SITE + ": " + CookieManager.getInstance().getCookie(SITE));

        // The player signs in on the site; the platform SDK says who that is, and the guest becomes that user.
        CookieManager.getInstance().setCookie(SITE, "poti_session=" + GameServer.signIn("guest-example"));
        // The SDK is created before signedInUserId, whose Graph call asks who the session cookie
        // set above belongs to.
        Solvoria.create(context);
        String userId = signedInUserId();
        call("convertGuestToRegularUser " + userId,
                callback -> GuestPlay.convertGuestToRegularUser(context, userId, callback));
        call("loginGuest after the conversion", callback -> GuestPlay.loginGuest(context, callback));

        // Set before finishGuestPlay; the printout after it shows what cookie the finish page
        // gets.
        GuestPlay.setGuestCookie(context);
        GuestPlay.finishGuestPlay(context);
        System.out.println("GuestPlay.finishGuestPlay: finished " + GuestPlay.isFinished(context) + ", active "
                + GuestPlay.hasActiveGuestId(context) + "; finish page " + GuestPlay.getFinishUrl() + " gets cookie "
                + CookieManager.getInstance().getCookie(GuestPlay.getFinishUrl()));
        GuestPlay.deleteAuthCookie();
        System.out.println("GuestPlay.deleteAuthCookie: cookie for " + SITE + ": " + CookieManager.getInstance().getCookie(SITE));
    }

    /** Runs one GuestPlay call and prints how it came back. */
    private static void call(String name, Consumer<GuestPlayInterface> request) {
        // Set from the callback, which may arrive on another thread. Null means no answer yet, and
        // both callbacks set a non-null value, so either one ends the wait.
        AtomicReference<String> answer = new AtomicReference<>();
        request.accept(new GuestPlayInterface() {
            @Override
            public void onSuccess() {
                answer.set("onSuccess");
            }

            @Override
            public void onFailure(int httpStatus) {
                answer.set("onFailure " + httpStatus);
            }
        });
        TestSupport.waitUntil(() -> answer.get() != null);
        System.out.println("GuestPlay." + name + " -> " + answer.get());
    }

    /**
     * Asks the platform SDK for the signed-in user and waits for the reply.
     */
    private static String signedInUserId() {
        AtomicReference<String> id = new AtomicReference<>();
        Graph.api().user().getMe().executeAsync(new AsyncResponseListener<User>() {
            @Override
            public void onSuccess(User user, Response rawResponse) {
                id.set(user.id);
            }

            @Override
            public void onFailure(HttpRequestException e) {
                // A failure yields text instead of an id, and run passes that text to
                // convertGuestToRegularUser as it is.
                id.set("none (" + e.getStatusCode() + ")");
            }
        });
        TestSupport.waitUntil(() -> id.get() != null);
        return id.get();
    }
}
