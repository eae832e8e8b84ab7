/*
 * Stand-in for the game's servers: the game site's sign-in part (game.poti.example), the native API
 * and the coin purchase API (native-api.example), the common API's session lookup
 * (common-api.example), the guest-play API (guest-api.example) and the platform SDK's tracking
 * endpoint (track.example). A plain stand-in, not a rebuild: one local HTTPS server on the loopback
 * address, port 443, reached through the hosts file stubs/hosts; its key is target/standin.p12, the
 * same file the JVM trusts. State (users, sessions, access tokens, balances, security keys, granted
 * orders, guest ids, tracking hits) lives in memory from start() to stop(); versions, restrictions,
 * the black list, products, campaigns and the purchase limit come from stubs/standin/server.json, or
 * from the file named by the system property standin.data, read at start().
 */
package standin;

import android.util.Log;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GameServer {

    private static final String TAG = "GameServer";
    private static final char[] PASSWORD = "standin".toCharArray();
    /** A server started from another Robolectric sandbox leaves its stop here, so 443 can be handed on. */
    private static final String STOP_KEY = "standin.GameServer.stop";
    private static final long TOKEN_LIFE_MS = 24L * 60 * 60 * 1000;

    private static GameServer running;
    private static final Runnable STOPPER = GameServer::stop;

    private final HttpsServer server;
    private final ExecutorService executor;
    private final JSONObject data;
    private final String sessionCookie = ResourceBundle.getBundle("game").getString("COOKIE_NAME_SESSION");

    private final Map<String, User> usersByName = new HashMap<>();
    private final Map<Long, User> usersById = new HashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, Token> tokenOfSession = new HashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, String> securityKeys = new HashMap<>(); // key -> userId/productId
    private final Set<String> usedKeys = new HashSet<>();
    private final Map<String, Long> grantedOrders = new HashMap<>(); // orderId -> userId
    private final Map<String, Guest> guests = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private long nextUserId = 1000001;

    private static final class User {
        long id;
        String name, birthday, gender, locale;
        int purchased, earned, spentJPY;
    }

    private static final class Token {
        String value, clientId;
        User user;
        long expire;
    }

    private static final class Guest {
        Long userId; // set once converted to a regular user
        boolean finished;
    }

    private static final class Answer {
        final int status;
        final String body;
        final List<String> cookies = new ArrayList<>();

        Answer(int status, Object body) {
            this.status = status;
            this.body = body == null ? "" : body.toString();
        }
    }

    private GameServer() throws Exception {
        String dataPath = System.getProperty("standin.data", "stubs/standin/server.json");
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataPath)), StandardCharsets.UTF_8));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/standin.p12"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, TAG);
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        Log.i(TAG, "data " + dataPath + ": " + data);
    }

    /** Starts the server on port 443 with fresh state; does nothing when it is already running. */
    public static synchronized void start() {
        if (running != null) {
            return;
        }
        Object other = System.getProperties().get(STOP_KEY);
        if (other instanceof Runnable) {
            ((Runnable) other).run();
        }
        try {
            running = new GameServer();
        } catch (Exception e) {
            throw new IllegalStateException("server stand-in cannot start", e);
        }
        running.server.start();
        System.getProperties().put(STOP_KEY, STOPPER);
        Log.i(TAG, "listening on " + running.server.getAddress());
    }

    /** Stops the server; its state is dropped. */
    public static synchronized void stop() {
        if (running == null) {
            return;
        }
        running.server.stop(0);
        running.executor.shutdownNow();
        System.getProperties().remove(STOP_KEY, STOPPER);
        running = null;
        Log.i(TAG, "stopped");
    }

    /** Signs a user in on the site part, as GET /login?user=name does, and returns the session id. */
    public static synchronized String signIn(String name) {
        start();
        return running.newSession(name, null);
    }

    /** The requests received since start(), each as "METHOD host/path?query". */
    public static synchronized List<String> requests() {
        return running == null ? new ArrayList<>() : new ArrayList<>(running.requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
        String path = exchange.getRequestURI().getPath();
        String line = exchange.getRequestMethod() + " " + host + exchange.getRequestURI();
        String body = read(exchange.getRequestBody());
        Answer answer;
        synchronized (GameServer.class) {
            requests.add(line);
            try {
                answer = route(host, path, params(exchange.getRequestURI().getRawQuery()), body, exchange.getRequestHeaders());
            } catch (JSONException | RuntimeException e) {
                Log.e(TAG, line, e);
                answer = new Answer(500, e.toString());
            }
        }
        Log.i(TAG, line + " " + body + " -> " + answer.status + " " + answer.body + " " + answer.cookies);
        if (!answer.cookies.isEmpty()) {
            setCookies(exchange.getResponseHeaders(), answer.cookies);
        }
        byte[] bytes = answer.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer.body.startsWith("{") || answer.body.startsWith("[")
                ? "application/json; charset=UTF-8" : "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(answer.status, answer.status == 204 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Answer route(String host, String path, Map<String, String> query, String body, Headers headers) throws JSONException {
        switch (host + path) {
            case "game.poti.example/login":
                return login(query);
            case "game.poti.example/api/graph/me":
                return me(cookies(headers).get(sessionCookie));
            case "native-api.example/api/native/checkUpdate":
                return checkUpdate(query);
            case "native-api.example/api/native/blackList":
                return data.optString("packageName").equals(query.get("bundleId"))
                        ? new Answer(200, new JSONObject().put("url", data.optJSONArray("blackList")))
                        : new Answer(404, "unknown bundleId");
            case "common-api.example/api/user/session":
                return session(headers.getFirst("X-SessionId"), query.get("gameId"));
            case "track.example/track":
                return new Answer(204, null);
            case "guest-api.example/api/guest/registerGuest":
            case "guest-api.example/api/guest/checkGuest":
            case "guest-api.example/api/guest/convertGuestToRegularUser":
                if (!guestBasicAuth(headers.getFirst("Authorization"))) {
                    return new Answer(401, "wrong basic auth");
                }
                return guest(path.substring(path.lastIndexOf('/') + 1), params(body));
            case "guest-api.example/api/guest/finishGuestPlay":
                return finishGuest(cookies(headers).get("guestId"));
            default:
                if (host.equals("native-api.example") && path.startsWith("/appBillingCoin/")) {
                    return purchase(path.substring("/appBillingCoin/".length()), headers, new JSONObject(body));
                }
                return new Answer(404, "not found: " + host + path);
        }
    }

    // ---- site sign-in and the platform SDK's "me" ----

    private Answer login(Map<String, String> query) {
        String name = query.get("user");
        if (name == null || name.isEmpty()) {
            return new Answer(400, "user missing");
        }
        Answer answer = new Answer(200, "<html><body>signed in: " + name + "</body></html>");
        answer.cookies.add(sessionCookie + "=" + newSession(name, query) + "; Path=/");
        return answer;
    }

    private String newSession(String name, Map<String, String> query) {
        User user = usersByName.get(name);
        if (user == null) {
            user = new User();
            user.id = nextUserId++;
            user.name = name;
            user.birthday = query != null && query.containsKey("birthday") ? query.get("birthday") : "2000-01-01";
            user.gender = query != null && query.containsKey("gender") ? query.get("gender") : "female";
            user.locale = query != null && query.containsKey("locale") ? query.get("locale") : "ja_JP";
            usersByName.put(name, user);
            usersById.put(user.id, user);
        }
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, user);
        return sid;
    }

    private Answer me(String sid) throws JSONException {
        User user = sid == null ? null : sessions.get(sid);
        if (user == null) {
            return new Answer(401, new JSONObject().put("error", "not signed in"));
        }
        return new Answer(200, new JSONObject().put("id", String.valueOf(user.id)).put("name", user.name)
                .put("birthday", user.birthday).put("gender", user.gender).put("locale", user.locale));
    }

    // ---- native API ----

    private Answer checkUpdate(Map<String, String> query) throws JSONException {
        if (!data.optString("packageName").equals(query.get("packageName"))) {
            return new Answer(404, "unknown packageName");
        }
        String version = query.get("version");
        JSONArray functions = data.optJSONArray("restrictedFunctions");
        JSONObject answer = new JSONObject()
                .put("forceUpdate", compareVersions(version, data.optString("minimumVersion")) < 0)
                .put("showUpdateAlert", compareVersions(version, data.optString("latestVersion")) < 0)
                .put("function", functions != null && functions.length() > 0);
        if (functions != null && functions.length() > 0) {
            answer.put("functions", functions);
        }
        return new Answer(200, answer);
    }

    private static int compareVersions(String a, String b) {
        String[] x = String.valueOf(a).split("\\D+");
        String[] y = String.valueOf(b).split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    // ---- common API: session lookup ----

    private Answer session(String sid, String gameId) throws JSONException {
        User user = sid == null ? null : sessions.get(sid);
        if (user == null) {
            return new Answer(401, new JSONObject().put("error", "unknown session"));
        }
        if (!data.optString("gameId").equals(gameId)) {
            return new Answer(404, new JSONObject().put("error", "unknown gameId"));
        }
        Token token = tokenOfSession.get(sid);
        if (token == null || token.expire < System.currentTimeMillis()) {
            token = new Token();
            token.value = UUID.randomUUID().toString();
            token.clientId = data.optString("clientId"); // the platform client registered for the game
            token.user = user;
            token.expire = System.currentTimeMillis() + TOKEN_LIFE_MS;
            tokenOfSession.put(sid, token);
            tokens.put(token.value, token);
        }
        return new Answer(200, new JSONObject().put("accessToken", token.value).put("asId", asId(user))
                .put("asUserId", user.id).put("expireDate", token.expire));
    }

    private static String asId(User user) {
        return "as" + user.id;
    }

    // ---- purchase API ----

    private Answer purchase(String api, Headers headers, JSONObject body) throws JSONException {
        boolean array = api.equals("grantBillingCoin") || api.equals("reGrantBillingCoin");
        Token token = tokens.get(String.valueOf(headers.getFirst("Authorization")));
        JSONObject error = null;
        if (token == null || token.expire < System.currentTimeMillis()) {
            error = error(400, "invalidToken", "INVALID_TOKEN: unknown or expired access token");
        } else if (!token.clientId.equals(headers.getFirst("X-ClientId"))) {
            error = error(400, "auth.invalidClientId", "auth.invalidClientId: access token issued to another client");
        } else if (!asId(token.user).equals(body.optString("asId"))
                || !String.valueOf(token.user.id).equals(body.optString("asUserId"))) {
            error = error(400, "invalidToken", "INVALID_TOKEN: asId/asUserId do not match the access token");
        } else if (!data.optString("packageName").equals(body.optString("packageName"))) {
            error = error(404, "packageName.search.error", "unknown packageName");
        }
        if (error != null) {
            return new Answer(error.getInt("status"), array ? new JSONArray().put(error) : error);
        }
        User user = token.user;
        JSONObject product = product(body.optString("productId"));
        switch (api) {
            case "productList":
                JSONArray list = new JSONArray();
                JSONArray products = data.getJSONArray("products");
                for (int i = 0; i < products.length(); i++) {
                    JSONObject p = products.getJSONObject(i);
                    list.put(new JSONObject().put("productId", p.get("productId")).put("amount", p.get("amount"))
                            .put("priceJPY", p.get("priceJPY")));
                }
                JSONObject answer = ok().put("regularAmountList", list);
                JSONObject campaign = data.optJSONObject("campaign");
                for (String key : new String[] {"bannerUrl", "bannerSuppText", "primaryCampaignMessage", "enabledCampaigns"}) {
                    if (campaign != null && campaign.has(key)) {
                        answer.put(key, campaign.get(key));
                    }
                }
                return new Answer(200, answer);
            case "accountInfo":
                return new Answer(200, ok().put("userId", String.valueOf(user.id)).put("closed", false).put("disabled", false)
                        .put("balance", user.purchased + user.earned).put("purchasedBalance", user.purchased)
                        .put("earnedBalance", user.earned));
            case "checkPurchaseLimit":
                if (product == null) {
                    return answer(error(404, "productId.search.error", "unknown productId"));
                }
                if (user.spentJPY + product.getInt("priceJPY") > data.getInt("purchaseLimitJPY")) {
                    return answer(error(400, "maxedAmount", "purchase limit reached: " + user.spentJPY + " of "
                            + data.getInt("purchaseLimitJPY") + " yen spent"));
                }
                return new Answer(200, ok());
            case "securityKey":
                if (product == null) {
                    return answer(error(404, "productId.search.error", "unknown productId"));
                }
                String key = UUID.randomUUID().toString().replace("-", "");
                securityKeys.put(key, user.id + "/" + product.getString("productId"));
                return new Answer(200, ok().put("securityKey", key));
            case "grantBillingCoin":
            case "reGrantBillingCoin":
                JSONArray items = body.optJSONArray("nativeAppBillingCoinDataList");
                JSONArray answers = new JSONArray();
                for (int i = 0; items != null && i < items.length(); i++) {
                    answers.put(grant(user, items.getJSONObject(i), api.startsWith("re")));
                }
                return new Answer(200, answers);
            default:
                return answer(error(404, "dataNotfound", "unknown API " + api));
        }
    }

    /** One purchase of a grant: checks the store's purchase data, the security key and the order. */
    private JSONObject grant(User user, JSONObject item, boolean again) throws JSONException {
        String purchaseData = item.optString("inappPurchaseData");
        JSONObject purchase;
        try {
            purchase = new JSONObject(purchaseData);
        } catch (JSONException e) {
            return error(400, "inappPurchaseData.invalid", "purchase data is not JSON");
        }
        if (item.optString("inappDataSignature").isEmpty()) {
            return error(400, "inappDataSignature.invalid", "no store signature");
        }
        String productId = purchase.optString("productId");
        JSONObject product = product(productId);
        if (product == null || !productId.equals(item.optString("productId"))) {
            return error(404, "productId.search.error", "unknown productId " + productId);
        }
        String orderId = purchase.optString("orderId");
        String key = purchase.optString("developerPayload");
        if (!(user.id + "/" + productId).equals(securityKeys.get(key)) || !key.equals(item.optString("securityKey"))) {
            return error(404, "securityKey.search.error", "security key not issued for this user and product");
        }
        JSONObject granted = ok().put("id", orderId).put("inappPurchaseData", purchaseData);
        Long owner = grantedOrders.get(orderId);
        if (again && owner != null && owner == user.id) {
            // the coins went in at the first grant; the app only needs the data to consume
            return granted;
        }
        if (orderId.isEmpty() || owner != null || usedKeys.contains(key)) {
            return error(409, "coin.grant.error", "order " + orderId + " already granted or key used");
        }
        usedKeys.add(key);
        grantedOrders.put(orderId, user.id);
        user.purchased += product.getInt("amount");
        user.spentJPY += product.getInt("priceJPY");
        user.earned += campaignBonus(productId);
        return granted;
    }

    private int campaignBonus(String productId) {
        JSONObject campaign = data.optJSONObject("campaign");
        JSONArray enabled = campaign == null ? null : campaign.optJSONArray("enabledCampaigns");
        int bonus = 0;
        for (int i = 0; enabled != null && i < enabled.length(); i++) {
            JSONObject map = enabled.optJSONObject(i) == null ? null : enabled.optJSONObject(i).optJSONObject("bonusAmountMap");
            bonus += map == null ? 0 : map.optInt(productId);
        }
        return bonus;
    }

    private JSONObject product(String productId) throws JSONException {
        JSONArray products = data.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).optString("productId").equals(productId)) {
                return products.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", 200);
    }

    private static JSONObject error(int status, String code, String message) throws JSONException {
        return new JSONObject().put("status", status).put("code", code).put("message", message);
    }

    private static Answer answer(JSONObject error) throws JSONException {
        return new Answer(error.getInt("status"), error);
    }

    // ---- guest-play API ----

    private Answer guest(String api, Map<String, String> form) throws JSONException {
        String guestId = form.get("guestId");
        Guest guest = guestId == null ? null : guests.get(guestId);
        String status;
        boolean authCookie = false;
        if (api.equals("registerGuest")) {
            if (guestId == null || guestId.isEmpty() || guest != null) {
                status = "GUEST_ID_VALID_FAILED";
            } else {
                guests.put(guestId, new Guest());
                status = "GUEST_ID_REGISTER_SUCCESS";
                authCookie = true;
            }
        } else if (guest == null) {
            status = "NOT_FOUND_GUEST_ID";
        } else if (guest.userId != null || guest.finished) {
            status = "GUEST_ID_VALID_FAILED";
        } else if (api.equals("checkGuest")) {
            status = "GUEST_ID_VALID_SUCCESS";
            authCookie = true;
        } else {
            User user = usersById.get(parseLong(form.get("userId")));
            if (user == null) {
                status = "GUEST_ID_VALID_FAILED";
            } else {
                guest.userId = user.id;
                status = "GUEST_ID_VALID_SUCCESS";
            }
        }
        Answer answer = new Answer(200, new JSONObject().put("status", status));
        if (authCookie) {
            answer.cookies.add("gameAuthId=" + UUID.randomUUID().toString().replace("-", ""));
        }
        return answer;
    }

    /** Basic auth (RFC 7617), when sent, must carry the name and password of the guest-play settings. */
    private static boolean guestBasicAuth(String authorization) {
        ResourceBundle settings = ResourceBundle.getBundle("guestplay");
        String credentials = settings.getString("BASIC_AUTH_NAME") + ":" + settings.getString("BASIC_AUTH_PASS");
        return authorization == null
                || authorization.equals("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
    }

    private Answer finishGuest(String guestId) throws JSONException {
        Guest guest = guestId == null ? null : guests.get(guestId);
        if (guest == null) {
            return new Answer(404, new JSONObject().put("status", "NOT_FOUND_GUEST_ID"));
        }
        guest.finished = true;
        return new Answer(200, new JSONObject().put("status", "GUEST_ID_VALID_SUCCESS"));
    }

    // ---- small helpers ----

    /**
     * The JDK server writes header names as "Set-cookie", and the JDK's HttpURLConnection (which the
     * app's code runs on here) keeps getHeaderFields() case-sensitive, so GuestPlay's "Set-Cookie"
     * lookup would miss. The name goes into the header map as real servers write it; that needs
     * --add-opens jdk.httpserver/com.sun.net.httpserver=ALL-UNNAMED (surefire's argLine).
     */
    @SuppressWarnings("unchecked")
    private static void setCookies(Headers headers, List<String> cookies) {
        try {
            Field map = Headers.class.getDeclaredField("map");
            map.setAccessible(true);
            ((Map<String, List<String>>) map.get(headers)).put("Set-Cookie", cookies);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w(TAG, "Set-Cookie goes out as Set-cookie: " + e);
            cookies.forEach(cookie -> headers.add("Set-Cookie", cookie));
        }
    }

    private static Long parseLong(String s) {
        try {
            return Long.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                map.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static Map<String, String> cookies(Headers headers) {
        Map<String, String> map = new HashMap<>();
        List<String> lines = headers.get("Cookie");
        for (int i = 0; lines != null && i < lines.size(); i++) {
            for (String part : lines.get(i).split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    map.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
                }
            }
        }
        return map;
    }
}
