// Stand-in for the ad/analytics SDK's LTV manager (jp.peldeVan.android.LtvManager): collects
// parameters and records each LTV conversion with them ("ltv <id> [uid=..] params={..}") in
// AdManager's record.
package jp.peldeVan.android;

import java.util.Map;
import java.util.TreeMap;

public class LtvManager {

    private final AdManager mAdManager;
    private final Map<String, String> mParams = new TreeMap<String, String>();

    public LtvManager(AdManager adManager) {
        mAdManager = adManager;
    }

    public synchronized void addParam(String key, String value) {
        mParams.put(key, value);
    }

    public synchronized void clearParam() {
        mParams.clear();
    }

    public synchronized void sendLtvConversion(int conversionId) {
        AdManager.record("ltv " + conversionId + " app=" + mAdManager.getContext().getPackageName() + " params=" + mParams);
    }

    public synchronized void sendLtvConversion(int conversionId, String uid) {
        AdManager.record("ltv " + conversionId + " app=" + mAdManager.getContext().getPackageName() + " uid=" + uid + " params=" + mParams);
    }
}
