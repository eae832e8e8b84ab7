// Stand-in for the GpNoti push SDK's push handler (jp.melvoza.game.common.gpnoti.handler.DefaultReceiveHandler):
// what the app does with a received push, as an in-app alert and as a notification.
package jp.melvoza.game.common.gpnoti.handler;

import android.content.Context;
import android.content.Intent;

public abstract class DefaultReceiveHandler {

    public abstract void showAlert(Context context, Intent intent);

    public abstract void addNotification(Context context, Intent intent);
}
