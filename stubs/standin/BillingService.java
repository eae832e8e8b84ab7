/*
 * Stand-in for the store's In-app Billing v3 service (the service an app binds with
 * "com.android.vending.billing.InAppBillingService.BIND" in the package "com.android.vending" and calls
 * through IInAppBillingService) and for the store's purchase screen: billing, a plain stand-in.
 *
 * It sells the items of the catalogue stubs/standin/billing-catalogue.json (or the file named by the
 * system property standin.catalogue: SKU, "￥" price, title, description) and owns nothing at first. A
 * buy answers unpaid (the user's cancel) unless a test or the start called payNextPurchase() before it; a paid buy answers purchase data (order id, package, SKU, time, state 0,
 * the developer payload it was given, purchase token) with a signature (base64 of the SHA-256 of the data,
 * no key), and the item is owned until it is consumed by its token.
 *
 * Registered with Robolectric as the store's service by whoever runs the app:
 *   shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
 *       BillingService.bindIntent(), BillingService.COMPONENT, new BillingService(application));
 * The buy intent starts StoreActivity. Robolectric only records that start (with the request code of the
 * caller's startIntentSenderForResult), so whoever runs the app plays the store's screen as Android would:
 *   Intent buy = shadowOf(application).getNextStartedActivity();
 *   StoreActivity store = Robolectric.buildActivity(StoreActivity.class, buy).setup().get();
 *   shadowOf(purchaseActivity).receiveResult(buy, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
 */
package standin;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingService extends IInAppBillingService.Stub {
    private static final String TAG = "standin.Billing";
    public static final String STORE_PACKAGE = "com.android.vending";
    /** The store's billing service, as the store's manifest names it. */
    public static final ComponentName COMPONENT =
            new ComponentName(STORE_PACKAGE, "com.android.vending.billing.InAppBillingService");

    private static final String INAPP = "inapp";
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int DEVELOPER_ERROR = 5;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;
    private static final String EXTRA_PACKAGE = "standin.billing.PACKAGE";
    private static final String EXTRA_SKU = "standin.billing.SKU";
    private static final String EXTRA_PAYLOAD = "standin.billing.PAYLOAD";

    /** The store that answers buys: the one made last. */
    private static BillingService sStore;
    private static boolean sPayNext;

    private final Context context;
    private final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
    /** Owned items by purchase token: package, SKU, purchase data, signature. */
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private int buys;

    public BillingService(Context context) {
        this.context = context.getApplicationContext();
        String path = System.getProperty("standin.catalogue", "stubs/standin/billing-catalogue.json");
        try {
            JSONArray items = new JSONArray(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                catalogue.put(item.getString("productId"), item);
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("billing catalogue " + path + " unreadable", e);
        }
        synchronized (BillingService.class) {
            sStore = this;
            sPayNext = false;
        }
        Log.i(TAG, "store opened with " + catalogue.keySet());
    }

    /** The intent an app binds the store's billing service with. */
    public static Intent bindIntent() {
        return new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(STORE_PACKAGE);
    }

    /** The user will pay the next buy the store's screen shows. */
    public static synchronized void payNextPurchase() {
        sPayNext = true;
        Log.i(TAG, "the next buy will be paid");
    }

    /** The store's price of an item changes (as when it is edited in the store's console). */
    public synchronized void setPrice(String sku, String price) throws JSONException {
        catalogue.get(sku).put("price", price);
        Log.i(TAG, "price of " + sku + " is now " + price);
    }

    @Override
    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only "inapp" is supported here, so "subs" gets BILLING_UNAVAILABLE, unlike Google Play,
        // which answers OK for subscriptions on API 3 where the store offers them.
        int response = apiVersion >= 3 && INAPP.equals(type) ? OK : BILLING_UNAVAILABLE;
        Log.i(TAG, "isBillingSupported(" + apiVersion + ", " + packageName + ", " + type + ") -> " + response);
        return response;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        List<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null) {
            answer.putInt("RESPONSE_CODE", DEVELOPER_ERROR);
            return answer;
        }
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skus) {
            JSONObject item = catalogue.get(sku);
            if (item != null && INAPP.equals(type)) {
                try {
                    details.add(new JSONObject(item.toString()).put("type", INAPP).toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Log.i(TAG, "getSkuDetails(" + packageName + ", " + skus + ") -> " + details.size() + " items");
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                            String developerPayload) {
        Bundle answer = new Bundle();
        int response = OK;
        if (apiVersion < 3 || !INAPP.equals(type)) {
            response = BILLING_UNAVAILABLE;
        } else if (!catalogue.containsKey(sku)) {
            response = ITEM_UNAVAILABLE;
        } else if (ownedToken(packageName, sku) != null) {
            response = ITEM_ALREADY_OWNED;
        } else {
            Intent screen = new Intent().setComponent(new ComponentName(STORE_PACKAGE, StoreActivity.class.getName()))
                    .putExtra(EXTRA_PACKAGE, packageName)
                    .putExtra(EXTRA_SKU, sku)
                    .putExtra(EXTRA_PAYLOAD, developerPayload);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, ++buys, screen,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
        }
        Log.i(TAG, "getBuyIntent(" + packageName + ", " + sku + ", payload " + developerPayload + ") -> " + response);
        answer.putInt("RESPONSE_CODE", response);
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // continuationToken is ignored, and all owned items come in one answer with no
        // INAPP_CONTINUATION_TOKEN, unlike Google Play, which can split a long list into pages.
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] item : owned.values()) {
            if (item[0].equals(packageName) && INAPP.equals(type)) {
                skus.add(item[1]);
                data.add(item[2]);
                signatures.add(item[3]);
            }
        }
        Log.i(TAG, "getPurchases(" + packageName + ") -> " + skus);
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        String[] item = owned.get(purchaseToken);
        int response = ITEM_NOT_OWNED;
        if (item != null && item[0].equals(packageName)) {
            owned.remove(purchaseToken);
            response = OK;
        }
        Log.i(TAG, "consumePurchase(" + packageName + ", " + purchaseToken + ") -> " + response);
        return response;
    }

    private String ownedToken(String packageName, String sku) {
        for (Map.Entry<String, String[]> entry : owned.entrySet()) {
            if (entry.getValue()[0].equals(packageName) && entry.getValue()[1].equals(sku)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** Answers the buy the screen was started for: paid if payNextPurchase() was called, else canceled. */
    private synchronized void answer(Activity screen) {
        Intent request = screen.getIntent();
        String packageName = request.getStringExtra(EXTRA_PACKAGE);
        String sku = request.getStringExtra(EXTRA_SKU);
        Intent result = new Intent();
        boolean paid;
        synchronized (BillingService.class) {
            paid = sPayNext;
            sPayNext = false;
        }
        if (!paid) {
            Log.i(TAG, "buy of " + sku + " for " + packageName + ": not paid, user canceled");
            result.putExtra("RESPONSE_CODE", USER_CANCELED);
            screen.setResult(Activity.RESULT_CANCELED, result);
            return;
        }
        if (ownedToken(packageName, sku) != null) {
            result.putExtra("RESPONSE_CODE", ITEM_ALREADY_OWNED);
            screen.setResult(Activity.RESULT_OK, result);
            return;
        }
        long time = System.currentTimeMillis();
        String digits = new BigInteger(1, Base64.decode(digest(packageName + "|" + sku + "|" + time + "|" + buys),
                Base64.NO_WRAP)).toString().substring(0, 17);
        String orderId = "GPA." + digits.substring(0, 4) + "-" + digits.substring(4, 8) + "-" + digits.substring(8, 12)
                + "-" + digits.substring(12);
        String token = digest(orderId + "|" + request.getStringExtra(EXTRA_PAYLOAD)).replace('/', '_').replace('+', '-');
        String data;
        try {
            data = new JSONObject()
                    .put("orderId", orderId)
                    .put("packageName", packageName)
                    .put("productId", sku)
                    .put("purchaseTime", time)
                    .put("purchaseState", 0)
                    .put("developerPayload", request.getStringExtra(EXTRA_PAYLOAD))
                    .put("purchaseToken", token)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // Google Play signs the data with its RSA key for the app, and the app checks that with
        // its public key. This digest is no such signature, so that check fails on it.
        String signature = digest(data);
        owned.put(token, new String[] {packageName, sku, data, signature});
        Log.i(TAG, "buy of " + sku + " for " + packageName + ": paid, order " + orderId + ", token " + token);
        result.putExtra("RESPONSE_CODE", OK);
        result.putExtra("INAPP_PURCHASE_DATA", data);
        result.putExtra("INAPP_DATA_SIGNATURE", signature);
        screen.setResult(Activity.RESULT_OK, result);
    }

    private static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The store's purchase screen that the buy intent starts: it asks the store for the answer to its
     * buy, sets it as its result and finishes.
     */
    public static class StoreActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            BillingService store;
            synchronized (BillingService.class) {
                store = sStore;
            }
            store.answer(this);
            finish();
        }
    }
}
