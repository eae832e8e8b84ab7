// Stand-in for the AGP window SDK (jp.co.cyberagent.agp.AGPManager): init remembers the user's
// session, the window calls record what was opened ("url:<url>", "auth:<gameCode>/<asUserId>"),
// readable through getOpenedWindows. The auth window needs a valid init (non-blank token, expiry
// ahead); otherwise the callback gets {"statusCode":..,"message":..}.
package jp.co.cyberagent.agp;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class AGPManager {

    private static final String TAG = "AGP";
    private static AGPManager sInstance;
    private static String sUserAgent;

    public static boolean _isHardwareAccelerated;

    private final List<String> mOpenedWindows = new ArrayList<String>();
    private boolean mInitialized;
    private String mAsUserId;
    private String mAccessToken;
    private String mExpireDate;
    private String mGameCode;

    public static synchronized AGPManager getInstance() {
        if (sInstance == null) {
            sInstance = new AGPManager();
        }
        return sInstance;
    }

    public static void setUserAgent(String userAgent) {
        sUserAgent = userAgent;
    }

    public synchronized void init(String asId, String asUserId, String accessToken, String expireDate,
            String gameCode, String bundleId, int debugFlag, Activity activity) {
        mAsUserId = asUserId;
        mAccessToken = accessToken;
        mExpireDate = expireDate;
        mGameCode = gameCode;
        mInitialized = true;
        Log.d(TAG, "init asId=" + asId + " asUserId=" + asUserId + " expireDate=" + expireDate + " gameCode=" + gameCode
                + " bundleId=" + bundleId + " debug=" + debugFlag + " activity=" + activity.getClass().getName());
    }

    public synchronized void openAgpUrlWindow(String url) {
        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "openAgpUrlWindow: no url");
            return;
        }
        open("url:" + url);
    }

    public synchronized void openAgpAuthWindow(final AsyncCallback callback) {
        String error = null;
        int status = 401;
        if (!mInitialized) {
            status = 400;
            error = "AGPManager is not initialized";
        } else if (TextUtils.isEmpty(mAccessToken)) {
            error = "access token is blank";
        } else if (isExpired(mExpireDate)) {
            error = "access token expired at " + mExpireDate;
        }
        if (error == null) {
            open("auth:" + mGameCode + "/" + mAsUserId);
            return;
        }
        final String result = errorJson(status, error);
        Log.w(TAG, "openAgpAuthWindow: " + result);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onPostExecute(result);
            }
        });
    }

    public synchronized void destroy() {
        Log.d(TAG, "destroy");
        mInitialized = false;
        mAccessToken = null;
    }

    /** The windows opened so far, oldest first. */
    public synchronized List<String> getOpenedWindows() {
        return Collections.unmodifiableList(new ArrayList<String>(mOpenedWindows));
    }

    private void open(String window) {
        mOpenedWindows.add(window);
        Log.d(TAG, "opened " + window + " hwa=" + _isHardwareAccelerated + " ua=" + sUserAgent);
    }

    private static boolean isExpired(String expireDate) {
        if (expireDate == null) {
            return true;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return !format.parse(expireDate).after(new Date());
        } catch (ParseException e) {
            return true;
        }
    }

    private static String errorJson(int status, String message) {
        try {
            return new JSONObject().put("statusCode", status).put("message", message).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
