/*
 * Checks that UserUtil.logout, given a stored user and a session cookie for the game site, reports
 * success. It must leave MelvozaUserData logged out with an empty id and name and remove the
 * cookie. A MelvozaUserData created afresh afterwards must also have an empty id, which shows that
 * the stored data was cleared and not only the singleton in memory.
 */
package jp.melvoza.game.android.ahg.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.CookieManager;

import com.solvoria.android.sdk.common.exception.SolvoriaException;
import com.solvoria.android.sdk.graph.dto.User;

import java.util.concurrent.atomic.AtomicBoolean;

import jp.melvoza.game.android.ahg.data.MelvozaUserData;
import jp.melvoza.poti.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserUtilTest {

    @Test
    public void logoutClearsTheSignInAndTheUserData() {
        Context context = RuntimeEnvironment.getApplication();
        // Drops any singleton from an earlier test so getInstance builds one on this test's
        // context.
        TestSupport.setStatic(MelvozaUserData.class, "instance", null);
        User user = new User();
        user.id = "123";
        user.name = "taro";
        MelvozaUserData.getInstance(context).setUser(user);
        CookieManager.getInstance().setCookie("https://game.poti.example/", "poti_session=s1");
        final AtomicBoolean done = new AtomicBoolean();

        UserUtil.logout(context, null, new UserUtil.LogoutCallback() {
            @Override
            public void logoutSuccess() {
                done.set(true);
            }

            @Override
            public void logoutFail(SolvoriaException e) {
                // Any failure is turned into an AssertionError so the test cannot pass quietly.
                throw new AssertionError(e);
            }
        });
        // waitUntil runs the main looper until logoutSuccess has set the flag and fails the test
        // after 20 s.
        TestSupport.waitUntil(done::get);

        MelvozaUserData data = MelvozaUserData.getInstance(context);
        assertFalse(data.getIsLogin());
        assertEquals("", data.getId());
        assertEquals("", data.getName());
        assertNull(CookieManager.getInstance().getCookie("https://game.poti.example/"));
        // Forces a new instance, so the empty id below comes from what logout left stored, not
        // from the cleared object.
        TestSupport.setStatic(MelvozaUserData.class, "instance", null);
        assertTrue(MelvozaUserData.getInstance(context).getId().isEmpty());
    }

    @After
    public void tearDown() {
        // Leaves no user singleton behind for the next test in the shared sandbox.
        TestSupport.setStatic(MelvozaUserData.class, "instance", null);
    }
}
