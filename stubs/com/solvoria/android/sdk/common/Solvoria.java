// Stand-in for the Solvoria platform SDK's entry point (com.solvoria.android.sdk.common.Solvoria):
// create/destroy around the application, the SDK user agent computed from the app's package and
// version, and the OAuth part (client id from the app package; logout removes the sign-in cookies).
package com.solvoria.android.sdk.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.webkit.CookieManager;

import com.solvoria.android.sdk.common.exception.SolvoriaException;
import com.solvoria.android.sdk.common.exception.UninitializedException;

public final class Solvoria {

    private static final String TAG = "Solvoria";

    private static Solvoria sInstance;

    private final String mUserAgent;
    private final OAuth mOAuth;

    private Solvoria(Context context) {
        String packageName = context.getPackageName();
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "0";
        }
        mUserAgent = "Solvoria/" + packageName + "/" + versionName + " Android/" + Build.VERSION.RELEASE;
        mOAuth = new OAuth(packageName + ".solvoria");
    }

    /** Starts the SDK for the application; the instance is kept until destroy. */
    public static synchronized Solvoria create(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sInstance = new Solvoria(app);
        Log.d(TAG, "create: " + sInstance.mUserAgent);
        return sInstance;
    }

    public static synchronized void destroy() {
        Log.d(TAG, "destroy");
        sInstance = null;
    }

    public static String getUserAgent() {
        return instance().mUserAgent;
    }

    public static OAuth oAuth() {
        return instance().mOAuth;
    }

    private static synchronized Solvoria instance() {
        if (sInstance == null) {
            throw new UninitializedException();
        }
        return sInstance;
    }

    /** Result of an SDK call, answered on the main thread. */
    public interface Callback<T> {

        void onSuccess(T result);

        void onFailure(SolvoriaException exception);
    }

    /** The sign-in part of the SDK. */
    public static final class OAuth {

        private final String mClientId;

        OAuth(String clientId) {
            mClientId = clientId;
        }

        public String getClientId() {
            return mClientId;
        }

        /** Signs out: the sign-in cookies are removed, then onSuccess runs on the main thread. */
        public void logout(FragmentManager fragmentManager, final Callback<Void> callback) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookies(null);
            cookieManager.flush();
            Log.d(TAG, "logout: sign-in cookies removed");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(null);
                }
            });
        }
    }
}
