// Stand-in for the ad/analytics SDK's GCM receiver (jp.peldeVan.android.NotifyReceiver): a
// registration intent's id is stored for NotifyManager and recorded; other GCM intents are recorded
// by action.
package jp.peldeVan.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class NotifyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String registrationId = intent.getStringExtra("registration_id");
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction()) && !TextUtils.isEmpty(registrationId)) {
            context.getSharedPreferences(NotifyManager.PREFS, Context.MODE_PRIVATE).edit()
                    .putString(NotifyManager.KEY_REGISTRATION_ID, registrationId).commit();
            AdManager.record("notifyRegistration " + registrationId);
        } else {
            AdManager.record("notifyReceived " + intent.getAction());
        }
    }
}
