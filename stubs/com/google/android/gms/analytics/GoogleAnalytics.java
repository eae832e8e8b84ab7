// Stand-in for Google Play services' Analytics entry point (com.google.android.gms.analytics.GoogleAnalytics):
// one instance per process; opt-out flag, dry run while the app is debuggable, trackers named after
// their configuration XML, and the activity start/stop reports recorded ("start:<class>",
// "stop:<class>"), readable through getActivityReports.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleAnalytics {

    private static final String TAG = "GAv4";
    private static GoogleAnalytics sInstance;

    private final Context mContext;
    private final List<String> mActivityReports = new ArrayList<String>();
    private volatile boolean mAppOptOut;

    private GoogleAnalytics(Context context) {
        mContext = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return sInstance;
    }

    public void setAppOptOut(boolean optOut) {
        Log.d(TAG, "appOptOut=" + optOut);
        mAppOptOut = optOut;
    }

    public boolean getAppOptOut() {
        return mAppOptOut;
    }

    /** Hits of a debuggable build are not reported. */
    public boolean isDryRunEnabled() {
        // Tied to the debuggable flag here; the real flag is false until setDryRun(true), whatever
        // the build.
        return (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public Tracker newTracker(int configResId) {
        String configName = mContext.getResources().getResourceEntryName(configResId);
        Log.d(TAG, "newTracker " + configName);
        return new Tracker(this, configName);
    }

    public void reportActivityStart(Activity activity) {
        report("start:" + activity.getClass().getName());
    }

    public void reportActivityStop(Activity activity) {
        report("stop:" + activity.getClass().getName());
    }

    private void report(String entry) {
        if (mAppOptOut) {
            Log.d(TAG, "opted out, not reported " + entry);
            return;
        }
        synchronized (mActivityReports) {
            mActivityReports.add(entry);
        }
        Log.d(TAG, entry);
    }

    /** The activity reports so far, oldest first. */
    public List<String> getActivityReports() {
        synchronized (mActivityReports) {
            return Collections.unmodifiableList(new ArrayList<String>(mActivityReports));
        }
    }
}
