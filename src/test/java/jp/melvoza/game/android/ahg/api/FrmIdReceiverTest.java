/*
 * Checks that FrmIdReceiver stores the "referrer" extra of an install-referrer broadcast, which
 * getFrmId then returns, and ignores the same extra when it arrives with any other action.
 */
package jp.melvoza.game.android.ahg.api;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FrmIdReceiverTest {

    @Test
    public void installReferrerIsStoredAndOtherActionsAreIgnored() {
        Context context = RuntimeEnvironment.getApplication();
        FrmIdReceiver receiver = new FrmIdReceiver();
        // With nothing stored, getFrmId gives an empty string, not null.
        assertEquals("", FrmIdReceiver.getFrmId(context));

        receiver.onReceive(context, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "ad_campaign_7"));
        receiver.onReceive(context, new Intent("android.intent.action.VIEW").putExtra("referrer", "other"));

        // The VIEW intent came last but did not overwrite the stored value.
        assertEquals("ad_campaign_7", FrmIdReceiver.getFrmId(context));
    }
}
