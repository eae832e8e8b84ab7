// Stand-in for the Solvoria platform SDK's tracking engine (com.solvoria.android.sdk.common.track.TrackLogic),
// driven by the given SolvoriaTracker: a track is sent as GET https://track.example/track?<params> on a
// background thread, a saved track waits in a pool (in memory) until sendPooledTracks sends it, and
// destroy drops the pool.
package com.solvoria.android.sdk.common.track;

import android.content.Context;
import android.util.Log;

import com.solvoria.android.sdk.common.Solvoria;
import com.solvoria.android.sdk.common.exception.UninitializedException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.HttpsURLConnection;

class TrackLogic {

    private static final String TAG = "SolvoriaTrack";
    private static final String TRACK_URL = "https://track.example/track";

    private final String mUserAgent;
    private final List<Map<String, String>> mPool = new ArrayList<Map<String, String>>();
    private final ExecutorService mSender = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "Solvoria-Track");
            thread.setDaemon(true);
            return thread;
        }
    });

    TrackLogic(Context context, Solvoria solvoria) {
        if (context == null || solvoria == null) {
            throw new UninitializedException();
        }
        mUserAgent = Solvoria.getUserAgent();
    }

    void sendTrack(Map<String, String> params) {
        final Map<String, String> track = new TreeMap<String, String>(params);
        mSender.execute(new Runnable() {
            @Override
            public void run() {
                send(track);
            }
        });
    }

    void saveTrack(Map<String, String> params) {
        synchronized (mPool) {
            mPool.add(new TreeMap<String, String>(params));
            Log.d(TAG, "saved, pool size " + mPool.size());
        }
    }

    void sendPooledTracks() {
        List<Map<String, String>> pooled;
        synchronized (mPool) {
            pooled = new ArrayList<Map<String, String>>(mPool);
            mPool.clear();
        }
        for (Map<String, String> track : pooled) {
            sendTrack(track);
        }
    }

    void destroy() {
        synchronized (mPool) {
            Log.d(TAG, "destroy, dropping " + mPool.size() + " pooled tracks");
            mPool.clear();
        }
        mSender.shutdown();
    }

    private void send(Map<String, String> track) {
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(TRACK_URL + "?" + query(track)).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("User-Agent", mUserAgent);
            Log.d(TAG, "sent " + track + " -> " + connection.getResponseCode());
        } catch (IOException e) {
            Log.w(TAG, "not sent " + track, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String query(Map<String, String> track) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : track.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        return query.toString();
    }
}
