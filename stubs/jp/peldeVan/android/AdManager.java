// Stand-in for the ad/analytics SDK's conversion manager (jp.peldeVan.android.AdManager):
// conversions and URL-scheme launches are recorded, with what LtvManager, AnalyticsManager and
// NotifyReceiver send, in one static record of sent entries (getRecord) and the log.
package jp.peldeVan.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdManager {

    private static final String TAG = "PeldeVan";
    /** Everything the SDK sent in this process, oldest first. */
    private static List<String> sRecord = new ArrayList<String>();

    private final Context mContext;

    public AdManager(Context context) {
        mContext = context;
    }

    public void sendConversion(String url) {
        record("conversion app=" + mContext.getPackageName() + " url=" + url);
    }

    public void sendConversionWithCAReward(String url) {
        record("conversionWithCAReward app=" + mContext.getPackageName() + " url=" + url);
    }

    /** Remembers the URL the app was opened with, if any. */
    public void setUrlScheme(Intent intent) {
        if (intent != null && intent.getData() != null) {
            record("urlScheme " + intent.getDataString());
        } else {
            Log.d(TAG, "setUrlScheme: not opened by a URL");
        }
    }

    /** A re-engagement counts only when the app was opened by a URL. */
    public void sendReengagementConversion(Intent intent) {
        if (intent != null && intent.getData() != null) {
            record("reengagement " + intent.getDataString());
        } else {
            Log.d(TAG, "sendReengagementConversion: not opened by a URL");
        }
    }

    Context getContext() {
        return mContext;
    }

    static synchronized void record(String entry) {
        sRecord.add(entry);
        Log.d(TAG, entry);
    }

    /** The entries sent so far, oldest first. */
    public static synchronized List<String> getRecord() {
        return Collections.unmodifiableList(new ArrayList<String>(sRecord));
    }
}
