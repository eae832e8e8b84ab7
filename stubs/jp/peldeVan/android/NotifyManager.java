// Stand-in for the ad/analytics SDK's push manager (jp.peldeVan.android.NotifyManager): the
// registration id is the one NotifyReceiver stored for this app ("" until then).
package jp.peldeVan.android;

import android.content.Context;

public class NotifyManager {

    static final String PREFS = "jp.peldeVan.android.notify";
    static final String KEY_REGISTRATION_ID = "registration_id";

    private final Context mContext;

    public NotifyManager(Context context, AdManager adManager) {
        mContext = context;
    }

    public String getRegistrationId() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REGISTRATION_ID, "");
    }
}
