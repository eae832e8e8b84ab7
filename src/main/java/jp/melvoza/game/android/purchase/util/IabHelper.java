/*
 * Wraps the store's billing service, reached over a bound binder interface, behind setup,
 * inventory, purchase and consume calls. Setup must succeed before the other calls, and dispose
 * ends all use. The binder lives in a volatile field that the connection callbacks set and clear.
 * Background operations copy it once and answer through a main-thread Handler. A synchronized flag
 * lets only one operation run at a time: each operation sets it first and clears it when its
 * answer is delivered. A purchase is split across two calls: launchPurchaseFlow stores the request
 * code and listener, and handleActivityResult later reads and clears them.
 */
package jp.melvoza.game.android.purchase.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

/**
 * Client of the store's In-app Billing v3 service.
 *
 * startSetup binds the store's service ("com.android.vending.billing.InAppBillingService.BIND" in the
 * package "com.android.vending") and checks that it supports v3 for in-app items. After that:
 * queryInventoryAsync reads the owned items and the SKU details, launchPurchaseFlow asks the store for a
 * buy intent and starts it from an activity (the result comes back through handleActivityResult), and
 * consumeAsync consumes owned items. Only one of these operations runs at a time (isAsyncInProgress);
 * the async ones call the store on a background thread and answer on the main thread.
 *
 * Signatures are not checked here: the app holds no store key, and the purchase API server verifies the
 * purchase data and signature when it grants the coins.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    // ストアの応答コード (RESPONSE_CODE)
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // このクラス自身のエラーコード
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * The helper's own codes are all negative, while the store's are 0 to 8, so a single int can
     * carry either kind in an IabResult.
     */
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    static final int IABHELPER_USER_CANCELLED = -1005;
    static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    static final int IABHELPER_MISSING_TOKEN = -1007;
    static final int IABHELPER_UNKNOWN_ERROR = -1008;
    static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    /**
     * Only in-app items are handled; every store call and every Purchase built here uses this
     * type.
     */
    static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * Passed to every store call; setup fails unless the store supports this version for in-app
     * items.
     */
    private static final int API_VERSION = 3;
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    /**
     * Setting this package on the bind intent makes the bind explicit, so it reaches only the
     * store's own service and not any app that answers the action.
     */
    private static final String STORE_PACKAGE = "com.android.vending";
    /** The store answers the details of at most this many SKUs per call. */
    private static final int SKU_DETAILS_PER_CALL = 20;

    /**
     * Bundle keys used in the store's requests and answers.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    private static final String DETAILS_LIST = "DETAILS_LIST";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    /**
     * The application context is kept so the service binding does not hold on to a caller's
     * activity.
     */
    private final Context mContext;
    private final String mPackageName;
    /**
     * Background threads post their results here, so listeners and flagEndAsync run on the main
     * thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;

    /**
     * Written by connection callbacks and by unbind, and read from background threads; volatile so
     * each read sees the latest value.
     */
    private volatile IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Listeners from every startSetup call made before the connection arrives; finishSetup calls
     * them all once and then clears the list.
     */
    private final List<OnIabSetupFinishedListener> mSetupListeners = new ArrayList<>();
    private volatile boolean mSetupDone;
    private volatile boolean mDisposed;

    /**
     * Both fields are read and written only inside the synchronized flag methods and
     * isAsyncInProgress.
     */
    private boolean mAsyncInProgress;
    private String mAsyncOperation = "";

    // 購入フロー中の情報 (handleActivityResult で使う)
    private boolean mPurchasing;
    /**
     * handleActivityResult ignores any result whose request code differs from this one.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    public IabHelper(Context context) {
        mContext = context.getApplicationContext();
        mPackageName = mContext.getPackageName();
    }

    /**
     * Turns on logDebug output; logError always writes.
     */
    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public boolean isSetup() {
        return mSetupDone;
    }

    /**
     * Binds the store's billing service and checks v3 support; the listener is called on the main
     * thread. A call while a setup is still binding waits for that same setup.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        // Setup runs at most once per helper; calling again after it has succeeded throws.
        if (mSetupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        mSetupListeners.add(listener);
        // A second call made while the first is still binding only queues its listener, and
        // finishSetup then answers both calls with the same result.
        if (mServiceConn != null) {
            logDebug("Setup already started; this listener waits for it.");
            return;
        }

        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after dispose is ignored, and no setup listener is
                // called.
                if (mDisposed) {
                    return;
                }
                logDebug("Billing service connected: " + name);
                mService = IInAppBillingService.Stub.asInterface(binder);
                // Service connection callbacks arrive on the main thread, so this store call runs
                // there too.
                IabResult result = checkBillingSupported();
                if (result.isSuccess()) {
                    mSetupDone = true;
                } else {
                    // 次の startSetup で接続し直せるように外す
                    unbind();
                }
                // Runs after mSetupDone is set, so a listener that succeeds can start an operation
                // right away.
                finishSetup(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Only the binder is dropped here; the connection stays registered until unbind.
                mService = null;
            }
        };

        Intent intent = new Intent(BIND_ACTION);
        intent.setPackage(STORE_PACKAGE);
        boolean bound;
        try {
            // bindService returns false when no service matches the intent, and a
            // SecurityException is treated the same way.
            bound = mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            logError("Not allowed to bind the billing service: " + e.getMessage());
            bound = false;
        }
        if (!bound) {
            // Cleared so that a later startSetup tries to bind again instead of queuing behind a
            // binding that never happened.
            mServiceConn = null;
            // On this path the listeners are called synchronously, before startSetup returns.
            finishSetup(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    private IabResult checkBillingSupported() {
        // Reads the volatile field once, so the null check and the call use the same binder.
        IInAppBillingService service = mService;
        if (service == null) {
            return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
        }
        try {
            int response = service.isBillingSupported(API_VERSION, mPackageName, ITEM_TYPE_INAPP);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error checking for billing v3 support.");
            }
            logDebug("In-app billing version 3 supported for " + mPackageName);
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
        } catch (RemoteException e) {
            logError("RemoteException while setting up in-app billing: " + e);
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
        }
    }

    private void finishSetup(IabResult result) {
        // The list is copied and cleared before any call, so a listener that calls startSetup
        // again adds to a fresh list and does not change the one being iterated.
        List<OnIabSetupFinishedListener> listeners = new ArrayList<>(mSetupListeners);
        mSetupListeners.clear();
        for (OnIabSetupFinishedListener listener : listeners) {
            if (listener != null) {
                listener.onIabSetupFinished(result);
            }
        }
    }

    /**
     * Unbinds the service and forgets every pending listener. The helper can't be used afterwards.
     */
    public void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        // When set, posted results skip their listeners and a late connection returns early; every
        // public operation except handleActivityResult then throws.
        mDisposed = true;
        unbind();
        mSetupListeners.clear();
        // A later handleActivityResult returns false, because no purchase flow is pending any
        // more.
        mPurchasing = false;
        mPurchaseListener = null;
    }

    private void unbind() {
        // The null check lets unbind run safely when no binding was made or it was already
        // released.
        if (mServiceConn != null) {
            logDebug("Unbinding from the billing service.");
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
    }

    /**
     * Reads the owned items and, when querySkuDetails is true, the store's details of the owned SKUs and
     * of moreSkus (may be null), on a background thread. The listener gets the inventory on the main
     * thread, or a failure and a null inventory.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        // Throws if another operation is running. The flag then stays set until the posted
        // runnable calls flagEndAsync.
        flagStartAsync("refresh inventory");
        // Read once on the calling thread; the background thread keeps this binder even if the
        // field changes later.
        final IInAppBillingService service = mService;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                final IabResult result = queryInventory(service, inventory, querySkuDetails, moreSkus);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs even after dispose, so the flag is never left set.
                        flagEndAsync();
                        if (!mDisposed && listener != null) {
                            // A failed query hands over null, never the partly filled inventory.
                            listener.onQueryInventoryFinished(result, result.isSuccess() ? inventory : null);
                        }
                    }
                });
            }
        }, "IabHelper-inventory").start();
    }

    private IabResult queryInventory(IInAppBillingService service, Inventory inventory,
                                     boolean querySkuDetails, List<String> moreSkus) {
        try {
            // LinkedHashSet keeps the owned SKUs first, in order, and drops duplicates; for
            // example, owned [a, b] plus moreSkus [b, c] gives [a, b, c].
            Set<String> skus = new LinkedHashSet<>();
            IabResult result = queryPurchases(service, inventory, skus);
            if (result.isFailure()) {
                return result;
            }
            if (querySkuDetails) {
                if (moreSkus != null) {
                    skus.addAll(moreSkus);
                }
                // Owned SKUs are always included in the details query, so each owned item also
                // gets its details.
                result = querySkuDetails(service, inventory, new ArrayList<>(skus));
                if (result.isFailure()) {
                    return result;
                }
            }
            logDebug("Inventory: " + inventory);
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        } catch (RemoteException e) {
            logError("Remote exception while refreshing inventory: " + e);
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            logError("Bad JSON while refreshing inventory: " + e);
            return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
    }

    /** Adds the owned items to the inventory and their SKUs to ownedSkus, page by page. */
    private IabResult queryPurchases(IInAppBillingService service, Inventory inventory, Set<String> ownedSkus)
            throws RemoteException, JSONException {
        // A null token asks for the first page; each answer may carry a token for the next page.
        String continuationToken = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, mPackageName, ITEM_TYPE_INAPP, continuationToken);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying owned items).");
            }
            List<String> dataList = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
            List<String> signatureList = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
            // The item list is checked only for presence, while the data and signature lists must
            // pair by index and so must be the same length.
            if (owned.getStringArrayList(INAPP_PURCHASE_ITEM_LIST) == null || dataList == null
                    || signatureList == null || dataList.size() != signatureList.size()) {
                return new IabResult(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
            }
            for (int i = 0; i < dataList.size(); i++) {
                // The Purchase constructor parses the JSON data; a parse error propagates and ends
                // the whole query.
                Purchase purchase = new Purchase(ITEM_TYPE_INAPP, dataList.get(i), signatureList.get(i));
                // An item with no token is still added and only logged; consuming it later gives
                // IABHELPER_MISSING_TOKEN.
                if (TextUtils.isEmpty(purchase.getToken())) {
                    logError("Owned item without a purchase token: " + purchase);
                }
                inventory.addPurchase(purchase);
                ownedSkus.add(purchase.getSku());
            }
            continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continuationToken));
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Owned items read.");
    }

    private IabResult querySkuDetails(IInAppBillingService service, Inventory inventory, List<String> skus)
            throws RemoteException, JSONException {
        // For example, 45 SKUs give three calls, for indexes 0–19, 20–39 and 40–44. An empty list
        // makes no call and still returns OK.
        for (int from = 0; from < skus.size(); from += SKU_DETAILS_PER_CALL) {
            Bundle request = new Bundle();
            // The sublist is copied because putStringArrayList needs an ArrayList.
            request.putStringArrayList(ITEM_ID_LIST,
                    new ArrayList<>(skus.subList(from, Math.min(from + SKU_DETAILS_PER_CALL, skus.size()))));
            Bundle details = service.getSkuDetails(API_VERSION, mPackageName, ITEM_TYPE_INAPP, request);
            int response = getResponseCode(details);
            // One failed page fails the whole query, and the caller then discards the inventory.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error querying SKU details.");
            }
            List<String> detailsList = details.getStringArrayList(DETAILS_LIST);
            if (detailsList == null) {
                return new IabResult(IABHELPER_BAD_RESPONSE, "getSkuDetails() returned a bundle with neither an error nor a detail list.");
            }
            for (String json : detailsList) {
                inventory.addSkuDetails(new SkuDetails(json));
            }
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "SKU details read.");
    }

    /**
     * Asks the store for a buy intent for sku and starts it from act with requestCode. The store's
     * answer reaches the listener through handleActivityResult, which act's onActivityResult must call.
     * When the store refuses at once (e.g. 7 = already owned) the listener gets that response and no
     * purchase.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String payload) {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        if (act == null) {
            throw new IllegalStateException("No activity to start the purchase flow from.");
        }
        // Claimed before the store call and released either by handleActivityResult or at the end
        // of this method when launching fails.
        flagStartAsync("launchPurchaseFlow");

        IabResult failure;
        try {
            logDebug("Constructing buy intent for " + sku);
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mPackageName, sku, ITEM_TYPE_INAPP, payload);
            int response = getResponseCode(buyIntentBundle);
            // The buy intent is read only from an OK answer.
            PendingIntent pendingIntent = response == BILLING_RESPONSE_RESULT_OK ? buyIntentBundle.getParcelable(BUY_INTENT) : null;
            if (response != BILLING_RESPONSE_RESULT_OK) {
                logError("Unable to buy item, error response: " + getResponseDesc(response));
                failure = new IabResult(response, "Unable to buy item");
            } else if (pendingIntent == null) {
                failure = new IabResult(IABHELPER_BAD_RESPONSE, "getBuyIntent() returned no buy intent.");
            } else {
                logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
                // Stored before the intent starts, because the store's answer comes back only
                // through handleActivityResult.
                mPurchasing = true;
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        } catch (IntentSender.SendIntentException e) {
            logError("SendIntentException while launching purchase flow for sku " + sku);
            // Starting the intent can throw after the state above was set, so the pending flow is
            // cleared; otherwise handleActivityResult would still accept its request code.
            mPurchasing = false;
            mPurchaseListener = null;
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            logError("RemoteException while launching purchase flow for sku " + sku);
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // On every failure path the flag is released and the listener is called synchronously,
        // before this method returns.
        flagEndAsync();
        if (listener != null) {
            listener.onIabPurchaseFinished(failure, null);
        }
    }

    /**
     * Hands the store's answer to the purchase flow started with requestCode.
     *
     * @return true when the result belonged to that purchase flow (and the listener was called)
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for any other request or when no purchase is pending, so the caller can
        // pass every activity result here first.
        if (!mPurchasing || requestCode != mRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // State is cleared before the listener runs, so the listener may start another operation.
        mPurchasing = false;
        mPurchaseListener = null;
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        // Cancel is checked before the null-data check, so a cancel with no data still reports
        // IABHELPER_USER_CANCELLED rather than a bad response.
        if (resultCode == Activity.RESULT_CANCELED) {
            logDebug("Purchase canceled.");
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else {
            // Null extras give IABHELPER_BAD_RESPONSE through getResponseCode, and missing
            // RESPONSE_CODE counts as OK.
            int response = getResponseCode(data.getExtras());
            String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Problem purchasing item.");
            } else if (purchaseData == null || signature == null) {
                result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature");
            } else {
                try {
                    purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
                    logDebug("Purchase successful: " + purchase.getSku());
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    logError("Failed to parse purchase data: " + purchaseData);
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        if (listener != null) {
            listener.onIabPurchaseFinished(result, purchase);
        }
        // True even for a failed purchase, because the result still belonged to this flow.
        return true;
    }

    /**
     * Consumes each purchase on a background thread; the listener gets, on the main thread, the same list
     * and one result per purchase in the same order.
     */
    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        checkNotDisposed();
        checkSetupDone("consume");
        flagStartAsync("consume");
        // Read once on the calling thread, as in queryInventoryAsync.
        final IInAppBillingService service = mService;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<IabResult> results = new ArrayList<>();
                // Purchases are consumed one at a time in list order, and a failure for one does
                // not stop the rest.
                for (Purchase purchase : purchases) {
                    results.add(consume(service, purchase));
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Released on the main thread even after dispose, so the flag is never
                        // left set.
                        flagEndAsync();
                        if (!mDisposed && listener != null) {
                            listener.onConsumeMultiFinished(purchases, results);
                        }
                    }
                });
            }
        }, "IabHelper-consume").start();
    }

    private IabResult consume(IInAppBillingService service, Purchase purchase) {
        String sku = purchase.getSku();
        // Items of any other type are refused before the store is called.
        if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
            return new IabResult(IABHELPER_INVALID_CONSUMPTION, "Items of type '" + purchase.getItemType() + "' can't be consumed.");
        }
        // A purchase with no token is refused without calling the store.
        if (TextUtils.isEmpty(purchase.getToken())) {
            return new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + sku);
        }
        try {
            logDebug("Consuming sku: " + sku + ", token: " + purchase.getToken());
            int response = service.consumePurchase(API_VERSION, mPackageName, purchase.getToken());
            if (response != BILLING_RESPONSE_RESULT_OK) {
                logError("Error consuming sku " + sku + ": " + getResponseDesc(response));
                return new IabResult(response, "Error consuming sku " + sku);
            }
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + sku);
        } catch (RemoteException e) {
            // A remote error fails only this purchase, and the loop continues with the next one.
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
        }
    }

    /**
     * Synchronized, so a background thread sees the flag value the main thread wrote.
     */
    public synchronized boolean isAsyncInProgress() {
        return mAsyncInProgress;
    }

    /**
     * When nothing is running it only resets the operation name, so extra calls cause no harm.
     */
    public synchronized void flagEndAsync() {
        if (mAsyncInProgress) {
            logDebug("Ending async operation: " + mAsyncOperation);
        }
        mAsyncInProgress = false;
        mAsyncOperation = "";
    }

    private synchronized void flagStartAsync(String operation) {
        // A second start throws instead of waiting; the error names both the running operation and
        // the new one.
        if (mAsyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncInProgress = true;
        mAsyncOperation = operation;
        logDebug("Starting async operation: " + operation);
    }

    private void checkNotDisposed() {
        if (mDisposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * RESPONSE_CODE of a store answer; an answer without one counts as OK, as the store omits it then.
     * No answer at all is a bad response.
     */
    private int getResponseCode(Bundle bundle) {
        // A null bundle gives IABHELPER_BAD_RESPONSE, which callers treat like any other non-OK
        // code.
        if (bundle == null) {
            logError("No bundle in the store's answer.");
            return IABHELPER_BAD_RESPONSE;
        }
        Object code = bundle.get(RESPONSE_CODE);
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else if (code instanceof Number) {
            return ((Number) code).intValue();
        }
        // Any other type, such as a String, is reported as a bad response and not parsed.
        logError("Unexpected type for RESPONSE_CODE: " + code.getClass().getName());
        return IABHELPER_BAD_RESPONSE;
    }

    /**
     * The name of a response code, for logs and {@link IabResult#toString()}.
     */
    static String getResponseDesc(int code) {
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK: return "OK";
            case BILLING_RESPONSE_RESULT_USER_CANCELED: return "User canceled";
            case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE: return "Service unavailable";
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "Billing unavailable";
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: return "Item unavailable";
            case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR: return "Developer error";
            case BILLING_RESPONSE_RESULT_ERROR: return "Error";
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: return "Item already owned";
            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: return "Item not owned";
            case IABHELPER_REMOTE_EXCEPTION: return "Remote exception during initialization";
            case IABHELPER_BAD_RESPONSE: return "Bad response received";
            case IABHELPER_SEND_INTENT_FAILED: return "Send intent failed";
            case IABHELPER_USER_CANCELLED: return "User cancelled";
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return "Unknown purchase response";
            case IABHELPER_MISSING_TOKEN: return "Missing token";
            case IABHELPER_UNKNOWN_ERROR: return "Unknown error";
            case IABHELPER_INVALID_CONSUMPTION: return "Invalid consumption attempt";
            // Codes outside both lists get a generic name that includes the number, such as
            // "Unknown response code 12".
            default: return "Unknown response code " + code;
        }
    }

    private void logDebug(String msg) {
        // Debug output is off unless enableDebugLogging(true) was called.
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }

    private void logError(String msg) {
        // Errors are logged whatever the debug setting, each with the same prefix.
        Log.e(TAG, "In-app billing error: " + msg);
    }
}
