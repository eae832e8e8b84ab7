// Stand-in for Google Play services' GCM client (com.google.android.gms.gcm.GoogleCloudMessaging):
// register gives a registration id computed from the sender id and the app package (remembered per
// sender), getMessageType reads the "message_type" extra of a received GCM intent.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static final String TAG = "GCM";
    private static GoogleCloudMessaging sInstance;

    private final String mPackageName;
    /** sender id -> registration id */
    private final Map<String, String> mRegistrations = new HashMap<String, String>();

    private GoogleCloudMessaging(Context context) {
        mPackageName = context.getPackageName();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return sInstance;
    }

    /** Blocking, as the real call is: the registration id for this app and sender. */
    public synchronized String register(String senderId) throws IOException {
        // No main-thread check here; the real register throws IOException("MAIN_THREAD") on the
        // main thread and takes several sender ids.
        if (TextUtils.isEmpty(senderId) || !TextUtils.isDigitsOnly(senderId)) {
            throw new IOException("INVALID_SENDER: " + senderId);
        }
        String registrationId = mRegistrations.get(senderId);
        if (registrationId == null) {
            registrationId = "APA91" + digest(mPackageName + ":" + senderId);
            mRegistrations.put(senderId, registrationId);
        }
        Log.d(TAG, "register " + senderId + " -> " + registrationId);
        return registrationId;
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }

    private static String digest(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
