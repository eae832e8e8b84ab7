/*
 * Tests GameCommonApi.getSessionData against GameServer. Each test counts requests to the session
 * endpoint in GameServer's request log, before and after the call, to see how many lookups the
 * call made. A signed-in session succeeds after one lookup; an unknown one fails after four.
 */
package jp.melvoza.game.android.ahg.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import jp.melvoza.poti.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class GameCommonApiTest {

    @Before
    public void setUp() {
        // resetApp stops GameServer, so start has to come after it for the server to be running.
        TestSupport.resetApp();
        GameServer.start();
    }

    @Test
    public void signedInSessionGivesItsAccessToken() {
        int before = sessionLookups();
        Object answer = getSessionData(GameServer.signIn("hana"));

        GetSessionApiResult result = (GetSessionApiResult) answer;
        assertFalse(result.getAccessToken().isEmpty());
        // The asId is "as" followed by the user id: for an asUserId of 5 it would be "as5".
        assertEquals("as" + result.getAsUserId(), result.getAsId());
        assertTrue(result.getExpireDate() > System.currentTimeMillis());
        assertEquals(before + 1, sessionLookups());
    }

    @Test
    public void unknownSessionIsTriedFourTimesThenFails() {
        int before = sessionLookups();
        assertEquals("failure", getSessionData("no-such-session"));
        // Four lookups for one call: the failure reaches the callback only after the fourth
        // request.
        assertEquals(before + 4, sessionLookups());
    }

    /**
     * Turns the callback into a return value: onSuccess gives the result, onFailure the string
     * "failure". waitUntil runs the main looper until either has been called and fails the test
     * after 20 s.
     */
    private static Object getSessionData(String sessionId) {
        AtomicReference<Object> answer = new AtomicReference<>();
        GameCommonApi.getSessionData(sessionId, new GameCommonApi.GameCommonApiCallback() {
            @Override
            public void onSuccess(GetSessionApiResult sessionApiRet) {
                answer.set(sessionApiRet);
            }

            @Override
            public void onFailure() {
                answer.set("failure");
            }
        });
        TestSupport.waitUntil(() -> answer.get() != null);
        return answer.get();
    }

    private static int sessionLookups() {
        // Counts every request logged since GameServer started whose text contains the session
        // path.
        return (int) GameServer.requests().stream().filter(r -> r.contains("common-api.example/api/user/session")).count();
    }
}
