// Stand-in for the ad/analytics SDK's access analytics (jp.peldeVan.android.AnalyticsManager):
// sessions and events are recorded in AdManager's record.
package jp.peldeVan.android;

import android.app.Activity;

public final class AnalyticsManager {

    private AnalyticsManager() {
    }

    public static void sendStartSession(Activity activity) {
        AdManager.record("session " + activity.getClass().getName());
    }

    public static void sendEvent(Activity activity, String eventName, String action, String label,
            String orderId, String sku, String itemName, double price, int quantity, String currency) {
        AdManager.record("event " + eventName + " action=" + action + " label=" + label + " orderId=" + orderId
                + " sku=" + sku + " item=" + itemName + " price=" + price + " quantity=" + quantity
                + " currency=" + currency + " from=" + activity.getClass().getName());
    }
}
