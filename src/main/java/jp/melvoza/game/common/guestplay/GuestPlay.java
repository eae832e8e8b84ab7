/*
 * Manages an anonymous guest account: it makes a random guest id, registers it with a server,
 * keeps it and a finished flag in private SharedPreferences, and later checks it or links it to a
 * regular user id. Settings come from the guestplay resource bundle when the class loads. Each
 * server call runs in a NetworkTask, which posts a form with the id, a timestamp and an optional
 * HMAC signature. The task stores returned cookies in the WebView CookieManager, maps the JSON
 * status to an HTTP code and hands it to the callback on the main thread.
 */
package jp.melvoza.game.common.guestplay;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class GuestPlay {
    private static final String PREFS_NAME = "guestIdAPI";
    private static final String PREFS_KEY_ID = "guestId";
    private static final String PREFS_KEY_FINISHED = "isFinished";
    /**
     * getBundle and getString throw MissingResourceException for a missing bundle or key. Because
     * this runs during class initialisation, the first use of any GuestPlay member then fails.
     */
    private static final ResourceBundle SETTINGS = ResourceBundle.getBundle("guestplay");
    private static final String GUEST_PLAY_URL = SETTINGS.getString("GUEST_PLAY_URL");
    private static final String BASE_URL = SETTINGS.getString("BASE_URL");
    /**
     * Endpoint URLs are plain concatenation, so BASE_URL must already end with its path separator.
     */
    private static final String REGISTER_URL = BASE_URL + "registerGuest";
    private static final String CHECK_URL = BASE_URL + "checkGuest";
    private static final String CONVERT_URL = BASE_URL + "convertGuestToRegularUser";
    private static final String GUEST_LOGIN_URL = BASE_URL + "guestLogin";
    private static final String LOGIN_URL = BASE_URL + "login";
    private static final String GUEST_PLAY_MENU_URL = BASE_URL + "guestPlayMenu";
    private static final String FINISH_HOOK_URL = BASE_URL + "finishGuestPlay";
    private static final String CONVERT_HOOK_URL = BASE_URL + "getGuestId";
    /**
     * parseBoolean yields true only for "true" in any letter case, so any other text turns signing
     * off.
     */
    private static final boolean USE_SIGNING = Boolean.parseBoolean(SETTINGS.getString("USE_SIGNING"));
    private static final String API_KEY = SETTINGS.getString("API_KEY");
    private static final String COOKIE_DOMAIN = SETTINGS.getString("COOKIE_DOMAIN");

    /**
     * Decides whether each request carries a Basic Authorization header built from the two
     * settings below.
     */
    private static final boolean GUEST_PLAY_IS_DEBUG = Boolean.parseBoolean(SETTINGS.getString("USE_SIGNING"));
    private static final String BASIC_AUTH_NAME = SETTINGS.getString("BASIC_AUTH_NAME");
    private static final String BASIC_AUTH_PASS = SETTINGS.getString("BASIC_AUTH_PASS");

    /**
     * Compared with Build.VERSION.SDK_INT to choose between URL-scoped and domain-scoped cookies.
     */
    private static final int GINGERBREAK_SDK_VERSION = 11;

    private GuestPlay() {
    }

    public static String getGuestPlayUrl() {
        return GUEST_PLAY_URL;
    }

    public static String getGuestPlayMenuUrl() {
        return GUEST_PLAY_MENU_URL;
    }

    public static String getGuestLoginUrl() {
        return GUEST_LOGIN_URL;
    }

    public static String getLoginUrl() {
        return LOGIN_URL;
    }

    public static String getFinishUrl() {
        return FINISH_HOOK_URL;
    }

    private static String getConvertGuestUrl() {
        return CONVERT_HOOK_URL;
    }

    /**
     * Each request needs a new instance, since an AsyncTask runs only once. The arguments are the
     * URL, the guest id and an optional user id, and the result is an HTTP-style status code.
     */
    private static class NetworkTask extends AsyncTask<String, Void, Integer> {
        private GuestPlayInterface callback;

        public NetworkTask(GuestPlayInterface callback) {
            // Assertions run only when enabled, so otherwise a null callback shows up later as a
            // NullPointerException in onPostExecute.
            assert callback != null;
            this.callback = callback;
        }

        @Override
        protected Integer doInBackground(final String... strings) {
            assert strings[0] != null;
            assert strings[1] != null;

            String urlString = strings[0];
            String guestId = strings[1];
            // Unix time in whole seconds.
            String now = String.valueOf(System.currentTimeMillis() / 1000L);
            // The TreeMap orders keys alphabetically (guestId, timestamp, userId), so the form
            // body and the signature payload list the same values in the same order.
            SortedMap<String, String> sortedParams = new TreeMap<String, String>();
            sortedParams.put("guestId", guestId);
            sortedParams.put("timestamp", now);
            // Only the three-argument call from convertGuestToRegularUser adds userId.
            if (strings.length == 3) {
                sortedParams.put("userId", strings[2]);
            }
            String post = createPostBody(sortedParams);
            StringBuilder sb = new StringBuilder(post);
            // The signature is appended without encoding after the encoded pairs, and hex digits
            // need none. Example: values abc, T and u1 give the payload abcTu1.
            if (USE_SIGNING) {
                sb.append("&signature=");
                sb.append(createSignature(createSignaturePayload(sortedParams)));
            }
            post = sb.toString();

            // Overwritten on every path below, and the early return for a non-200 reply skips it.
            int httpStatus = HttpURLConnection.HTTP_OK;
            HttpURLConnection conn = null;
            try {
                URL url = new URL(urlString);
                conn = (HttpURLConnection) url.openConnection();
                if (GUEST_PLAY_IS_DEBUG) {
                    // NO_WRAP keeps the Base64 text free of line breaks, which would otherwise end
                    // up inside the header value.
                    byte[] authSrc = (BASIC_AUTH_NAME + ":" + BASIC_AUTH_PASS).getBytes();
                    byte[] authEnc = Base64.encode(authSrc, Base64.NO_WRAP);
                    conn.setRequestProperty("Authorization", "Basic " + new String(authEnc, "UTF-8"));
                }
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setRequestProperty("Content-Encoding", "UTF-8");
                conn.setConnectTimeout(5000);
                // Enabling output makes HttpURLConnection send a POST carrying the body written
                // below.
                conn.setDoOutput(true);
                // The stream length is the byte count of the UTF-8 body.
                conn.setFixedLengthStreamingMode(post.getBytes("UTF-8").length);
                conn.getOutputStream().write(post.getBytes("UTF-8"));
                // A non-200 reply goes straight to onFailure as its own code, skipping cookies and
                // body, and the finally block still disconnects.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return conn.getResponseCode();
                }
                
                for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
                }

                List<String> cookies = conn.getHeaderFields().get("Set-Cookie");
                if (cookies != null) {
                    for (String s : cookies) {
                        CookieManager.getInstance().setAcceptCookie(true);
                        // On newer platforms, cookies containing gameAuthId are scoped to
                        // COOKIE_DOMAIN, while all others are stored against BASE_URL.
                        if (s.contains("gameAuthId")) {
                            // Older WebViews take the cookie by URL, newer ones by domain
                            if (Build.VERSION.SDK_INT < GINGERBREAK_SDK_VERSION) {
                                CookieManager.getInstance().setCookie(BASE_URL, s);
                            } else {
                                s = s + ";Path=/;Domain=" + COOKIE_DOMAIN;
                                CookieManager.getInstance().setCookie(COOKIE_DOMAIN, s);
                            }
                        } else {
                            CookieManager.getInstance().setCookie(BASE_URL, s);
                        }
                        // Flushes each cookie to persistent storage right after it is set.
                        CookieSyncManager.getInstance().sync();
                    }   
                }

                BufferedReader bReader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder json = new StringBuilder();
                String line;
                while ((line = bReader.readLine()) != null) {
                    // Lines are joined without newlines, which JSON parsing accepts.
                    json.append(line);
                }
                bReader.close();
                // A body that is not a JSON object throws JSONException and ends as 500 below.
                JSONObject jobj = new JSONObject(json.toString());
                // optString gives "" when status is absent, which falls to the final else. The two
                // success statuses map to 200, the two guest-id failures to 401, and anything else
                // to 500.
                if (jobj.optString("status").equals("GUEST_ID_REGISTER_SUCCESS")) {
                    httpStatus = HttpURLConnection.HTTP_OK;
                } else if (jobj.optString("status").equals("GUEST_ID_VALID_SUCCESS")) {
                    httpStatus = HttpURLConnection.HTTP_OK;
                } else if (jobj.optString("status").equals("GUEST_ID_VALID_FAILED")) {
                    httpStatus = HttpURLConnection.HTTP_UNAUTHORIZED;
                } else if (jobj.optString("status").equals("NOT_FOUND_GUEST_ID")) {
                    httpStatus = HttpURLConnection.HTTP_UNAUTHORIZED;
                } else {
                    httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR;
                }
            } catch (IOException e) {
                // Connection failures, timeouts and unreadable bodies all report 500, the same
                // code a server error gives.
                httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR;
            } catch (JSONException e) {
                httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return httpStatus;
        }

        @Override
        protected void onPostExecute(final Integer result) {
            // Runs on the main thread. The Integer is never null because doInBackground returns a
            // value on every path, so unboxing here cannot throw.
            if (result == HttpURLConnection.HTTP_OK) {
                callback.onSuccess();
            } else {
                callback.onFailure(result);
            }
        }
    }

    /**
     * Each call makes a fresh id and keeps it only if the server accepts it, so a failed
     * registration leaves any earlier stored id in place.
     */
    public static void registerGuest(final Context context, final GuestPlayInterface callback) {
        if (context == null || callback == null) {
            throw new NullPointerException();
        }

        if (Build.VERSION.SDK_INT < GINGERBREAK_SDK_VERSION) {
        }

        final String guestId = createGuestId();

        registerGuestIdAtRemote(guestId, new GuestPlayInterface() {
            @Override
            public void onSuccess() {
                // Storing before notifying lets the caller's onSuccess read the new id through
                // getGuestId.
                setGuestId(context, guestId);
                callback.onSuccess();
            }

            public void onFailure(final int httpStatus) {
                callback.onFailure(httpStatus);
            }
        });
    }

    private static void registerGuestIdAtRemote(final String guestId, final GuestPlayInterface callback) {
        assert guestId != null;
        assert callback != null;

        // Two arguments, so the request carries no userId.
        new NetworkTask(callback).execute(REGISTER_URL, guestId);
    }

    public static void loginGuest(final Context context, final GuestPlayInterface callback) {
        if (context == null || callback == null) {
            throw new NullPointerException();
        }

        // With no stored id this sends an empty guestId, and the server's status then decides
        // success or failure.
        new NetworkTask(callback).execute(CHECK_URL, getGuestId(context));
    }

    public static void convertGuestToRegularUser(final Context context, final String userId,
            final GuestPlayInterface callback) {
        if (context == null || userId == null || callback == null) {
            throw new NullPointerException();
        }

        // The user id goes in the form and, when signing is on, in the signature payload.
        new NetworkTask(callback).execute(CONVERT_URL, getGuestId(context), userId);
    }

    public static boolean hasActiveGuestId(final Context context) {
        if (context == null) {
            throw new NullPointerException();
        }
        // True only when a non-empty id is stored and finishGuestPlay has not been called.
        return hasGuestId(context) && !isFinished(context);
    }

    private static boolean hasGuestId(final Context context) {
        if (context == null) {
            throw new NullPointerException();
        }
        return !"".equals(getGuestId(context));
    }

    public static String getGuestId(final Context context) {
        if (context == null) {
            throw new NullPointerException();
        }
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The empty string is the no-guest marker that hasGuestId tests for.
        return settings.getString(PREFS_KEY_ID, "");
    }

    private static void setGuestId(final Context context, final String guestId) {
        assert context != null;
        assert guestId != null;

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREFS_KEY_ID, guestId);
        // commit writes synchronously on the calling thread, which is the main thread when reached
        // from registerGuest's success callback.
        editor.commit();
    }

    public static void finishGuestPlay(final Context context) {
        if (context == null) {
            throw new NullPointerException();
        }
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Nothing here clears this flag and setGuestId leaves it alone, so once it is set,
        // hasActiveGuestId stays false even after a new registration.
        editor.putBoolean(PREFS_KEY_FINISHED, true);
        editor.commit();
    }

    public static boolean isFinished(final Context context) {
        assert context != null;

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(PREFS_KEY_FINISHED, false);
    }

    private static String createGuestId() {
        Date nowDate = new Date();
        // A 36-character UUID followed by the 12 digits of the date pattern, 48 characters in all.
        // The random UUID keeps ids made in the same minute apart.
        return "" + UUID.randomUUID() + DateFormat.format("yyyyMMddhhmm", nowDate);
    }

    public static void setGuestCookie(Context context) {
        // Sends the stored guest id to pages under BASE_URL, and with no id stored the cookie
        // value is empty.
        CookieManager.getInstance().setCookie(BASE_URL, "guestId=" + GuestPlay.getGuestId(context) + ";Path=/");
        CookieSyncManager.getInstance().sync();
    }

    public static void deleteAuthCookie() {
        // Uses the same version split and scope that NetworkTask uses when setting gameAuthId, so
        // the expiring write targets that same cookie.
        if (Build.VERSION.SDK_INT < GINGERBREAK_SDK_VERSION) {
            String c = "gameAuthId=;Expires=0";
            CookieManager.getInstance().setCookie(BASE_URL, c);
        } else {
            String c = "gameAuthId=;Path=/;Domain=" + COOKIE_DOMAIN + ";Expires=0";
            CookieManager.getInstance().setCookie(COOKIE_DOMAIN, c);
        }
        CookieSyncManager.getInstance().sync();
    }

    private static String createSignature(final String payload) {
        assert payload != null;
        String ret = "";
        try {
            // The API key's UTF-8 bytes are the HMAC-SHA256 key, and the 32-byte digest becomes 64
            // lowercase hex characters.
            SecretKeySpec secretkey = new SecretKeySpec(API_KEY.getBytes("UTF-8"), "HmacSHA256");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(secretkey);
            byte[] encrypted = mac.doFinal(payload.getBytes("UTF-8"));
            ret = toHex(encrypted);
        } catch (Exception e) {
        }
        // Any failure leaves the empty string, so the request is sent with an empty signature
        // value.
        return ret;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff stops sign extension, so byte -1 becomes 255 and prints as ff
            // rather than as a negative number.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static String createPostBody(SortedMap<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // The separator goes before every pair except the first, so there is no leading or
            // trailing &.
            if (sb.length() != 0) {
                sb.append("&");
            }
            // Keys and values are URL-encoded (UTF-8) before they are joined.
            sb.append(Uri.encode(entry.getKey())).append("=").append(Uri.encode(entry.getValue()));
        }
        return sb.toString();
    }

    private static String createSignaturePayload(SortedMap<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Only values are joined, without keys or separators.
            sb.append(entry.getValue());
        }
        return sb.toString();
    }
}
