// Stand-in for the Solvoria platform SDK's Graph API (com.solvoria.android.sdk.graph.Graph):
// user().getMe() asks the sign-in service who is signed in (GET /api/graph/me with the site's
// sign-in cookie), picture().get(id, size) draws the user's icon from the id. Listeners run on the
// main thread.
package com.solvoria.android.sdk.graph;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;

import com.solvoria.android.sdk.common.Solvoria;
import com.solvoria.android.sdk.common.http.AsyncResponseListener;
import com.solvoria.android.sdk.common.http.HttpRequestException;
import com.solvoria.android.sdk.common.http.Response;
import com.solvoria.android.sdk.common.util.StringUtil;
import com.solvoria.android.sdk.graph.dto.User;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class Graph {

    private static final String TAG = "SolvoriaGraph";
    private static final String SITE_URL = "https://game.poti.example/";
    private static final String ME_URL = SITE_URL + "api/graph/me";

    private Graph() {
    }

    public static Api api() {
        return new Api();
    }

    public static final class Api {

        Api() {
        }

        public UserApi user() {
            return new UserApi();
        }

        public PictureApi picture() {
            return new PictureApi();
        }
    }

    public static final class UserApi {

        UserApi() {
        }

        /** The user signed in on the site; fails with the answer's status (401: nobody signed in). */
        public Request<User> getMe() {
            final String userAgent = Solvoria.getUserAgent();
            final String cookie = CookieManager.getInstance().getCookie(SITE_URL);
            return new Request<User>() {
                @Override
                User load() throws HttpRequestException, JSONException {
                    JSONObject json = new JSONObject(get(ME_URL, userAgent, cookie));
                    User user = new User();
                    user.id = json.optString("id", null);
                    user.name = json.optString("name", null);
                    user.birthday = json.optString("birthday", null);
                    user.gender = json.optString("gender", null);
                    user.locale = json.optString("locale", null);
                    return user;
                }
            };
        }
    }

    public static final class PictureApi {

        PictureApi() {
        }

        /** A size x size icon in a colour computed from the user id; fails for a blank id. */
        public Request<Bitmap> get(final String id, final int size) {
            return new Request<Bitmap>() {
                @Override
                Bitmap load() throws HttpRequestException {
                    if (StringUtil.isBlank(id) || size <= 0) {
                        throw new HttpRequestException(400, "picture: id=" + id + ", size=" + size);
                    }
                    response = new Response(200, "picture " + id + " " + size);
                    int hash = id.hashCode();
                    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.rgb((hash >> 16) & 0xff, (hash >> 8) & 0xff, hash & 0xff));
                    return bitmap;
                }
            };
        }
    }

    /** One call of the API, run on a background thread. */
    public abstract static class Request<T> {

        /** The raw answer of the last load. */
        Response response;

        Request() {
        }

        abstract T load() throws HttpRequestException, JSONException;

        public void executeAsync(final AsyncResponseListener<T> listener) {
            final Handler main = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final T result = load();
                        Log.d(TAG, "success: " + response);
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(result, response);
                            }
                        });
                    } catch (final HttpRequestException e) {
                        fail(main, listener, e);
                    } catch (JSONException e) {
                        fail(main, listener, new HttpRequestException(200, e.toString()));
                    }
                }
            }, "Solvoria-Graph").start();
        }

        private void fail(Handler main, final AsyncResponseListener<T> listener, final HttpRequestException e) {
            Log.w(TAG, "failure: status=" + e.getStatusCode() + " " + e.getMessage());
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(e);
                }
            });
        }

        /** GET with the sign-in cookie; a non-2xx answer or no answer becomes HttpRequestException. */
        String get(String url, String userAgent, String cookie) throws HttpRequestException {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("User-Agent", userAgent);
                if (cookie != null) {
                    connection.setRequestProperty("Cookie", cookie);
                }
                int status = connection.getResponseCode();
                InputStream in = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
                String body = read(in);
                if (status < 200 || status >= 300) {
                    throw new HttpRequestException(status, body.isEmpty() ? connection.getResponseMessage() : body);
                }
                response = new Response(status, body);
                return body;
            } catch (IOException e) {
                // The exception's class name stays in the message (callers look for "SSLHandshakeException").
                throw new HttpRequestException(0, e.toString());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        private static String read(InputStream in) throws IOException {
            if (in == null) {
                return "";
            }
            try (InputStream stream = in) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = stream.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        }
    }
}
