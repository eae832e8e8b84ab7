/*
 * Sends purchase-related JSON POST requests to a server and hands the parsed replies to a listener
 * as an array of PurchaseApiResponse. create() must run first: it sets up PurchaseUrl with an
 * environment and stores the user agent, and the constructor throws UninitializedException until
 * PurchaseUrl reports it has been created. Each public request method passes one NativeApi
 * constant to nativeApi, which builds headers and body, asks PurchaseUrl for the endpoint and
 * picks the HTTP or HTTPS path by URL scheme. Either path runs an AsyncTask that writes the body
 * with retries, reads the reply and turns it into a JSONArray on a worker thread. onPostExecute
 * then converts that array into PurchaseApiResponse objects and calls onInternalFinished.
 */
package jp.melvoza.game.android.purchase.api;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import jp.melvoza.game.android.purchase.AHGPurchase;
import jp.melvoza.game.android.purchase.StatusCode;
import jp.melvoza.game.android.purchase.exception.UninitializedException;
import jp.melvoza.game.android.purchase.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Purchase API
 *
 */
public class PurchaseApi {

    /**
     * Used as the log tag throughout and as the first argument of UninitializedException in the
     * constructor.
     */
    public static final String TAG = PurchaseApi.class.getSimpleName();

    /**
     * Static, so every instance shares it. Only create() assigns it, and only with a non-empty
     * value; until then the connection builders add no User-Agent header.
     */
    private static String _userAgent;
    private static final String HTTP_SCHEME = "http://";
    private static final String HTTPS_SCHEME = "https://";
    private static final String HTTP_METHOD_GET = "GET";
    private static final String HTTP_METHOD_POST = "POST";
    /**
     * Retry limit shared by both response-code helpers. Counting starts at 0 and the helpers retry
     * while the count is below 3, so there are up to four attempts: at counts 0, 1, 2 and 3.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * Substring looked for in IOException messages. A match turns the failure into a
     * network-access error entry instead of a Crashlytics report.
     */
    private final String ASSOCIATE_HOSTNAME_ERROR_MESSAGE = "No address associated with hostname";

    /**
     * Keys handed to PurchaseUrl.apiUrl to choose the endpoint; each public request method below
     * passes a single constant.
     */
    enum NativeApi {
        NATIVEAPI_PRODUCT_LIST,
        NATIVEAPI_ACCOUNT_INFO,
        NATIVEAPI_CHECK_PURCHASE_LIMIT,
        NATIVEAPI_SECURITY_KEY,
        NATIVEAPI_GRANT_BILLING_COIN,
        NATIVEAPI_RE_GRANT_BILLING_COIN,
        NATIVEAPI_REGISTER_PURCHASE_DATA,
    }

    /**
     * Constructor
     *
     * @throws UninitializedException this exception occurs when Not Created
     */
    public PurchaseApi() throws UninitializedException {
        // isCreated reads PurchaseUrl's state, so an instance can only be built after create() has
        // set that state up.
        if (!isCreated()) {
            throw new UninitializedException(TAG, "Not Created.");
        }
    }

    /**
     * Create Class
     *
     * @param environment
     * @param userAgent
     */
    public static void create(@NonNull AHGPurchase.Environment environment, @NonNull String userAgent) {
        // The environment is stored in PurchaseUrl, which apiUrl later consults when resolving an
        // endpoint.
        PurchaseUrl.create(environment);
        // An empty user agent keeps whatever value an earlier create() stored.
        if (!TextUtils.isEmpty(userAgent)) {
            _userAgent = userAgent;
        }
    }

    /**
     * Returns the environment PurchaseUrl currently reports, as given to create().
     */
    public static AHGPurchase.Environment environment() {
        return PurchaseUrl.environment();
    }

    /**
     * Whether the environment is production.
     *
     * @return true if the environment is production. otherwise false.
     */
    public static boolean isProduction() {
        // Enum constants are singletons, so the identity comparison is enough.
        if (PurchaseUrl.environment() == AHGPurchase.Environment.PRODUCTION) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Destroy Class
     */
    public static void destroy() {
        // Only PurchaseUrl is reset; the static _userAgent keeps its value, so a later create()
        // with an empty user agent still sends the old one.
        PurchaseUrl.destroy();
    }

    /**
     * Class has been Created.
     *
     * @return true if Class has been Created. otherwise false.
     */
    public boolean isCreated() {
        return PurchaseUrl.isCreated();
    }

    /**
     * 商品購入の上限を判定
     * ユーザーが該当商品を購入可能かどうか
     *
     * @param purchaseRequest
     * @param callback
     */
    public void purchaseLimit(PurchaseApiRequest purchaseRequest
            , AHGPurchase.AHGPurchaseListener<PurchaseApiResponse[]> callback) {
        // false selects object mode: the reply body is parsed as one JSON object and wrapped in a
        // one-element array.
        nativeApi(NativeApi.NATIVEAPI_CHECK_PURCHASE_LIMIT, purchaseRequest, callback, false);
    }

    /**
     * ボーナスコイン残高取得
     *
     * @param purchaseRequest
     * @param callback
     */
    public void accountInfo(PurchaseApiRequest purchaseRequest
            , AHGPurchase.AHGPurchaseListener<PurchaseApiResponse[]> callback) {
        // Object mode, like purchaseLimit.
        nativeApi(NativeApi.NATIVEAPI_ACCOUNT_INFO, purchaseRequest, callback, false);
    }

    /**
     * 商品リストを取得
     *
     * @param purchaseRequest
     * @param callback
     */
    public void productList(PurchaseApiRequest purchaseRequest
            , AHGPurchase.AHGPurchaseListener<PurchaseApiResponse[]> callback) {
        // Object mode, like purchaseLimit.
        nativeApi(NativeApi.NATIVEAPI_PRODUCT_LIST, purchaseRequest, callback, false);
    }

    /**
     * セキュリティキーを取得
     *
     * @param purchaseRequest
     * @param callback
     */
    public void securityKey(PurchaseApiRequest purchaseRequest
            , AHGPurchase.AHGPurchaseListener<PurchaseApiResponse[]> callback) {
        // Object mode, like purchaseLimit.
        nativeApi(NativeApi.NATIVEAPI_SECURITY_KEY, purchaseRequest, callback, false);
    }

    /**
     * 購入データ検証付与
     * データ検証で利用可能なコインを付与(One-shotのみ)
     *
     * @param purchaseRequest
     * @param callback
     */
    public void grant(PurchaseApiRequest purchaseRequest
            , AHGPurchase.AHGPurchaseListener<PurchaseApiResponse[]> callback) {
        // true selects array mode: the reply body must be a JSON array, and each element becomes
        // one PurchaseApiResponse in the same order.
        nativeApi(NativeApi.NATIVEAPI_GRANT_BILLING_COIN, purchaseRequest, callback, true);
    }

    /**
     * 再度付与を試みる
     * 検証に失敗したDBデータの再度付与を試みる。
     *
     * @param purchaseRequest
     * @param callback
     */
    public void reGrant(PurchaseApiRequest purchaseRequest
            , AHGPurchase.AHGPurchaseListener<PurchaseApiResponse[]> callback) {
        // Array mode, like grant.
        nativeApi(NativeApi.NATIVEAPI_RE_GRANT_BILLING_COIN, purchaseRequest, callback, true);
    }

    /**
     * ネイティブAPI
     *
     * @param api
     * @param purchaseRequest
     * @param callback
     * @param isResponseArray
     */
    private void nativeApi(NativeApi api
            , PurchaseApiRequest purchaseRequest
            , AHGPurchase.AHGPurchaseListener<PurchaseApiResponse[]> callback
            , boolean isResponseArray) {

        // Only the per-request headers, X-ClientId and Authorization, are built here; the fixed
        // headers come from the connection builders.
        Map<String, String> headerMap = createHeaderMap(purchaseRequest);

        // bodyJSON stays null if createBodyJSON throws. Each catch logs, reports to Crashlytics
        // and gives the callback a one-element error array with status 50000.
        JSONObject bodyJSON = null;
        try {
            bodyJSON = createBodyJSON(purchaseRequest);

        } catch (JSONException e) {
            Logger.e(TAG, "JSONException Occurred in createBodyJSON()", e);
            Crashlytics.getInstance().core.logException(e);
            callback.onInternalFinished(errorPurchaseApiResponse("JSONException Occurred in createBodyJSON():" + e.getMessage()));
        } catch (Exception e) {
            Logger.e(TAG, "Exception Occurred in createBodyJSON()", e);
            Crashlytics.getInstance().core.logException(e);
            callback.onInternalFinished(errorPurchaseApiResponse("Exception Occurred in createBodyJSON():" + e.getMessage()));
        }

        // apiUrl resolves the endpoint for this NativeApi value from the environment passed to
        // create().
        String url = PurchaseUrl.apiUrl(api);
        // An empty URL ends the request with an error response and no connection attempt.
        if (TextUtils.isEmpty(url)) {
            callback.onInternalFinished(errorPurchaseApiResponse("PurchaseUrl.apiUrl() is Empty."));
        } else {
            if (url.startsWith(HTTPS_SCHEME)) {
                executeSSLHttpConnection(PurchaseUrl.apiUrl(api), headerMap, bodyJSON, callback, isResponseArray);
            } else if (url.startsWith(HTTP_SCHEME)) {
                executeHttpConnection(PurchaseUrl.apiUrl(api), headerMap, bodyJSON, callback, isResponseArray);
            } else {
                callback.onInternalFinished(errorPurchaseApiResponse("Scheme of PurchaseUrl.apiUrl() is wrong."));
            }
        }
    }

    /**
     * Create Header Contents.
     *
     * @return Map of header contents.
     */
    private static Map<String, String> createHeaderMap(PurchaseApiRequest purchaseRequest) {
        // LinkedHashMap keeps insertion order, so the headers are applied to the connection as
        // X-ClientId and then Authorization.
        Map<String, String> headerMap = new LinkedHashMap<>();
        headerMap.put("X-ClientId", purchaseRequest.getClientId());
        // The access token is sent verbatim; no scheme prefix is added here.
        headerMap.put("Authorization", purchaseRequest.getAccessToken());

        return headerMap;
    }

    /**
     * Create Body Contents.
     *
     * @return Json of body contents.
     */
    private static JSONObject createBodyJSON(PurchaseApiRequest purchaseRequest) throws JSONException {
        // asId, asUserId and packageName are always put. With org.json, putting a null value
        // removes the key, so a null getter leaves that field out of the body.
        JSONObject body = new JSONObject();
        body.put("asId", purchaseRequest.getAsId());
        body.put("asUserId", purchaseRequest.getAsUserId());
        body.put("packageName", purchaseRequest.getPackageName());

        // The body carries either the purchase list or a single productId, never both. For
        // example, two PurchaseData entries give nativeAppBillingCoinDataList with two objects,
        // each with productId, inappDataSignature, inappPurchaseData and securityKey.
        if (purchaseRequest.getPurchaseDataList() != null) {
            JSONArray purchaseArray = new JSONArray();
            for (PurchaseApiRequest.PurchaseData data : purchaseRequest.getPurchaseDataList()) {
                JSONObject puchase = new JSONObject();
                puchase.put("productId", data.getProductId());
                puchase.put("inappDataSignature", data.getInappDataSignature());
                puchase.put("inappPurchaseData", data.getInappPurchaseData());
                puchase.put("securityKey", data.getSecurityKey());
                purchaseArray.put(puchase);
            }
            body.put("nativeAppBillingCoinDataList", purchaseArray);
        } else {
            body.put("productId", purchaseRequest.getProductId());
        }

        return body;
    }

    /**
     * Execute Http connection.
     *
     * @param requestUrl Request URL.
     * @param headerMap  Map of header contents.
     * @param bodyJSON   Json of body contents.
     * @param callback   Application's Callback Object.
     */
    private void executeHttpConnection(final String requestUrl,
                                       final Map<String, String> headerMap,
                                       final JSONObject bodyJSON,
                                       final AHGPurchase.AHGPurchaseListener<PurchaseApiResponse[]> callback,
                                       final boolean isResponseArray
    ) {
        Logger.d(TAG, "executeHttpConnection() START");

        // doInBackground runs on a worker thread and does all network I/O; onPostExecute runs on
        // the main thread, so the callback fires there. The caller returns as soon as the task has
        // been queued.
        new AsyncTask<Void, Void, JSONArray>() {

            @Override
            protected JSONArray doInBackground(Void... voids) {

                // null is the signal for onPostExecute to produce the generic error response. It
                // stays null for unparsable replies, IOExceptions other than hostname failures,
                // JSONException and NullPointerException.
                JSONArray resultArray = null;
                HttpURLConnection connection = null;

                try {

                    // The fixed headers, POST method, timeout and output flag are set here, before
                    // the per-request headers are added below.
                    connection = getHttpURLConnection(HTTP_METHOD_POST, requestUrl);

                    // log request url
                    Logger.d(TAG, "[ REQUEST-URL    ]: " + requestUrl);

                    // set header to connection
                    for (Map.Entry<String, String> entry : headerMap.entrySet()) {
                        // setRequestProperty replaces any earlier value under the same key.
                        connection.setRequestProperty(entry.getKey(), entry.getValue());
                    }

                    //log request header params(deubg only)
                    if (Logger.isDebug()) {
                        // getRequestProperties may only be read before the connection opens; it
                        // opens later, inside getResponseCode.
                        for (Map.Entry<String, List<String>> entry : connection.getRequestProperties().entrySet()) {
                            Logger.d(TAG, "[ REQUEST-HEADER ]: " + entry.getKey() + " : " + entry.getValue());

                        }
                    }

                    // A null body is sent as an empty string with length 0.
                    String requestBody = "";
                    if (bodyJSON != null) {
                        requestBody = bodyJSON.toString();
                    }
                    Logger.d(TAG, "[ REQUEST-BODY   ]: " + requestBody);

                    // Streaming mode must be set before the output stream is first requested,
                    // which happens inside getResponseCode.
                    connection.setFixedLengthStreamingMode(requestBody.length());
                    // Writes the body and reads the status with retries. An IOException after the
                    // last attempt propagates to the catch blocks below.
                    int responseCode = getResponseCode(connection, requestBody);

                    // execute connnect
                    BufferedReader br = null;
                    // Redirects are not followed, so 3xx bodies are read from the input stream
                    // like 2xx. Other codes read the error stream, falling back to the input
                    // stream when getErrorStream returns null.
                    if (responseCode >= 200 && responseCode < 400) {
                        br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    } else {
                        InputStream es = connection.getErrorStream();
                        if (es == null) {
                            es = connection.getInputStream();
                        }
                        br = new BufferedReader(new InputStreamReader(es, "UTF-8"));
                    }
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    // readLine drops line terminators, so a multi-line body is joined without
                    // newlines; JSON parsing is unaffected.
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    br.close();

                    String response = sb.toString();
                    Logger.d(TAG, "[ RECEIVED (" + responseCode + ") ]: " + response);

                    // In array mode the status code is not consulted. A 500 reply with an HTML
                    // body fails to parse, and the outer JSONException catch leaves the result
                    // null.
                    if (isResponseArray) {
                        // Get Response JSON Array
                        resultArray = new JSONArray(response);

                    } else {
                        // Get Response JSON Object; other codes leave the array empty
                        resultArray = new JSONArray();
                        try {
                            // A 2xx to 4xx body must itself be a JSON object. For example, a 404
                            // with a JSON error object is passed on as is, while a 503 with body
                            // "Busy" becomes {"status":503,"message":"Busy"}.
                            if (responseCode >= 200 && responseCode < 500) {
                                JSONObject json = new JSONObject(response);
                                // to JSON Array
                                resultArray.put(0, json);

                            } else if (responseCode >= 500) {
                                JSONObject json = new JSONObject();
                                json.put("status", responseCode);
                                json.put("message", response);

                                resultArray.put(0, json);
                            }
                        } catch (JSONException e) {
                            // A 2xx to 4xx body that is not a JSON object is handled here, so the
                            // outer catch does not see it; the null result leads to the generic
                            // error.
                            Logger.e(TAG, "doInBackground() : JSONException Occured. : " + e.getMessage(), e);
                            Crashlytics.getInstance().core.logException(e);
                            resultArray = null;
                        }
                    }

                } catch (SocketTimeoutException e) {
                    // SocketTimeoutException is a subclass of IOException, so this catch must come
                    // before the IOException one to be reached. Only the 10-second connect timeout
                    // is set explicitly.
                    Logger.e(TAG, "doInBackground() : SocketTimeoutException Occured. : " + e.getMessage(), e);
                    resultArray = createErrorJSONArray(StatusCode.HTTP_NETWORK_TIMEOUT_ERROR, e.getMessage(), StatusCode.HTTP_OTHER_TIMEOUT_ERROR_CODE);

                } catch (IOException e) {
                    Logger.e(TAG, "doInBackground() : IOException Occured. : " + e.getMessage(), e);
                    // Only hostname-resolution failures get a structured network-access entry.
                    // Every other IOException, including one from a malformed URL, is reported to
                    // Crashlytics and leaves the result null.
                    if (!TextUtils.isEmpty(e.getMessage()) && e.getMessage().contains(ASSOCIATE_HOSTNAME_ERROR_MESSAGE)) {
                        resultArray = createErrorJSONArray(StatusCode.HTTP_NETWORK_ACCESS_ERROR, e.getMessage(), StatusCode.HTTP_OTHER_NETWORK_ERROR_CODE);
                    } else {
                        Crashlytics.getInstance().core.logException(e);
                    }
                } catch (JSONException e) {
                    Logger.e(TAG, "doInBackground() : JSONException Occured. : " + e.getMessage(), e);
                    Crashlytics.getInstance().core.logException(e);

                } catch (NullPointerException e) {
                    Logger.e(TAG, "doInBackground() : NullPointerException Occured. : " + e.getMessage(), e);
                    Crashlytics.getInstance().core.logException(e);

                } finally {
                    // Runs on every path, including after exceptions, so each task releases its
                    // connection.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }

                return resultArray;
            }

            @Override
            protected void onPostExecute(JSONArray resultArray) {

                PurchaseApiResponse[] result = null;

                if (resultArray != null) {
                    // One response object per array element, at the same index. An empty array
                    // gives a zero-length result.
                    result = new PurchaseApiResponse[resultArray.length()];

                    for (int i = 0; i < resultArray.length(); i++) {
                        try {
                            // Fails when an element is not a JSON object or the response
                            // constructor rejects it. That slot gets a placeholder with
                            // HTTP_OTHER_ERROR and the exception message, so the result length
                            // still matches the array.
                            JSONObject json = resultArray.getJSONObject(i);
                            PurchaseApiResponse elm = new PurchaseApiResponse(json);
                            result[i] = elm;

                        } catch (JSONException e) {
                            Logger.e(TAG, e.getMessage(), e);
                            Crashlytics.getInstance().core.logException(e);
                            result[i] = new PurchaseApiResponse();
                            result[i].setStatus(StatusCode.HTTP_OTHER_ERROR);
                            result[i].setMessage(e.getMessage());
                        }
                    }
                } else {
                    Logger.e(TAG, "NativeApi Result(JSONArray) is Null.");
                    // A null array becomes a single error response with status 50000.
                    result = errorPurchaseApiResponse("NativeApi Result(JSONArray) is Null.");
                }

                // debug only
                if (Logger.isDebug()) {
                    // result is non-null here because both branches above assign it.
                    for (PurchaseApiResponse res : result) {
                        Logger.d(TAG, res.toString());
                    }
                }

                // The listener receives exactly one call from this task per request.
                callback.onInternalFinished(result);
            }
        }.execute();
    }

    /**
     * Get Response Code.
     *
     * @param connection HttpURLConnection.
     * @return Response Code.
     */
    private int getResponseCode(final HttpURLConnection connection,
                                final String requestBody) throws IOException {
        // Starts the attempt count at 0.
        return getResponseCode(connection, requestBody, 0);
    }

    /**
     * Get Response Code.
     *
     * @param connection HttpURLConnection.
     * @param retryCount retry count.
     * @return Response Code.
     */
    private int getResponseCode(final HttpURLConnection connection,
                                final String requestBody,
                                int retryCount) throws IOException {

        // Overwritten either by a successful read or by the result of the recursive retry.
        int responseCode = 0;

        try {
            // Writing the body and reading the status form one attempt; an IOException from either
            // step counts as a failure.
            connection.getOutputStream().write(requestBody.getBytes("UTF-8"));
            responseCode = connection.getResponseCode();

        } catch (IOException e) {
            Logger.e(TAG, "connection.getResponseCode() is IOException: " + e.getMessage(), e);
            // At count 3 the fourth failure is rethrown to the caller's IOException handling.
            if (retryCount >= MAX_RETRIES) {
                // Retry over max.
                throw e;
            } else {
                try {
                    // Sleeps on the AsyncTask worker thread, so up to three one-second pauses add
                    // to the request time.
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e.printStackTrace();
                }
                // Recursion depth is bounded by MAX_RETRIES.
                responseCode = getResponseCode(connection, requestBody, retryCount + 1);
            }
        }
        return responseCode;
    }

    /**
     * Create HttpURLConnection's Instance.
     *
     * @param method     GET/Post.
     * @param requestUrl Request URL.
     * @return HttpURLConnection.
     */
    private static HttpURLConnection getHttpURLConnection(String method, String requestUrl) throws IOException {
        // A malformed URL throws MalformedURLException, which is an IOException and lands in the
        // caller's IOException catch.
        URL url = new URL(requestUrl);
        // openConnection on an http or https URL returns an HttpURLConnection, so the cast holds
        // for URLs that passed nativeApi's scheme check.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        // "identity" asks the server for an uncompressed body, which the readers decode directly
        // as UTF-8 text.
        conn.setRequestProperty("Accept-Encoding", "identity");
        conn.setRequestProperty("connection", "close");
        conn.setRequestProperty("Content-Encoding", "UTF-8");
        if (!TextUtils.isEmpty(_userAgent)) {
            conn.setRequestProperty("User-Agent", _userAgent);
        }
        // Every request in this class uses POST; the method parameter exists but only
        // HTTP_METHOD_POST is passed.
        conn.setRequestMethod(method);
        // Only the connect timeout is set; setReadTimeout is never called, so reading uses the
        // default read timeout.
        conn.setConnectTimeout(10 * 1000);
        // Required before getOutputStream can be used to send the POST body.
        conn.setDoOutput(true);
        // A 3xx reply is returned to the caller rather than followed, and its body is read from
        // the input stream.
        conn.setInstanceFollowRedirects(false);

        return conn;
    }

    /**
     * Execute SSL Http connection.
     *
     * @param requestUrl Request URL.
     * @param headerMap  Map of header contents.
     * @param bodyJSON   Json of body contents.
     * @param callback   Application's Callback Object.
     */
    private void executeSSLHttpConnection(final String requestUrl,
                                          final Map<String, String> headerMap,
                                          final JSONObject bodyJSON,
                                          final AHGPurchase.AHGPurchaseListener<PurchaseApiResponse[]> callback,
                                          final boolean isResponseArray
    ) {
        Logger.d(TAG, "executeSSLHttpConnection() START");
        // Same flow as executeHttpConnection, except that the connection is an HttpsURLConnection
        // and the status comes from getSSLResponseCode.
        new AsyncTask<Void, Void, JSONArray>() {

            @Override
            protected JSONArray doInBackground(Void... voids) {

                JSONArray resultArray = null;
                HttpsURLConnection connection = null;

                try {
                    connection = getSSLHttpURLConnection(HTTP_METHOD_POST, requestUrl);

                    // log request url
                    Logger.d(TAG, "[ REQUEST-URL    ]: " + requestUrl);

                    // set header to connection
                    for (Map.Entry<String, String> entry : headerMap.entrySet()) {
                        connection.setRequestProperty(entry.getKey(), entry.getValue());
                    }

                    //log request header params(deubg only)
                    if (Logger.isDebug()) {
                        for (Map.Entry<String, List<String>> entry : connection.getRequestProperties().entrySet()) {
                            Logger.d(TAG, "[ REQUEST-HEADER ]: " + entry.getKey() + " : " + entry.getValue());

                        }
                    }

                    String requestBody = "";
                    if (bodyJSON != null) {
                        requestBody = bodyJSON.toString();
                    }
                    Logger.d(TAG, "[ REQUEST-BODY   ]: " + requestBody);

                    // Must be set before getSSLResponseCode first requests the output stream.
                    connection.setFixedLengthStreamingMode(requestBody.length());
                    // Writes the body and reads the status through the HTTPS helper. That helper
                    // declares no IOException, so its write failures do not reach the IOException
                    // catch from this call.
                    int responseCode = getSSLResponseCode(connection, requestBody);

                    // execute connnect
                    BufferedReader br = null;
                    // Same stream choice as the plain HTTP path: input stream for 2xx and 3xx,
                    // error stream otherwise.
                    if (responseCode >= 200 && responseCode < 400) {
                        br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    } else {
                        InputStream es = connection.getErrorStream();
                        if (es == null) {
                            es = connection.getInputStream();
                        }
                        br = new BufferedReader(new InputStreamReader(es, "UTF-8"));
                    }
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    br.close();

                    String response = sb.toString();
                    Logger.d(TAG, "[ RECEIVED (" + responseCode + ") ]: " + response);

                    // Array mode parses the whole body as a JSON array regardless of status; a
                    // parse failure leaves the result null.
                    if (isResponseArray) {
                        // Get Response JSON Array
                        resultArray = new JSONArray(response);

                    } else {
                        // Get Response JSON Object; other codes leave the array empty
                        resultArray = new JSONArray();
                        try {
                            // Same status ranges as the plain HTTP path: 200 to 499 parse the body
                            // as an object, 500 and above wrap the raw body with the status.
                            if (responseCode >= 200 && responseCode < 500) {
                                JSONObject json = new JSONObject(response);
                                // to JSON Array
                                resultArray.put(0, json);

                            } else if (responseCode >= 500) {
                                JSONObject json = new JSONObject();
                                json.put("status", responseCode);
                                json.put("message", response);

                                resultArray.put(0, json);
                            }
                        } catch (JSONException e) {
                            Logger.e(TAG, "doInBackground() : JSONException Occured. : " + e.getMessage(), e);
                            Crashlytics.getInstance().core.logException(e);
                            resultArray = null;
                        }
                    }

                } catch (SocketTimeoutException e) {
                    // Timeouts from opening the connection or reading the reply end up here as a
                    // structured timeout entry.
                    Logger.e(TAG, "doInBackground() : SocketTimeoutException Occured. : " + e.getMessage(), e);
                    resultArray = createErrorJSONArray(StatusCode.HTTP_NETWORK_TIMEOUT_ERROR, e.getMessage(), StatusCode.HTTP_OTHER_TIMEOUT_ERROR_CODE);

                } catch (IOException e) {
                    Logger.e(TAG, "doInBackground() : IOException Occured. : " + e.getMessage(), e);
                    // Only hostname-resolution failures become a structured entry; other
                    // IOExceptions leave the result null.
                    if (!TextUtils.isEmpty(e.getMessage()) && e.getMessage().contains(ASSOCIATE_HOSTNAME_ERROR_MESSAGE)) {
                        resultArray = createErrorJSONArray(StatusCode.HTTP_NETWORK_ACCESS_ERROR, e.getMessage(), StatusCode.HTTP_OTHER_NETWORK_ERROR_CODE);
                    } else {
                        Crashlytics.getInstance().core.logException(e);
                    }
                } catch (JSONException e) {
                    Logger.e(TAG, "doInBackground() : JSONException Occured. : " + e.getMessage(), e);
                    Crashlytics.getInstance().core.logException(e);

                } catch (NullPointerException e) {
                    Logger.e(TAG, "doInBackground() : NullPointerException Occured. : " + e.getMessage(), e);
                    Crashlytics.getInstance().core.logException(e);

                } finally {
                    // Releases the HTTPS connection on every path.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }

                return resultArray;
            }

            @Override
            protected void onPostExecute(JSONArray resultArray) {

                PurchaseApiResponse[] result = null;

                if (resultArray != null) {
                    // Each element maps to the response at the same index; a failing element gets
                    // an HTTP_OTHER_ERROR placeholder below.
                    result = new PurchaseApiResponse[resultArray.length()];

                    for (int i = 0; i < resultArray.length(); i++) {
                        try {
                            JSONObject json = resultArray.getJSONObject(i);
                            PurchaseApiResponse elm = new PurchaseApiResponse(json);
                            result[i] = elm;

                        } catch (JSONException e) {
                            Logger.e(TAG, e.getMessage(), e);
                            Crashlytics.getInstance().core.logException(e);
                            result[i] = new PurchaseApiResponse();
                            result[i].setStatus(StatusCode.HTTP_OTHER_ERROR);
                            result[i].setMessage(e.getMessage());
                        }
                    }
                } else {
                    Logger.e(TAG, "NativeApi Result(JSONArray) is Null.");
                    // Same one-element error with status 50000 as the plain HTTP path.
                    result = errorPurchaseApiResponse("NativeApi Result(JSONArray) is Null.");
                }

                // debug only
                if (Logger.isDebug()) {
                    for (PurchaseApiResponse res : result) {
                        Logger.d(TAG, res.toString());
                    }
                }

                // Delivered on the main thread, once per request.
                callback.onInternalFinished(result);
            }
        }.execute();
    }

    /**
     * Get Response Code.
     *
     * @param connection HttpsURLConnection.
     * @return Response Code.
     */
    private int getSSLResponseCode(final HttpsURLConnection connection,
                                   final String requestBody) {
        // Starts the attempt count at 0, mirroring getResponseCode.
        return getSSLResponseCode(connection, requestBody, 0);
    }

    /**
     * Get Response Code.
     *
     * @param connection HttpsURLConnection.
     * @param retryCount retry count.
     * @return Response Code.
     */
    private int getSSLResponseCode(final HttpsURLConnection connection,
                                   final String requestBody,
                                   int retryCount) {

        // Overwritten by a successful read or by the value returned from the recursive retry.
        int responseCode = 0;

        try {
            connection.getOutputStream().write(requestBody.getBytes("UTF-8"));
            responseCode = connection.getResponseCode();

        } catch (IOException e) {
            Logger.e(TAG, "connection.getSSLResponseCode() is IOException: " + e.getMessage(), e);
            if (retryCount >= MAX_RETRIES) {
                // Retry over max.
            } else {
                try {
                    // Pauses the worker thread for one second between attempts, as in
                    // getResponseCode.
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e.printStackTrace();
                }
                // Recursion depth is bounded by MAX_RETRIES, giving up to four attempts.
                responseCode = getSSLResponseCode(connection, requestBody, retryCount + 1);
            }
        }
        return responseCode;
    }

    /**
     * Create HttpsUrlConnection's Instance.
     *
     * @param method     GET/Post.
     * @param requestUrl Request URL.
     * @return HttpsURLConnection.
     */
    private static HttpsURLConnection getSSLHttpURLConnection(String method, String requestUrl) throws IOException {
        // Mirrors getHttpURLConnection header for header, with the result cast to
        // HttpsURLConnection.
        URL url = new URL(requestUrl);
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        conn.setRequestProperty("Accept-Encoding", "identity");
        conn.setRequestProperty("connection", "close");
        conn.setRequestProperty("Content-Encoding", "UTF-8");
        if (!TextUtils.isEmpty(_userAgent)) {
            conn.setRequestProperty("User-Agent", _userAgent);
        }
        conn.setRequestMethod(method);
        // Connect timeout of 10 seconds; no read timeout is set.
        conn.setConnectTimeout(10 * 1000);
        conn.setDoOutput(true);
        // Redirects are not followed, matching the plain HTTP builder.
        conn.setInstanceFollowRedirects(false);

        return conn;
    }

    /**
     * Create Error Object.
     *
     * @param statusMessage Status Message.
     * @return If there is an error, an error object will be returned.
     */
    private static PurchaseApiResponse[] errorPurchaseApiResponse(String statusMessage) {
        // Status 50000 marks failures detected locally rather than replies from the server. The
        // result is always a one-element array.
        PurchaseApiResponse purchaseApiResponse = new PurchaseApiResponse();
        purchaseApiResponse.setStatus(50000);
        purchaseApiResponse.setMessage(statusMessage);
        return new PurchaseApiResponse[]{purchaseApiResponse};
    }

    /**
     * Create Error JSONArray.
     *
     * @param statusCode    Status Code.
     * @param statusMessage Status Message
     * @return If there is an error, an error json array will be returned.
     */
    private static JSONArray createErrorJSONArray(int statusCode, String statusMessage, String code) {
        // Builds a one-element array holding {status, message, code}; with org.json, a null
        // message drops the "message" key. If a put throws, null is returned, and onPostExecute
        // then falls back to the generic error.
        JSONArray resultArray = null;
        try {
            resultArray = new JSONArray();
            JSONObject json = new JSONObject();
            json.put("status", statusCode);
            json.put("message", statusMessage);
            json.put("code", code);
            resultArray.put(json);

        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage(), e);
            resultArray = null;
        }
        return resultArray;
    }
}
