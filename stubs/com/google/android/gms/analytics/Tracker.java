// Stand-in for Google Play services' Analytics tracker (com.google.android.gms.analytics.Tracker):
// keeps the screen name and records every hit it sends (with the screen name as "&cd"), readable
// through getSentHits; nothing is sent while the app is opted out.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private static final String TAG = "GAv4";

    private final GoogleAnalytics mAnalytics;
    private final String mConfigName;
    private final List<Map<String, String>> mSentHits = new ArrayList<Map<String, String>>();
    private String mScreenName;

    Tracker(GoogleAnalytics analytics, String configName) {
        mAnalytics = analytics;
        mConfigName = configName;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> params) {
        if (mAnalytics.getAppOptOut()) {
            Log.d(TAG, mConfigName + ": opted out, hit dropped " + params);
            return;
        }
        Map<String, String> hit = new HashMap<String, String>(params);
        if (mScreenName != null) {
            hit.put("&cd", mScreenName);
        }
        synchronized (mSentHits) {
            mSentHits.add(hit);
        }
        Log.d(TAG, mConfigName + ": sent " + hit);
    }

    /** The hits sent so far, oldest first. */
    public List<Map<String, String>> getSentHits() {
        synchronized (mSentHits) {
            return Collections.unmodifiableList(new ArrayList<Map<String, String>>(mSentHits));
        }
    }
}
