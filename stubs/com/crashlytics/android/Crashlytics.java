// Stand-in for the Crashlytics kit (com.crashlytics.android.Crashlytics): getInstance() gives the kit
// Fabric started (or one made on first use), whose core records every exception logged, readable
// through core.getLoggedExceptions.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";
    private static Crashlytics sInstance;

    public final Core core = new Core();

    public static synchronized Crashlytics getInstance() {
        // Made on first use here; the real getInstance goes through Fabric and throws before
        // Fabric is initialized.
        if (sInstance == null) {
            sInstance = new Crashlytics();
        }
        return sInstance;
    }

    @Override
    protected void onStart(Context context) {
        synchronized (Crashlytics.class) {
            sInstance = this;
        }
        Log.d(TAG, "started for " + context.getPackageName());
    }

    /** The crash-report core: non-fatal exceptions logged by the app. */
    public static class Core {

        private final List<Throwable> mLogged = new ArrayList<Throwable>();

        public void logException(Throwable throwable) {
            synchronized (mLogged) {
                mLogged.add(throwable);
            }
            Log.e(TAG, "logException", throwable);
        }

        /** The exceptions logged so far, oldest first. */
        public List<Throwable> getLoggedExceptions() {
            synchronized (mLogged) {
                return Collections.unmodifiableList(new ArrayList<Throwable>(mLogged));
            }
        }
    }
}
