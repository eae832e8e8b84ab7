package com.solvoria.android.sdk.common.track;

import android.content.Context;
import android.os.Build;

import com.solvoria.android.sdk.common.Solvoria;
import com.solvoria.android.sdk.common.exception.UninitializedException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Sends and saves tracks.
 */
public class SolvoriaTracker {

    public static final String QUERY_PARAM_TIME_ZONE = "tz";
    public static final String QUERY_PARAM_LANGUAGE = "lang";
    public static final String QUERY_PARAM_PLATFORM = "platform";
    public static final String QUERY_PARAM_ACTION = "action";
    public static final String QUERY_PARAM_OPTION = "option";
    public static final String QUERY_PARAM_URL = "url";
    public static final String QUERY_PARAM_REFERRER = "referrer";

    // ===================================
    // Public Method
    // ===================================
    /**
     * Returns the singleton instance.
     *
     * @return SolvoriaTracker
     */
    static synchronized SolvoriaTracker getInstance() {
        // Only this accessor creates the instance, and it is synchronized so concurrent first
        // calls share one tracker.
        if (sInstance == null) {
            sInstance = new SolvoriaTracker();
        }
        return sInstance;
    }

    public static void open(Context context, Solvoria solvoria) {
        getInstance().internalOpen(context, solvoria);
    }

    /**
     * Closes the tracker and releases its resources.
     */
    public static void close() {
        getInstance().internalClose();
    }

    /**
     * Sends all tracks saved locally.
     */
    public static void dispatch() {
        getInstance().internalSendPooledTracks();
    }

    /**
     * Create a Builder for saving or sending a track.
     *
     * @return Builder
     */
    public static Builder track() {
        return new Builder();
    }

    // ===================================
    // Constructor
    // ===================================
    private SolvoriaTracker() {}

    // ===================================
    // Private Method
    // ===================================
    private void internalOpen(Context context, Solvoria solvoria) {
        // Opening while already open does nothing, so the first context and Solvoria passed stay in
        // use until close.
        synchronized (sLock) {
            if (!mIsOpen) {
                // A leftover TrackLogic is destroyed before it is replaced, so two instances never
                // run at once.
                if (mTrackLogic != null) {
                    mTrackLogic.destroy();
                }
                mTrackLogic = new TrackLogic(context, solvoria);
                mIsOpen = true;
            }
        }
    }

    private void internalClose() {
        synchronized (sLock) {
            // Closing when not open does nothing, so repeated close calls are harmless.
            if (mIsOpen) {
                mTrackLogic.destroy();
                mTrackLogic = null;
                mIsOpen = false;
            }
        }
    }

    /**
     * Will send all the tracks that have been saved locally.
     */
    void internalSendPooledTracks() {
        synchronized (sLock) {
            // With tracking off, the call is dropped silently even if the tracker was never opened.
            if (mIsTrack) {
                // Tracking is on but open was never called, so mTrackLogic would be null here.
                if (!mIsOpen) {
                    throw new UninitializedException();
                }
                mTrackLogic.sendPooledTracks();
            }
        }
    }

    /**
     * The track will be sent.
     *
     * @param params request query params
     */
    void internalSendTrack(Map<String, String> params) {
        synchronized (sLock) {
            if (mIsTrack) {
                if (!mIsOpen) {
                    throw new UninitializedException();
                }
                mTrackLogic.sendTrack(params);
            }
        }
    }

    /**
     * The track will be saved locally.
     *
     * @param params request query params
     */
    void internalSaveTrack(Map<String, String> params) {
        synchronized (sLock) {
            if (mIsTrack) {
                if (!mIsOpen) {
                    throw new UninitializedException();
                }
                mTrackLogic.saveTrack(params);
            }
        }
    }

    // ===================================
    // Variables
    // ===================================
    private static final Object sLock = new Object();
    private static SolvoriaTracker sInstance;
    private TrackLogic mTrackLogic;
    private boolean mIsOpen = false;
    /**
     * Nothing shown ever sets this to false, so the open check in the internal methods always
     * runs.
     */
    private boolean mIsTrack = true;

    /**
     * Builder used for sending and saving a track.
     */
    public static class Builder {

        Builder() {
            // Defaults are computed once per Builder, so time zone and locale changes after
            // creation are not picked up.
            mParams = createDefaultTrackParams();
        }

        /**
         * Set the track request query params.
         *
         * @param params request query params
         * @return Builder
         */
        public Builder params(Map<String, String> params) {
            // Null or empty maps are ignored, and the entries that are merged can overwrite the
            // defaults.
            if (params != null && !params.isEmpty()) {
                mParams.putAll(params);
            }
            return this;
        }

        /**
         * Sets a single parameter of the track.
         *
         * @param key request query params
         * @param value request query params
         * @return Builder
         */
        public Builder param(String key, String value) {
            // Any key may be set, including tz, lang or platform, which replaces that default.
            mParams.put(key, value);
            return this;
        }

        /**
         * Sets the action parameter of the track query.
         *
         * @param action action
         * @return Builder
         */
        public Builder action(String action) {
            mParams.put(QUERY_PARAM_ACTION, action);
            return this;
        }

        /**
         * Sets the option parameters of the track query.
         *
         * @param option option
         * @return Builder
         */
        public Builder option(String option) {
            mParams.put(QUERY_PARAM_OPTION, option);
            return this;
        }

        /**
         * Sets the url parameter of the track query.
         *
         * @param url url
         * @return Builder
         */
        public Builder url(String url) {
            mParams.put(QUERY_PARAM_URL, url);
            return this;
        }

        /**
         * Sets the referrer parameter of the track query.
         *
         * @param referrer referrer
         * @return Builder
         */
        public Builder referrer(String referrer) {
            mParams.put(QUERY_PARAM_REFERRER, referrer);
            return this;
        }

        /**
         * The track will be saved locally.
         */
        public void save() {
            getInstance().internalSaveTrack(mParams);
        }

        /**
         * The track will be sent.
         */
        public void send() {
            getInstance().internalSendTrack(mParams);
        }

        private Map<String, String> createDefaultTrackParams() {
            Map<String, String> params = new HashMap<String, String>();
            // Set the time zone
            int timeZoneOffset = TimeZone.getDefault().getRawOffset();
            // The raw offset is in milliseconds, so UTC+9 gives 32400000 / 1000 / 60 = 540. The
            // raw offset leaves out daylight saving time.
            String timeZoneMinutes = String.valueOf(timeZoneOffset != 0 ? timeZoneOffset / 1000 / 60 : timeZoneOffset);
            params.put(QUERY_PARAM_TIME_ZONE, timeZoneMinutes);
            // Set the language
            params.put(QUERY_PARAM_LANGUAGE, Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());
            // Set the OS information
            params.put(QUERY_PARAM_PLATFORM, "Android" + Build.VERSION.RELEASE);
            return params;
        }

        private Map<String, String> mParams;
    }
}
