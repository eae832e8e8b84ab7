/*
 * Runs when a push notification is tapped. It records the open with the notification ID, then
 * starts the app's launch activity in a new task, forwarding any URL the notification carried, and
 * finishes itself.
 */
package jp.melvoza.game.android.ahg.notification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.solvoria.android.sdk.common.util.StringUtil;

import jp.melvoza.game.android.ahg.util.LogUtil;

/**
 * 通知クリックを取得するActivity
 */
public class OpenNotificationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String notificationId = "";
        String url = null;

        if (intent != null) {
            notificationId = intent.getStringExtra("notificationId");
            LogUtil.d("ahg@ debug OpenNotificationActivity onCreate() getUrlExtra() START");
            url = GCMIntentService.getUrlExtra(intent);
        }

        // initialize runs before notiOpen so that GpNoti is configured even when the tap started
        // the app process; it recreates the preference stores on each tap.
        GpNotiApi.getInstance().initialize(this);

        GpNotiSendEvent.notiOpen(notificationId);

        Intent launchIntent = getPackageManager()
                .getLaunchIntentForPackage(getPackageName())
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (StringUtil.isNotBlank(url)) {
            LogUtil.d("ahg@ debug OpenNotificationActivity onCreate() putUrlExtra() START");
            GCMIntentService.putUrlExtra(url, launchIntent);
        }

        startActivity(launchIntent);

        // finish removes this activity so that back navigation does not return to it.
        finish();
    }
}
