/*
 * Checks that FoxAnalyticsManager's disable flag keeps every call from reaching AdManager's
 * record, and that clearing the flag lets calls through again. The flag and the record are both
 * static, so they carry over between tests. tearDown therefore clears the flag and puts in an
 * empty record. The test also starts from an empty record, so the equality checks see only its own
 * calls.
 */
package jp.melvoza.game.android.ahg.analytics;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import jp.melvoza.poti.TestSupport;
import jp.peldeVan.android.AdManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FoxAnalyticsManagerTest {

    @After
    public void tearDown() {
        FoxAnalyticsManager.disableFoxAnalyticsFunction(false);
        TestSupport.setStatic(AdManager.class, "sRecord", new ArrayList<String>());
    }

    @Test
    public void disableFlagKeepsEverythingFromTheAdSdk() {
        // An empty record to begin with, so the equality checks below see only this test's calls.
        TestSupport.setStatic(AdManager.class, "sRecord", new ArrayList<String>());
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("price", "120");

        FoxAnalyticsManager.disableFoxAnalyticsFunction(true);
        // Neither the LTV conversion nor the session start is recorded while the flag is set.
        FoxAnalyticsManager.foxSendLtvConversion(activity, 4728, params);
        FoxAnalyticsManager.foxSendStartSession(activity);
        assertEquals(Collections.emptyList(), AdManager.getRecord());

        FoxAnalyticsManager.disableFoxAnalyticsFunction(false);
        FoxAnalyticsManager.foxSendLtvConversion(activity, 4728, params);
        // Each recorded LTV entry reads "ltv <id> app=<package> params={...}", with the parameter
        // map printed as a map prints itself.
        assertEquals(Collections.singletonList("ltv 4728 app=jp.melvoza.poti params={price=120}"), AdManager.getRecord());
    }
}
