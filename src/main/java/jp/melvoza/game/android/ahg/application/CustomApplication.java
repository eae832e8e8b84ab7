/*
 * Keeps process-wide state: a static reference to the Application instance, set in the constructor
 * so it exists before onCreate, and a lazily filled cache of Google Analytics trackers keyed by
 * tracker name. onCreate creates the Solvoria SDK and then reads the package's manifest meta-data
 * to decide on crash reporting. onTerminate destroys the SDK before the framework teardown.
 */
package jp.melvoza.game.android.ahg.application;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.solvoria.android.sdk.common.Solvoria;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;

import jp.melvoza.game.android.ahg.analytics.GoogleAnalyticsManager;
import jp.melvoza.game.android.ahg.util.LogUtil;

/**
 * Application subclass that starts the Solvoria SDK and, when configured, crash reporting.
 */
public class CustomApplication extends Application {

    /**
     * Set in the constructor, so code without a Context can reach the Application; it is null
     * until the framework constructs this class.
     */
    public static CustomApplication application;

    public CustomApplication() {
        super();
        application = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Solvoria.create(this);

        try {
            // GET_META_DATA is needed for metaData to be filled in. Crash reporting starts only
            // when the com.crashlytics.ApiKey entry exists and is non-empty.
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (ai != null
                    && ai.metaData != null) {
                if (!TextUtils.isEmpty(ai.metaData.getString("com.crashlytics.ApiKey"))) {
                    // Crashlytics
                    Fabric.with(this, new Crashlytics());
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package only skips crash reporting, because the SDK was already created
            // above.
            LogUtil.e("AHG@ debug CustomApplication onCreate() : ApplicationInfo is NameNotFoundException", e);
        }
    }

    @Override
    public void onTerminate() {
        // The SDK is destroyed before the superclass teardown, the reverse of onCreate, where it
        // is created after super.onCreate.
        Solvoria.destroy();
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        LogUtil.d("AHG@ debug CustomApplication onLowMemory() CALLED!!!!!");

        super.onLowMemory();
    }

    // <Google Analytics>
    HashMap<GoogleAnalyticsManager.TrackerName, Tracker> mTrackers = new HashMap<GoogleAnalyticsManager.TrackerName, Tracker>();

    /**
     * Synchronized so that concurrent first calls for the same name create one Tracker, and later
     * calls return the cached one. The name's value() is the tracking id passed to newTracker.
     */
    synchronized public Tracker getTracker(GoogleAnalyticsManager.TrackerName trackerName) {
        LogUtil.d("AHG@ debug CustomApplication getTracker() START");
        if (!mTrackers.containsKey(trackerName)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);

            Tracker t = analytics.newTracker(trackerName.value());
            mTrackers.put(trackerName, t);

            LogUtil.d("AHG@ debug CustomApplication getTracker() : OptOut : " + analytics.getAppOptOut());
            LogUtil.d("AHG@ debug CustomApplication getTracker() : DryRun : " + analytics.isDryRunEnabled());
        }
        return mTrackers.get(trackerName);
    }
}
