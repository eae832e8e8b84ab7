package jp.melvoza.game.android.purchase;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import jp.melvoza.game.android.purchase.api.PurchaseApi;
import jp.melvoza.game.android.purchase.exception.AHGPurchaseException;
import jp.melvoza.game.android.purchase.exception.UninitializedException;
import jp.melvoza.game.android.purchase.log.Logger;
import jp.melvoza.game.android.purchase.res.RString;
import jp.melvoza.game.android.purchase.result.Balance;
import jp.melvoza.game.android.purchase.result.ProductInfo;
import jp.melvoza.game.android.purchase.result.PurchaseInfo;
import jp.melvoza.game.android.purchase.util.HandleErrorMessage;
import jp.melvoza.game.android.purchase.util.Purchase;

/**
 * ---------------------------------------- AHG Android Melvoza Coin Purchase SDK
 *
 * 1. create(FragmentActivity, Environment, userAgent) creates the instance.
 * 2. setAuthInfo(AHGPurchaseAuthInfo) sets the authentication information used in API communication.
 * 3. startSetup() starts the billing setup.
 * 4. getProductList(Callback) gets the coin products.
 * 5. getAccountStatus(Callback) gets the balance.
 * 6. purchaseCoinFlow(String productId, Callback) purchases a coin product and grants the coins.
 * 7. retryGrantFlow(Callback, boolean) retries granting purchases that were not granted.
 * 8. getUnConsumePurchaseList(Callback, boolean) gets the unconsumed purchases,
 *    which can be re-granted with reGrantByPurchase(List, Callback).
 * 9. destroy() releases the instance.
 */
public class AHGPurchase {

    /**
     * The single instance created by create().
     */
    private static AHGPurchase sInstance;
    /**
     * Logic that performs the purchase processes.
     */
    /* package */private AHGPurchaseLogic mAHGPurchaseLogic;
    /**
     * Authentication information used in API communication.
     */
    private static AHGPurchaseAuthInfo mAHGPurchaseAuthInfo;

    /**
     * Used as the log tag and as the fragment tag prefix in error messages built through
     * HandleErrorMessage.
     */
    public static final String TAG = AHGPurchase.class.getSimpleName();
    /**
     * Request code for the purchase flow; handleActivityResult passes every request code to the
     * logic, which decides whether it is handled.
     */
    public static final int PURCHASE_REQUEST_CODE = 81215;

    /**
     * The callback interface for notifying the calling application.
     *
     * @param T
     *            The type of the parameter to be treated as a response.
     */
    public interface Callback<T> {

        public void onSuccess(T response);

        public void onFailure(AHGPurchaseException ax);
    }

    /**
     * To call onInternalFinished methods at the end of the asynchronous process.
     *
     * @param T
     *            The type of the parameter to be treated as a response.
     */
    public interface AHGPurchaseListener<T> {

        void onInternalFinished(T response);
    }

    /**
     * Specifies the server to send requests to.
     */
    public enum Environment {
        PRODUCTION, STAGING, DEVELOPMENT;
    }

    /**
     * Error of authentication.
     */
    public enum AuthError {
        NONE, NULL, CLIENT_ID, ACCESS_TOKEN, AS_ID, AS_USER_ID, PACKAGE_NAME;
    }

    /**
     * Constructor.
     *
     * @param activity
     */
    private AHGPurchase(FragmentActivity activity) {
        // The logic holds the activity only weakly, so the static instance does not keep a
        // finished activity alive.
        mAHGPurchaseLogic = new AHGPurchaseLogic(new WeakReference<FragmentActivity>(activity));
    }

    /**
     * Creates an instance of AHG purchase.
     * An existing instance is destroyed first.
     * If the activity is null, UninitializedException is thrown.
     *
     * @param activity Activity instance of your application
     * @param environment
     * @param userAgent
     * @exception UninitializedException
     */
    public static void create(FragmentActivity activity, Environment environment, String userAgent) {
        // Thrown before any existing instance is touched, so a failed create leaves the previous
        // instance and its API client in place.
        if (activity == null) {
            throw new UninitializedException(TAG, "AHGPurchase(Activity) activity is null.");
        }

        if (sInstance != null) {
            // Destroying the old instance also clears the auth info and destroys PurchaseApi, so
            // setAuthInfo must be called again after every create.
            sInstance.internalDestory();
        }

        sInstance = new AHGPurchase(activity);

        // PurchaseApi is recreated after internalDestory has torn it down; reversing these two
        // steps would destroy the freshly created API.
        PurchaseApi.create(environment, userAgent);
    }

    /**
     * Destroys the instance of AHG purchase.
     */
    public static void destroy() {
        if (sInstance != null) {
            sInstance.internalDestory();
        }

        // Safe to call repeatedly; a second call finds no instance and only resets the field.
        sInstance = null;
    }

    /**
     * Set the authentication information to use in API communication.
     * This information is used by everyone required for authentication in the API basically.
     * parameters such as asUserID,accessToken,asId,clientId,packageName,are requied.
     *
     * @param authInfo AHGPurchaseAuthInfo
     */
    public static void setAuthInfo(AHGPurchaseAuthInfo authInfo) {
        // Stored statically, so it outlives a single instance until create or destroy clears it; a
        // null here makes checkAuthParam report NULL.
        mAHGPurchaseAuthInfo = authInfo;
    }

    /**
     * True only when every auth field is non-empty and create has run; the RSA test key is not
     * part of this check.
     */
    public static boolean isInitialized() {
        boolean result = false;
        /* 初期化条件：パラメータチェック＋作成されていること */
        AuthError error = checkAuthParam(mAHGPurchaseAuthInfo);
        if (error.equals(AuthError.NONE)) {
            result = isCreated();
        }
        return result;
    }

    public static boolean isCreated() {
        return (sInstance != null);
    }

    public static AuthError checkAuthParam() {
        return checkAuthParam(mAHGPurchaseAuthInfo);
    }

    /**
     * Fields are checked in a fixed order and only the first empty one is reported, e.g. missing
     * both clientId and asId yields CLIENT_ID.
     */
    private static AuthError checkAuthParam(AHGPurchaseAuthInfo authinfo) {
        /* 初期化条件：パラメータチェック */
        if (authinfo == null) {
            // 変数未セット
            return AuthError.NULL;
        } else if (TextUtils.isEmpty(authinfo.getClientId())) {
            // clientID事前セットなければ何もできない
            return AuthError.CLIENT_ID;
        } else if (TextUtils.isEmpty(authinfo.getAccessToken())) {
            // accessToken事前セットなければ何もできない
            return AuthError.ACCESS_TOKEN;
        } else if (TextUtils.isEmpty(authinfo.getAsId())) {
            // asId事前セットなければ何もできない
            return AuthError.AS_ID;
        } else if (TextUtils.isEmpty(authinfo.getAsUserId())) {
            // asUserId事前セットなければ何もできない
            return AuthError.AS_USER_ID;
        } else if (TextUtils.isEmpty(authinfo.getPackageName())) {
            // packageName事前セットなければ何もできない
            return AuthError.PACKAGE_NAME;
        }
        return AuthError.NONE;
    }

    public static boolean isDebug() {
        return Logger.isDebug();
    }

    /**
     * valueが存在する場合RSAで検証する(Production以外の場合)
     * ステージング、開発時に必要な項目。
     * @param publicKey
     */
    public static void setRsaPublicKeyForTEST(String publicKey) {
        // Outside PRODUCTION, checkForTest refuses every authenticated call while this key is
        // empty.
        AHGPurchaseLogic.setRsaPublicKeyForTEST(publicKey);
    }

    /* ------------------------------------------------------------------------ */
    /* ---------------------------------Methods-------------------------------- */
    /* ------------------------------------------------------------------------ */

    /**
     * Starts the setup of the purchase logic.
     */
    public static void startSetup() {
        // Setup skips the auth check and reports failure silently, so it may run before
        // setAuthInfo; its results only reach the log.
        startSetupInternal(new Callback<Void>() {

            @Override
            public void onSuccess(Void response) {
                Logger.d(TAG, "startSetup success.");
            }

            @Override
            public void onFailure(AHGPurchaseException ax) {
                Logger.e(TAG, "startSetup failure.", ax);
            }
        });
    }

    /**
     * Get information of coins product.
     * Execution results are returned in response of the Callback.
     *
     * @param callbackListener Return the results to call
     */
    public static void getProductList(final Callback<ProductInfo> callbackListener) {
        AHGPurchase instance = getInstance(callbackListener);
        if (instance != null) {
            instance.mAHGPurchaseLogic.getProductList(callbackListener);
        }
    }

    /**
     * I get the balance information.
     * Execution results are returned in response of the Callback.
     *
     * @param callbackListener Return the results to call
     */
    public static void getAccountStatus(final Callback<Balance> callbackListener) {
        AHGPurchase instance = getInstance(callbackListener);
        if (instance != null) {
            instance.mAHGPurchaseLogic.getBalance(callbackListener);
        }
    }

    /**
     * Purchases the specified coin product.
     *
     * @param productId Product name
     * @param callbackListener Return the results to call
     */
    public static void purchaseCoinFlow(String productId, final Callback<Map<String, PurchaseInfo>> callbackListener) {
        AHGPurchase instance = getInstance(callbackListener);
        if (instance != null) {
            instance.mAHGPurchaseLogic.startPurchaseProcess(productId, callbackListener);
        }
    }

    /**
     * Retries the granting process for purchases that were not granted.
     *
     * @param callbackListener Return the results to call
     * @param silently No popup error
     */
    public static void retryGrantFlow(final Callback<Map<String, PurchaseInfo>> callbackListener,final boolean silently) {
        // Only this flow passes silently to getInstance; getUnConsumePurchaseList still shows a
        // popup on an initialization error even when silently is true.
        AHGPurchase instance = getInstance(callbackListener, silently);
        if (instance != null) {
            instance.mAHGPurchaseLogic.retryPurchase(callbackListener, silently);
        }
    }

    /**
     * It gets a list of unconsumed purchase.
     *
     * @param callbackListener Return the results to call
     * @param silently No popup error
     */
    public static void getUnConsumePurchaseList(final Callback<Map<String, Purchase>> callbackListener,final boolean silently) {
        AHGPurchase instance = getInstance(callbackListener);
        if (instance != null) {
            instance.mAHGPurchaseLogic.getUnConsumeList(callbackListener, silently);
        }
    }

    /**
     * Re-grants the coins for the given unconsumed purchases.
     *
     * @param purchases Unconsumed purchases
     * @param callbackListener Return the results to call
     */
    public static void reGrantByPurchase(List<Purchase> purchases, final Callback<Map<String, PurchaseInfo>> callbackListener) {
        AHGPurchase instance = getInstance(callbackListener);
        if (instance != null) {
            // The final true is passed to grantCoinProcess for every re-grant requested through
            // this entry point.
            instance.mAHGPurchaseLogic.grantCoinProcess(purchases, callbackListener,true);
        }
    }

    /**
     * To get an instance object of this class to perform the procedure.
     * Errors are shown in a popup; if no callback is passed, UninitializedException is thrown.
     *
     * @param callback Return the results to call
     * @return AHGPurchase instance
     */
    /* package */static AHGPurchase getInstance(Callback callback) {
        return getInstance(callback, false);
    }

    /**
     * To get an instance object of this class to perform the procedure.
     * If no callback is passed, UninitializedException is thrown.
     *
     * @param callback Return the results to call
     * @param silently No popup error
     * @return AHGPurchase instance
     */
    /* package */static AHGPurchase getInstance(Callback callback, boolean silently) {
        return getInstance(callback, silently, true);
    }

    /**
     * Gets the instance without checking the authentication parameters.
     */
    /* package */static AHGPurchase getInstanceWithoutAuthInfo(Callback callbackListener, boolean silently) {
        return getInstance(callbackListener, silently, false);
    }

    /**
     * ----------------
     * internal
     * ----------------
     * If no callback is passed, UninitializedException is thrown on error.
     *
     * @param callback Return the results to call
     * @param silently No popup error
     * @param checkauthinfo Authentication parameter check
     * @return AHGPurchase instance
     */
    private static AHGPurchase getInstance(Callback callback, boolean silently, boolean checkauthinfo) {
        // Returns null after having already reported the error through the callback; callers must
        // check for null and stop.
        AHGPurchase instance = null;
        String message = null;
        if (checkauthinfo) {
            if (isCreated()) {
                AuthError error = checkAuthParam();
                if (error.equals(AuthError.NONE)) {
                    // テスト用パラメータが不足している場合は以降の手順を実行しない
                    if (checkForTest(callback, silently)) {
                        instance = sInstance;
                    } else {
                        // checkForTest has already notified the callback or thrown, so returning
                        // here avoids reporting a second failure.
                        return null;
                    }
                } else {
                    message = "AHGPurchase did not set AuthInfo(" + error.name() + ")";
                }
            } else {
                message = "AHGPurchase is not created.";
            }
        } else {
            if (isCreated()) {
                instance = sInstance;
            } else {
                message = "AHGPurchase is not Created.";
            }
        }

        // エラーハンドリング
        if (instance == null) {
            // With no callback there is no other way to report the error, so it is thrown instead;
            // handleActivityResult and onDestroy rely on this.
            if (callback == null) {
                // 初期化エラーをThrowする
                throw new UninitializedException(TAG, message);
            } else {
                // エラーでon〜をコールする
                if (silently) {
                    // Silent mode calls onFailure directly with no display message; otherwise the
                    // logic shows the formatted retry message.
                    callback.onFailure(new AHGPurchaseException(StatusCode.API_UNINITIALIZED_ERROR, message, null));
                } else {
                    AHGPurchaseLogic.notifyCallbackFailure(callback,
                            new AHGPurchaseException(StatusCode.API_UNINITIALIZED_ERROR, message,
                                    HandleErrorMessage.messageFormat(TAG, RString.errorOtherRetry(), message)));
                }
            }
        }
        return instance;
    }

    /**
     * テストの場合は、以下のパラメータが存在しないと購入ができないようにしてある
     * ステージング、開発のみで影響が出る項目
     * RSA
     *
     * @param callback Return the results to call
     * @param silently No popup error
     * @return true:正常、false:エラー
     */
    static boolean checkForTest(Callback callback, boolean silently) {
        boolean result = true;
        // テスト時の検証
        if (!PurchaseApi.isProduction()) {
            String message = null;
            // Production以外のRSA公開鍵が設定されているか。
            String rsa = AHGPurchaseLogic.getRsaPublicKeyForTEST();
            if (TextUtils.isEmpty(rsa)) {
                message = " ***** TEST MESSAGE ***** Parameter is not set for Test. (RSA PUBLIC KEY)";
                if (callback == null) {
                    // 初期化エラーをThrowする
                    throw new UninitializedException(TAG, message);
                } else {
                    // エラーでon〜をコールする
                    if (silently) {
                        callback.onFailure(new AHGPurchaseException(StatusCode.API_UNINITIALIZED_ERROR, message, null));
                    } else {
                        AHGPurchaseLogic.notifyCallbackFailure(callback,
                                new AHGPurchaseException(StatusCode.API_UNINITIALIZED_ERROR, message,
                                        HandleErrorMessage.messageFormat(TAG, RString.errorOtherRetry(), message)));
                    }
                }
                result = false;
            }
        }
        return result;
    }

    /**
     * It destroys an instance.
     */
    private void internalDestory() {
        if (mAHGPurchaseLogic != null) {
            mAHGPurchaseLogic.destroy();
        }
        mAHGPurchaseLogic = null;
        // The auth info is static, so clearing it here affects every later call until setAuthInfo
        // is called again.
        mAHGPurchaseAuthInfo = null;

        PurchaseApi.destroy();
    }

    /**
     * It gets the authentication information used in API communication.
     *
     * @return AHGPurchaseAuthInfo
     */
    /* package */static AHGPurchaseAuthInfo getAuthInfo() {
        return mAHGPurchaseAuthInfo;
    }

    /* package */static void startSetupInternal(Callback<Void> callback) {
        AHGPurchase instance = getInstanceWithoutAuthInfo(callback, true);
        if (instance != null) {
            instance.mAHGPurchaseLogic.setup(callback);
        }
    }

    /* package */AHGPurchaseLogic getLogic() {
        return mAHGPurchaseLogic;
    }

    /**
     * ----------------
     * internal
     * ----------------
     * Passes the activity result to the purchase logic.
     *
     * @param requestCode
     * @param resultCode
     * @param data
     * @return true: handled, false: not handled
     */
    /* package */static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // getInstance(null) throws UninitializedException rather than returning null, so the
        // dereference is reached only with a valid instance.
        return getInstance(null).mAHGPurchaseLogic.handleActivityResult(requestCode, resultCode, data);
    }
}
