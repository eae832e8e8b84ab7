// Stand-in for the GpNoti push SDK (jp.melvoza.game.common.gpnoti.GpNoti): initialize remembers the
// game and server, register gets the GCM registration id (through GoogleCloudMessaging) and
// registers the client, and the user id, tags and events are kept (getTags, getTrackedEvents) and
// logged. Tags and events before initialize are dropped with a warning.
package jp.melvoza.game.common.gpnoti;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import jp.melvoza.game.common.gpnoti.model.Environment;

public class GpNoti {

    private static final String TAG = "GpNoti";
    private static GpNoti sInstance;

    private final Logger mLogger = Logger.getLogger(TAG);
    private final Map<String, String> mTags = new LinkedHashMap<String, String>();
    private final List<String> mEvents = new ArrayList<String>();
    private Context mContext;
    private String mGameCode;
    private String mUserAgent;
    private String mRegistrationId;
    private String mUserId;

    public static synchronized GpNoti getInstance() {
        if (sInstance == null) {
            sInstance = new GpNoti();
        }
        return sInstance;
    }

    public synchronized void initialize(Context context, String apiUrl, String gameCode, String gameKey,
            String gameSecret, Environment environment, boolean debug) {
        if (TextUtils.isEmpty(gameCode) || TextUtils.isEmpty(gameKey) || TextUtils.isEmpty(gameSecret)) {
            mLogger.warning("initialize: game code, key and secret are needed");
            return;
        }
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mGameCode = gameCode;
        Log.d(TAG, "initialize " + gameCode + " at " + apiUrl + " (" + environment + ", debug=" + debug + ")");
    }

    public synchronized void setUserAgent(String userAgent) {
        mUserAgent = userAgent;
    }

    /** Gets the GCM registration id for the sender in the background and registers this client. */
    public void register(final String senderId) {
        final Context context;
        synchronized (this) {
            context = mContext;
        }
        if (context == null) {
            mLogger.warning("register: not initialized");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    registerClient(GoogleCloudMessaging.getInstance(context).register(senderId));
                } catch (IOException e) {
                    mLogger.warning("register: " + e);
                }
            }
        }, "GpNoti-register").start();
    }

    public synchronized void registerClient(String registrationId) {
        if (mGameCode == null || TextUtils.isEmpty(registrationId)) {
            mLogger.warning("registerClient: not initialized or no registration id");
            return;
        }
        mRegistrationId = registrationId;
        Log.d(TAG, "client " + registrationId + " registered for " + mGameCode + " ua=" + mUserAgent);
    }

    public synchronized void setUserId(String userId) {
        mUserId = userId;
        Log.d(TAG, "userId=" + userId);
    }

    public synchronized String getUserId() {
        return mUserId;
    }

    /** Whether the registered client carries this user id. */
    public synchronized boolean isSetUserId(String userId) {
        return mRegistrationId != null && userId != null && userId.equals(mUserId);
    }

    public synchronized void trackEvent(String name) {
        if (mGameCode == null) {
            mLogger.warning("trackEvent before initialize: " + name);
            return;
        }
        mEvents.add(name);
        Log.d(TAG, "event " + name);
    }

    public synchronized void setTag(String name, String value) {
        if (mGameCode == null) {
            mLogger.warning("setTag before initialize: " + name);
            return;
        }
        mTags.put(name, value);
        Log.d(TAG, "tag " + name + "=" + value);
    }

    /** The tags set so far, by name. */
    public synchronized Map<String, String> getTags() {
        return Collections.unmodifiableMap(new LinkedHashMap<String, String>(mTags));
    }

    /** The events tracked so far, oldest first. */
    public synchronized List<String> getTrackedEvents() {
        return Collections.unmodifiableList(new ArrayList<String>(mEvents));
    }

    public Logger getLogger() {
        return mLogger;
    }
}
