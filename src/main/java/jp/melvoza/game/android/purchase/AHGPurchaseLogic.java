/*
 * Runs in-app coin purchases by chaining calls to a backend purchase API with Google Play billing
 * through an IabHelper. A purchase runs in this order: purchase limit check, security key fetch,
 * recording the key as a payload, the Google purchase flow, a server grant, a consume, and finally
 * a SKU detail lookup that builds the result map. Other entry points reuse parts of this chain,
 * such as product lists, unconsumed lists and retrying grants. The activity references and the
 * test signature are static and shared. The IabHelper is created lazily and set up inside
 * executeIabHelperWithSetup. Every result goes through notifyCallbackSuccess or
 * notifyCallbackFailure, which finish the internal activity and may show a dialog.
 */
package jp.melvoza.game.android.purchase;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.melvoza.game.android.purchase.api.PurchaseApi;
import jp.melvoza.game.android.purchase.api.PurchaseApiRequest;
import jp.melvoza.game.android.purchase.api.PurchaseApiResponse;
import jp.melvoza.game.android.purchase.exception.AHGPurchaseException;
import jp.melvoza.game.android.purchase.exception.AHGPurchaseExceptionModel;
import jp.melvoza.game.android.purchase.exception.UninitializedException;
import jp.melvoza.game.android.purchase.log.Logger;
import jp.melvoza.game.android.purchase.payload.PayloadDao;
import jp.melvoza.game.android.purchase.res.RString;
import jp.melvoza.game.android.purchase.result.Balance;
import jp.melvoza.game.android.purchase.result.Product;
import jp.melvoza.game.android.purchase.result.ProductInfo;
import jp.melvoza.game.android.purchase.result.PurchaseInfo;
import jp.melvoza.game.android.purchase.util.HandleErrorMessage;
import jp.melvoza.game.android.purchase.util.IabHelper;
import jp.melvoza.game.android.purchase.util.IabResult;
import jp.melvoza.game.android.purchase.util.Inventory;
import jp.melvoza.game.android.purchase.util.Purchase;
import jp.melvoza.game.android.purchase.util.SkuDetails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link AHGPurchase} の内部実装クラス.
 */
class AHGPurchaseLogic {
  public static final String TAG = AHGPurchaseLogic.class.getSimpleName();
  /**
   * When PurchaseApi.isProduction() is false, purchaseLimitProcess sends this id in place of the
   * caller's product id, and all later steps of that purchase use it.
   */
  private static final String TEST_PRODUCT_ID = "android.test.purchased";
  /**
   * Static, so every instance shares the activity set by the most recent constructor call. It is
   * null after destroy; getContext then throws, and the guarded methods report a context error
   * instead.
   */
  private static WeakReference<FragmentActivity> mActivity;
  /**
   * This activity is passed to launchPurchaseFlow. Every success or failure notification finishes
   * it and drops the reference.
   */
  private static WeakReference<FragmentActivity> mInternalActivity;     //購入処理用の内部アクティビティ
  /**
   * Created on first use in executeIabHelperWithSetup and set back to null by destroy. Its setup
   * state carries over between calls, so setup runs only once per helper.
   */
  private IabHelper mHelper;

  /**
   * Sent as the in-app data signature in grant requests when not in production. destroy clears it.
   */
  private static String mIinappDataSignatureForTEST;

  /**
   * Overwrites the static activity reference, so an older instance also starts using this
   * activity.
   */
  AHGPurchaseLogic(WeakReference<FragmentActivity> activity) {
    mActivity = activity;
  }

  /**
   * initPayload runs before mActivity is cleared because it does nothing once mActivity is null.
   * Calling destroy twice is harmless, since each step checks for null first.
   */
  void destroy() {
    Logger.d(TAG, "Destroy.");
    if (mHelper != null) {
      try {
        mHelper.dispose();
      } catch (Exception ignore) {
        Logger.e(TAG, "Dispose failured.", ignore);
      } finally {
        // Done in finally so the helper is dropped even when dispose throws, and the next call
        // builds a fresh one.
        mHelper = null;
      }
    }
    // 終了した時はペイロード情報を初期化
    initPayload();
    mIinappDataSignatureForTEST = null;
    clearInternalActivity();
    mActivity = null;
  }

  /**
   * No listeners are passed, so once setup succeeds executeIabHelper reaches its last branch and
   * reports success with a null value.
   */
  void setup(AHGPurchase.Callback<Void> callback) {
    setupIabHelper(callback);
  }

  /**
   * Expects mHelper to exist, which means some IabHelper call has happened and destroy has not run
   * yet. Otherwise this throws NullPointerException.
   */
  boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    return mHelper.handleActivityResult(requestCode, resultCode, data);
  }

  static String getRsaPublicKeyForTEST() {
    return mIinappDataSignatureForTEST;
  }

  /**
   * Stores the signature that grantCoinProcess sends outside production.
   */
  static void setRsaPublicKeyForTEST(final String rsaPublicKey) {
    mIinappDataSignatureForTEST = rsaPublicKey;
  }

  /**
   * Finishing any previous internal activity first means at most one is tracked at a time.
   */
  static void setInternalActivity(FragmentActivity activity) {
    //残っていたら終了させる
    clearInternalActivity();
    mInternalActivity = new WeakReference<>(activity);
  }

  /**
   * Can be called when nothing is held. It finishes the activity only if the weak reference still
   * resolves.
   */
  static void clearInternalActivity() {
    if (mInternalActivity != null) {
      FragmentActivity internalActivity = mInternalActivity.get();
      if (internalActivity != null) {
        internalActivity.finish();
      }
    }
    mInternalActivity = null;
  }

  /**
   * Asyncタスクが重複して実行されるのをチェック
   *
   * @return true:成功 , false:重複して処理を行おうとした
   */
  boolean checkInProgress(AHGPurchase.Callback callback) {
    // Only the helper's async flag is checked, so a backend API call still in flight does not
    // count. A rejected call is reported with a dialog and a Crashlytics record.
    if (mHelper != null && mHelper.isAsyncInProgress()) {
      notifyCallbackFailure(callback, new AHGPurchaseException(StatusCode.API_IN_PROGRESS_ERROR,
          "AHGPurchase is running the other API.",
          null));
      return false;
    }
    return true;
  }

  /**
   * Runs the backend product list first, then the Google inventory query, and delivers the
   * products present in both.
   */
  void getProductList(final AHGPurchase.Callback<ProductInfo> callback) {
    if (checkInProgress(callback)) {
      // FLAG_ACTIVITY_SINGLE_TOP reuses an AHGPurchaseActivity already on top instead of stacking
      // a second one.
      startPurchaseActivity();
      productListFromNativeApi(callback);
    }
  }

  /**
   * Builds on getProductList, which runs its own in-progress check and activity start, and then
   * looks up SKU details for each product's purchase.
   */
  void getPurchaseInfo(final AHGPurchase.Callback<Map<String, PurchaseInfo>> callback) {
    if (checkInProgress(callback)) {
      startPurchaseActivity();
      //商品リストから情報を照会
      getProductList(new AHGPurchase.Callback<ProductInfo>() {
        @Override
        public void onSuccess(final ProductInfo productInfo) {
          Product[] products = productInfo.getProducts();
          // An empty array counts as not found, including the case where every product was
          // filtered out by the price check in productListFromGoogle.
          if (products == null || products.length == 0) {

            notifyCallbackFailure(callback, new AHGPurchaseException(StatusCode.API_NOT_FOUND_PRODUCTLIST_ERROR, "Product List is Not Found.", null));
          } else {
            List<Purchase> purchaseList = new ArrayList<>();

            for (Product product : products) {
              purchaseList.add((product.getPurchase()));
            }

            purchaseInfo(purchaseList, callback);
          }
        }

        @Override
        public void onFailure(AHGPurchaseException e) {

          // The inner failure has already been reported. It is reported again to the outer
          // callback under a product-list status with no output message, so no second dialog
          // appears.
          notifyCallbackFailure(callback, new AHGPurchaseException(StatusCode.API_NOT_FOUND_PRODUCTLIST_ERROR, e.getMessage(), null));
        }
      });
    }
  }

  /**
   * Entry point of the full purchase chain, which starts at purchaseLimitProcess.
   */
  void startPurchaseProcess(final String productId, final AHGPurchase.Callback<Map<String, PurchaseInfo>> callback) {
    if (checkInProgress(callback)) {
      startPurchaseActivity();
      purchaseLimitProcess(productId, callback);
    }
  }

  /**
   * Queries only the backend account info and never touches the IabHelper.
   */
  void getBalance(final AHGPurchase.Callback<Balance> callback) {
    startPurchaseActivity();
    balance(callback);
  }

  /**
   * With silently true, no activity is launched, and the listener also drops the user-facing text
   * from inventory failures.
   */
  void getUnConsumeList(final AHGPurchase.Callback<Map<String, Purchase>> callback, boolean silently) {
    if (checkInProgress(callback)) {
      if (!silently) {
        startPurchaseActivity();
      }
      unConsumePurchaseList(callback, silently);
    }
  }

  /**
   * Also called with silently true from the purchase flow when Google reports response 7.
   */
  void retryPurchase(final AHGPurchase.Callback<Map<String, PurchaseInfo>> callback, boolean silently) {
    if (checkInProgress(callback)) {
      if (!silently) {
        startPurchaseActivity();
      }
      retryQueryInventory(callback, silently);
    }
  }

  /**
   * Throws UninitializedException only when destroy has cleared the reference. If the activity
   * itself was collected, this returns null.
   */
  private static FragmentActivity getContext() {
    if (mActivity == null) {
      throw new UninitializedException(TAG, "Activity is dead.");
    }
    return mActivity.get();
  }

  /**
   * Returns null when no internal activity is set or it has been collected. purchaseFlowProcess
   * passes that value on as the flow's activity.
   */
  private static FragmentActivity getInternalContext() {
    return mInternalActivity == null ? null : mInternalActivity.get();
  }

  private void startPurchaseActivity() {
    FragmentActivity activity = getContext();
    Intent intent = new Intent(activity, AHGPurchaseActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    activity.startActivity(intent);
  }

  /**
   * A fresh request is built each time from AHGPurchase.getAuthInfo(), so each call picks up the
   * current auth info.
   */
  private PurchaseApiRequest getPurchaseApiRequest() {
    return new PurchaseApiRequest(AHGPurchase.getAuthInfo());
  }

  private PurchaseApi purchaseApi() throws UninitializedException {
    return new PurchaseApi();
  }

  /**
   * Clearing the helper's async flag lets the next checkInProgress pass.
   */
  void flagEndAsync() {
    if (mHelper != null) {
      mHelper.flagEndAsync();
    }
  }

  /**
   * ペイロード情報重複のEXIST CHECK
   *
   * @param payload
   * @return true:ペイロードからすでに存在、false:いいえ
   */
  private synchronized boolean isOverlapPayload(final String payload, AHGPurchase.Callback callback) {
    if (mActivity == null) {
      notifyContextError(callback);
      return true;
    } else if (TextUtils.isEmpty(payload)) {
      Logger.e(TAG, "Payload is Empty");
      return true;
    } else {
      // A new DAO is built from the application context on each call.
      PayloadDao dao = new PayloadDao(getContext().getApplicationContext());
      try {
        // In debug builds, every stored payload is logged before the check.
        if (Logger.isDebug()) {
          Map<Long, String> payloadMap = dao.selectAll();

          for (Map.Entry<Long, String> entry : payloadMap.entrySet()) {
            Logger.d(TAG, "Saved payload: ID="
                             + entry.getKey()
                             + ", PAYLOAD="
                             + entry.getValue());
          }
        }

        // The check and the insert sit together inside this synchronized method, so two calls on
        // the same instance cannot both insert the same key.
        if (dao.isExistPayload(payload)) {
          Logger.d(TAG, "Payload already Exist");
          return true;
        }
        //登録処理
        dao.insertPayload(payload);
      } catch (Exception e) {
        Logger.e(TAG, "Save payload error occurred, payload: " + payload, e);
        return true;
      }
    }

    return false;
  }

  /**
   * ペイロード情報をDBから全て削除する.
   */
  private synchronized void initPayload() {
    if (mActivity != null) {
      try {
        PayloadDao dao = new PayloadDao(getContext().getApplicationContext());
        dao.deleteAll();
      } catch (Exception e) {
        Logger.e(TAG, "Payload record can't delete all.", e);
      }
    }
  }

  private void setupIabHelper(final AHGPurchase.Callback callback) {
    executeIabHelperWithSetup(callback, null, null, null, new IabParameter());
  }

  /**
   * The listener runs after the inventory query and matches the inventory against the backend
   * product list.
   */
  private void unConsumePurchaseList(final AHGPurchase.Callback<Map<String, Purchase>> callback, boolean silently) {
    UnConsumeListInventoryFinishedListener listener = new UnConsumeListInventoryFinishedListener(callback, silently);
    executeIabHelperWithSetup(callback, listener, null, null, new IabParameter());
  }

  /**
   * The listener re-grants any unconsumed purchases it finds.
   */
  private void retryQueryInventory(final AHGPurchase.Callback<Map<String, PurchaseInfo>> callback, boolean silently) {
    RetryQueryInventoryFinishedListener listener = new RetryQueryInventoryFinishedListener(callback, silently);
    executeIabHelperWithSetup(callback, listener, null, null, new IabParameter());
  }

  /**
   * 引数として取得されたPurchase Listに含まれているProduct IDから情報を照会して格納する {@link PurchaseInfo} のMapを
   * successのargsに要素として返却する
   */
  private void purchaseInfo(final List<Purchase> purchaseList, final AHGPurchase.Callback<Map<String, PurchaseInfo>> callback) {
    if (purchaseList == null) {
      notifyCallbackFailure(callback, new AHGPurchaseException(StatusCode.API_INTERNAL_ERROR, "Purchase List that got args is null.", null));
    } else {
      IabHelper.QueryInventoryFinishedListener listener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
          // The output message here uses fixed text rather than the helper's message.
          if (!result.isSuccess() || inventory == null) {
            notifyCallbackFailure(callback, new AHGPurchaseException(StatusCode.API_GOOGLE_RESULT_ERROR,
                result.getMessage(),
                HandleErrorMessage.messageFormat(TAG,
                                                 RString.errorOtherRetry(),
                                                 "Inventory of Querying Result is Null")));
          } else {
            Map<String, PurchaseInfo> purchaseInfoMap = new HashMap<>();

            for (Purchase purchase : purchaseList) {
              String productId = purchase.getSku();
              PurchaseInfo purchaseInfo;

              if (inventory.hasSkuDetails(productId)) {
                SkuDetails skuDetails = inventory.getSkuDetails(productId);
                purchaseInfo = new PurchaseInfo(purchase.getItemType(),
                                                purchase.getOrderId(),
                                                skuDetails.getSku(),
                                                skuDetails.getType(),
                                                getPriceFromSkuDetail(skuDetails),
                                                skuDetails.getTitle(),
                                                skuDetails.getDescription(), null);

                Logger.d(TAG, "purchaseInfo() OK : " + purchaseInfo);
              } else {
                purchaseInfo = new PurchaseInfo();
                Logger.d(TAG, "purchaseInfo() NG : " + purchaseInfo);
              }

              // If two purchases share a sku, the later one replaces the earlier entry.
              purchaseInfoMap.put(productId, purchaseInfo);
            }

            notifyCallbackSuccess(callback, purchaseInfoMap, null);
          }
        }
      };
      List<String> productIdList = new ArrayList<>();

      for (Purchase purchase : purchaseList) {
        productIdList.add(purchase.getSku());
      }

      // Only the product ids are set, so executeIabHelper takes the inventory-query branch using
      // these ids.
      IabParameter param = new IabParameter(null,
                                            null,
                                            productIdList,
                                            null);
      executeIabHelperWithSetup(callback, listener, null, null, param);
    }
  }

  /**
   * Only the first element of the backend result array is used. A null or empty array, or any
   * status other than 200, becomes a failure built from that response, which may be null.
   */
  private void productListFromNativeApi(final AHGPurchase.Callback<ProductInfo> callback) {
    AHGPurchase.AHGPurchaseListener<PurchaseApiResponse[]> listener =
        new AHGPurchase.AHGPurchaseListener<PurchaseApiResponse[]>() {
          @Override
          public void onInternalFinished(PurchaseApiResponse[] resultArray) {
            PurchaseApiResponse response = null;

            if (resultArray != null && resultArray.length > 0) {
              response = resultArray[0];
            }

            if (response == null || response.getStatus() != 200) {
              notifyCallbackFailure(callback, new AHGPurchaseException(AHGPurchaseExceptionModel.getExceptionModelFromApiResponse(TAG,
                  response,
                  null)));
            } else {
              productListFromGoogle(response, callback);
            }
          }
        };
    purchaseApi().productList(getPurchaseApiRequest(), listener);
  }

  /**
   * Keeps only backend products that Google knows and whose JPY price string equals the parsed
   * Google price. For example, backend 1200 matches Google "￥1,200", which parses to "1200". A
   * non-yen Google price parses to "" and never matches, so that product is dropped.
   */
  private void productListFromGoogle(final PurchaseApiResponse response,
                                     final AHGPurchase.Callback<ProductInfo> callback) {
    IabHelper.QueryInventoryFinishedListener listener = new IabHelper.QueryInventoryFinishedListener() {
      @Override
      public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        if (!result.isSuccess() || inventory == null) {
          notifyCallbackFailure(callback, new AHGPurchaseException(StatusCode.API_GOOGLE_RESULT_ERROR,
              result.getMessage(),
              HandleErrorMessage.messageFormat(TAG,
                                               RString.errorOtherRetry(),
                                               result.getMessage())));
        } else {
          ProductInfo productInfo = new ProductInfo();
          // Campaign info comes from the backend response, whatever the filtering result.
          productInfo.setCampaignInfo(response.getCampaignInfo());
          List<Product> productList = new ArrayList<>();

          for (PurchaseApiResponse.ProductList elm : response.getProductLists()) {
            String productId = elm.getProductId();

            //googleにないもの、またはlocalとgoogleの価格が不一致のものは除く
            if (inventory.hasSkuDetails(productId)
                    && elm.getPriceJPY().toString().equals(getPriceFromSkuDetail(inventory.getSkuDetails(productId)))) {
              productList.add(new Product(elm.getProductId(),
                                          elm.getAmount(),
                                          elm.getPriceJPY(),
                                          inventory.getPurchase(productId)));
            }
          }

          // A list that ends up empty still reports success, with an empty array.
          productInfo.setProducts(productList.toArray(new Product[productList.size()]));
          notifyCallbackSuccess(callback, productInfo, null);
        }
      }
    };

    List<String> productList = new ArrayList<>();

    for (PurchaseApiResponse.ProductList product : response.getProductLists()) {
      productList.add(product.getProductId());
    }

    IabParameter param = new IabParameter(null,
                                          null,
                                          productList,
                                          null);
    executeIabHelperWithSetup(callback, listener, null, null, param);
  }

  /**
   * Builds the Balance directly from the first response's account info when its status is 200.
   */
  private void balance(final AHGPurchase.Callback<Balance> callback) {
    PurchaseApiRequest request = getPurchaseApiRequest();
    AHGPurchase.AHGPurchaseListener<PurchaseApiResponse[]> listener =
        new AHGPurchase.AHGPurchaseListener<PurchaseApiResponse[]>() {
          @Override
          public void onInternalFinished(PurchaseApiResponse[] resultArray) {
            PurchaseApiResponse response = null;

            if (resultArray != null && resultArray.length > 0) {
              response = resultArray[0];
            }

            if (response == null || response.getStatus() != 200) {
              notifyCallbackFailure(callback, new AHGPurchaseException(AHGPurchaseExceptionModel.getExceptionModelFromApiResponse(TAG,
                  response,
                  null)));
            } else {
              Balance balance = new Balance(response.getAccountInfo().getBalance(),
                                            response.getAccountInfo().getPurchasedBalance(),
                                            response.getAccountInfo().getEarnedBalance(),
                                            response.getAccountInfo().isClosed(),
                                            response.getAccountInfo().isDisabled());
              notifyCallbackSuccess(callback, balance, null);
            }
          }
        };
    purchaseApi().accountInfo(request, listener);
  }

  private void purchaseLimitProcess(final String productId,
                                    final AHGPurchase.Callback<Map<String, PurchaseInfo>> callback) {
    //purchase limit api
    final String purchaseProductId = PurchaseApi.isProduction() ? productId : TEST_PRODUCT_ID;
    PurchaseApiRequest limitRequest = getPurchaseApiRequest();
    limitRequest.setProductId(purchaseProductId);
    AHGPurchase.AHGPurchaseListener<PurchaseApiResponse[]> listener =
        new AHGPurchase.AHGPurchaseListener<PurchaseApiResponse[]>() {
          @Override
          public void onInternalFinished(PurchaseApiResponse[] responses) {
            PurchaseApiResponse response = null;

            if (responses != null && responses.length > 0) {
              response = responses[0];
            }

            if (response == null || response.getStatus() != 200) {
              notifyCallbackFailure(callback, new AHGPurchaseException(AHGPurchaseExceptionModel.getExceptionModelFromApiResponse(TAG,
                  response,
                  null)));
            } else {
              // The security key is requested only after the limit check returns status 200.
              securityKeyProcess(purchaseProductId, callback);
            }
          }
        };
    purchaseApi().purchaseLimit(limitRequest, listener);
  }

  /**
   * The returned security key becomes the purchase's developer payload. If isOverlapPayload
   * rejects it, the chain stops with only a log line, and only the missing-activity case notifies
   * the callback.
   */
  private void securityKeyProcess(final String productId,
                                  final AHGPurchase.Callback<Map<String, PurchaseInfo>> callback) {
    //security key api
    PurchaseApiRequest securityRequest = getPurchaseApiRequest();
    securityRequest.setProductId(productId);
    AHGPurchase.AHGPurchaseListener<PurchaseApiResponse[]> listener =
        new AHGPurchase.AHGPurchaseListener<PurchaseApiResponse[]>() {
          @Override
          public void onInternalFinished(PurchaseApiResponse[] responses) {
            PurchaseApiResponse response = null;

            if (responses != null && responses.length > 0) {
              response = responses[0];
            }

            if (response == null || response.getStatus() != 200) {
              notifyCallbackFailure(callback, new AHGPurchaseException(AHGPurchaseExceptionModel.getExceptionModelFromApiResponse(TAG,
                  response,
                  null)));
            } else if (isOverlapPayload(response.getSecurityKey(), callback)) {
              Logger.d(TAG, "Security Key OverlapPayload:" + response.getSecurityKey());
            } else {
              purchaseFlowProcess(productId, response.getSecurityKey(), callback);
            }
          }
        };
    purchaseApi().securityKey(securityRequest, listener);
  }

  /**
   * Launches the Google purchase flow with the key as payload, using the internal activity and the
   * request code AHGPurchase.PURCHASE_REQUEST_CODE.
   */
  void purchaseFlowProcess(final String productId,
                           final String payload,
                           final AHGPurchase.Callback<Map<String, PurchaseInfo>> callback) {
    IabHelper.OnIabPurchaseFinishedListener listener = new IabHelper.OnIabPurchaseFinishedListener() {
      @Override
      public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        // checkIabResult returns true for success and also for response 7. Every other outcome has
        // already been reported inside it.
        if (checkIabResult(result, callback, RString.errorGooglePurchase())) {
          // 7: すでに所持
          if (result.getResponse() == 7) {
            //Queryから取り直す
            retryPurchase(callback, true);
          } else if (purchase == null) {
            notifyCallbackFailure(callback, new AHGPurchaseException(StatusCode.API_INTERNAL_ERROR,
                "Purchase Data that comes from GooglePlay is null.",
                HandleErrorMessage.messageFormat(TAG,
                                                 RString.errorGooglePurchase(),
                                                 "Purchase Data that comes from GooglePlay is null.")));
          } else {
            // A retry flag of false selects the first-time grant endpoint.
            grantCoinProcess(Arrays.asList(purchase), callback, false);
          }
        }
      }
    };
    IabParameter param = new IabParameter(null,
                                          getInternalContext(),
                                          Arrays.asList(productId),
                                          payload);
    executeIabHelperWithSetup(callback, null, listener, null, param);
  }

  /**
   * Sends one PurchaseData per purchase, carrying sku, original JSON, signature and developer
   * payload. The retry flag selects reGrant or grant.
   */
  void grantCoinProcess(final List<Purchase> purchases,
                        final AHGPurchase.Callback<Map<String, PurchaseInfo>> callback,
                        boolean retry) {
    AHGPurchase.AHGPurchaseListener<PurchaseApiResponse[]> listener = new AHGPurchase.AHGPurchaseListener<PurchaseApiResponse[]>() {

      @Override
      public void onInternalFinished(PurchaseApiResponse[] responses) {
        boolean isAllError = true;
        // This local list shadows the parameter. What gets consumed is rebuilt from the server's
        // returned in-app data, not taken from the Google objects.
        List<Purchase> purchases = new ArrayList<>();
        PurchaseApiResponse errorResponse = null;

        // Responses are handled one by one. For example, statuses 200, 500, 200 give two purchases
        // to consume, and the 500 is dropped. Only when none yields a purchase is the last error
        // response reported, and that response is null when the array is null or empty.
        if (responses != null) {
          for (PurchaseApiResponse response : responses) {
            if (response.getStatus() == 200) {
              try {
                purchases.add(new Purchase("inapp",
                                           response.getInappPurchaseData(),
                                           null));
                isAllError = false;
              } catch (JSONException e) {
                errorResponse = response;
              }
            } else {
              errorResponse = response;
            }
          }
        }

        if (isAllError) {
          notifyCallbackFailure(callback, new AHGPurchaseException(AHGPurchaseExceptionModel.getExceptionModelFromApiResponse(TAG,
              errorResponse,
              null)));
        } else {

          consumeProcess(purchases, callback);
        }
      }
    };
    PurchaseApiRequest purchaseRequest = getPurchaseApiRequest();
    List<PurchaseApiRequest.PurchaseData> list = new ArrayList<>();

    for (Purchase elm : purchases) {
      PurchaseApiRequest.PurchaseData data = purchaseRequest.newPurchaseData();
      data.setProductId(elm.getSku());
      data.setInappPurchaseData(elm.getOriginalJson());

      // Outside production the stored test signature is sent instead of the purchase's own
      // signature.
      if (PurchaseApi.isProduction()) {
        data.setInappDataSignature(elm.getSignature());
      } else {
        data.setInappDataSignature(mIinappDataSignatureForTEST);
      }

      data.setSecurityKey(elm.getDeveloperPayload());
      list.add(data);
    }

    purchaseRequest.setPurchaseDataList(list);

    if (retry) {
      purchaseApi().reGrant(purchaseRequest, listener);
    } else {
      purchaseApi().grant(purchaseRequest, listener);
    }
  }

  /**
   * 消耗処理。
   */
  void consumeProcess(final List<Purchase> purchases,
                      final AHGPurchase.Callback<Map<String, PurchaseInfo>> callback) {
    // A null or empty list fails with API_UNCONSUMED_ERROR and calls no helper.
    if (purchases == null || purchases.size() == 0) {
      notifyCallbackFailure(callback, new AHGPurchaseException(StatusCode.API_UNCONSUMED_ERROR, "Purchases List is Empty.", null));
    } else {
      IabHelper.OnConsumeMultiFinishedListener listener = new IabHelper.OnConsumeMultiFinishedListener() {
        @Override
        public void onConsumeMultiFinished(final List<Purchase> purchases,
                                           List<IabResult> results) {
          List<Purchase> purchaseList = new ArrayList<>();
          boolean isAllError = true;
          // The counter pairs the i-th result with the i-th purchase the helper passes back.
          int counter = 0;
          // Failures are collected as objects with "response" and "message" keys. If every item
          // fails, the whole array becomes the error text.
          JSONArray errorMessage = new JSONArray();

          for (IabResult result : results) {
            if (result.isSuccess()) {
              purchaseList.add(purchases.get(counter));
              isAllError = false;
            } else {
              try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("response", result.getResponse());
                jsonObject.put("message", result.getMessage());
                errorMessage.put(jsonObject);
              } catch (JSONException e) {
                Logger.e(TAG, e.getMessage(), e);
              }
            }

            ++counter;
          }

          if (isAllError) {
            notifyCallbackFailure(callback, new AHGPurchaseException(StatusCode.API_UNCONSUMED_ERROR,
                errorMessage.toString(),
                HandleErrorMessage.messageFormat(TAG, RString.errorGrant(), errorMessage.toString())));
          } else {
            //成功時はすべて確認画面を出す
            notifyMessage(RString.successCoinPurchase(), false);
            //consume が成功したら購入情報を照会
            purchaseInfo(purchaseList, callback);
          }
        }
      };
      IabParameter param = new IabParameter(purchases,
                                            null,
                                            null,
                                            null);
      executeIabHelperWithSetup(callback, null, null, listener, param);
    }
  }

  /**
   * IabHelperを呼び出す前に set up を実行してから、結果を受け取ったあとに executeIabHelper を呼ぶ
   */
  private void executeIabHelperWithSetup(final AHGPurchase.Callback callback,
                                         final IabHelper.QueryInventoryFinishedListener inventoryListener,
                                         final IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener,
                                         final IabHelper.OnConsumeMultiFinishedListener consumeMultiFinishedListener,
                                         final IabParameter param) {
    if (mActivity == null) {
      notifyContextError(callback);
      return;
    }

    if (mHelper == null) {
      Logger.d(TAG, "IabHelper is Null.");
      // Creating a new helper first clears any payloads stored in an earlier helper session.
      initPayload();
      mHelper = new IabHelper(getContext());
      mHelper.enableDebugLogging(AHGPurchase.isDebug());
    }

    if (mHelper.isSetup()) {
      Logger.d(TAG, "Setup already finished.");
      executeIabHelper(callback, inventoryListener, purchaseFinishedListener, consumeMultiFinishedListener, param);
    } else {
      Logger.d(TAG, "IabHelper Starting setup.");

      try {
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
          @Override
          public void onIabSetupFinished(IabResult result) {
            Logger.d(TAG, "IabHelper Setup finished.");

            if (!result.isSuccess()) {
              int apiStatus = StatusCode.API_GOOGLE_ACCOUNT_ERROR;

              // Only this exact setup message maps to the unsupported status. Every other setup
              // failure is reported as an account error.
              if (StatusCode.IAB_RESULT_UNSUPPORTTED_MESSAGE.equals(result.getMessage())) {
                // OTHER : 決済サービスでエラーがでた
                apiStatus = StatusCode.API_GOOGLE_UNSUPPORTED_ERROR;
              }

              String message = "Problem setting up in-app billing: " + result.getMessage();
              Logger.d(TAG, "Problem setting up in-app billing: " + result);
              notifyCallbackFailure(callback, new AHGPurchaseException(apiStatus, message,
                                                                       HandleErrorMessage.messageFormat(TAG,
                                                                                                        RString.errorGoogleSetup(),
                                                                                                        message)));
              return;
            }

            Logger.d(TAG, "Setup successful.");
            executeIabHelper(callback, inventoryListener, purchaseFinishedListener, consumeMultiFinishedListener, param);
          }
        });
      } catch (NullPointerException e1) {
        Logger.e(TAG, "Don't run in the emulator? Can't run in the emulator.");
        notifyCallbackFailure(callback, new AHGPurchaseException(StatusCode.API_OTHER_ERROR,
            "Problem setting up in-app billing: Don't run in the emulator? Can't run in the emulator.",
            HandleErrorMessage.messageFormat(TAG,
                                             RString.errorGoogleSetup(),
                                             "Problem setting up in-app billing: Don't run in the emulator? Can't run in the emulator.")));
      }
    }
  }

  /**
   * Dispatches on the first non-null listener, checking inventory, then purchase, then consume.
   * When all three are null it reports success with null. An IllegalStateException from the helper
   * becomes a state error.
   */
  private void executeIabHelper(final AHGPurchase.Callback callback,
                                IabHelper.QueryInventoryFinishedListener inventoryListener,
                                IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener,
                                IabHelper.OnConsumeMultiFinishedListener consumeMultiFinishedListener,
                                IabParameter param) {
    // Guards direct calls. Through executeIabHelperWithSetup these conditions already hold.
    if (mActivity == null || mHelper == null || !mHelper.isSetup()) {
      Logger.e(TAG, "IabHelper is not setup. Call executeIabHelperWithSetup before this.");
      notifyCallbackFailure(callback, new AHGPurchaseException(StatusCode.API_INTERNAL_ERROR,
          "IabHelper is not setup. Call executeIabHelperWithSetup before this.",
          HandleErrorMessage.messageFormat(TAG,
                                           RString.errorOtherInquiry(),
                                           "IabHelper is not setup. Call executeIabHelperWithSetup before this.")));
      return;
    }

    if (inventoryListener != null) {
      Logger.d(TAG, "executeIabHelper: queryInventoryAsync() " + param.toString());

      try {
        // Passing true asks the query to fetch SKU details as well as purchases.
        mHelper.queryInventoryAsync(true, param.getProductIds(), inventoryListener);
      } catch (IllegalStateException e) {
        notifyStateError(callback, e);
      }
    } else if (purchaseFinishedListener != null) {
      Logger.d(TAG, "executeIabHelper: launchPurchaseFlow() " + param.toString());

      try {
        // Only the first product id is used for the purchase flow.
        mHelper.launchPurchaseFlow(param.getActivity(),
                                   param.getProductIds().get(0),
                                   AHGPurchase.PURCHASE_REQUEST_CODE,
                                   purchaseFinishedListener,
                                   param.getPayload());
      } catch (IllegalStateException e) {
        notifyStateError(callback, e);
      }
    } else if (consumeMultiFinishedListener != null) {
      Logger.d(TAG, "executeIabHelper: consumeAsync() " + param.toString());

      try {
        mHelper.consumeAsync(param.getPurchaseList(), consumeMultiFinishedListener);
      } catch (IllegalStateException e) {
        notifyStateError(callback, e);
      }
    } else {
      notifyCallbackSuccess(callback, null, null);
    }
  }

  /**
   * iABResultからHelper、レスポンスの確認を行う. errorCommentにはerrorReasonと組み合わせる文字列を渡すがnullの場合はerrorReasonのみとする.
   */
  private boolean checkIabResult(final IabResult result,
                                 AHGPurchase.Callback callback,
                                 String comment) {
    //エラー時のComment
    String errorComment = comment == null ? "" : comment;

    if (mHelper == null) {
      Logger.e(TAG, "Helper is null.");
      notifyCallbackFailure(callback, new AHGPurchaseException(StatusCode.API_GOOGLE_STATE_ERROR,
          "Helper is null.",
          HandleErrorMessage.messageFormat(TAG, errorComment, "Helper is null.")));
      return false;
    } else if (result.getResponse() == -1005) {
      Logger.w(TAG, "User canceled.");

      if (callback != null) {
        // ユーザーキャンセルの場合はダイアログ表示とCrashlyticsへの記録を行わずにcallbackへ通知する
        notifyCallbackFailure(callback, new AHGPurchaseException(StatusCode.API_GOOGLE_RESULT_ERROR,
                "User canceled. result:[" + result + "]",
                HandleErrorMessage.messageFormat(TAG, errorComment, result.getMessage())),
                false, false);
      }

      return false;
    } else if (result.getResponse() == 7) {
      //すでに所持
      Logger.e(TAG, "Item already owned. query inventory check.");
      return true;
    } else if (result.isFailure()) {
      Logger.e(TAG, "IabResult is Failure. result:[" + result + "]");
      notifyCallbackFailure(callback, new AHGPurchaseException(StatusCode.API_GOOGLE_RESULT_ERROR,
          "IabResult is Failure. result:[" + result + "]",
          HandleErrorMessage.messageFormat(TAG, errorComment, result.getMessage())));
      return false;
    }

    return true;
  }

  /**
   * Strips the yen sign and commas and keeps the string only when it parses as an int. For
   * example, "￥1,200" gives "1200", while "120.00", a foreign currency or a null sku gives "".
   */
  public static String getPriceFromSkuDetail(SkuDetails sku) {
    String result = "";

    if (sku != null) {
      String price = sku.getPrice();

      try {
        price = price.replace("￥", "").replace(",", "");
        // The parsed value is discarded. The parse only validates, and the cleaned string itself
        // is returned.
        Integer.parseInt(price);
        result = price;
      } catch (NumberFormatException ee) {
        result = "";
      }
    }

    return result;
  }

  /**
   * Reports that the activity is gone, with a retry hint as the output message.
   */
  static void notifyContextError(AHGPurchase.Callback callback) {
    notifyCallbackFailure(callback, new AHGPurchaseException(StatusCode.API_UNINITIALIZED_ERROR,
        "Activity is dead. ",
        HandleErrorMessage.messageFormat(TAG, RString.errorOtherRetry(), "Activity is dead. ")));
  }

  /**
   * Wraps the IllegalStateException as the cause so Crashlytics records its stack.
   */
  static void notifyStateError(final AHGPurchase.Callback callback, Throwable e) {
    String message = "Illegal state error occurred in IabHelper: " + e.getMessage();
    notifyCallbackFailure(callback, new AHGPurchaseException(StatusCode.API_GOOGLE_STATE_ERROR,
        message,
        HandleErrorMessage.messageFormat(TAG, RString.errorOtherRetry(), message),
        e));
  }

  /**
   * The default failure path shows a dialog and logs to Crashlytics.
   */
  static void notifyCallbackFailure(AHGPurchase.Callback callback, AHGPurchaseException e) {
    notifyCallbackFailure(callback, e, true, true);
  }

  /**
   * 失敗をcallbackへ通知する. エラーダイアログの表示とCrashlyticsへの記録は引数で切り替える.
   *
   * @param callback
   * @param e
   * @param isShowDialog
   * @param isLogCrashlytics
   */
  static void notifyCallbackFailure(AHGPurchase.Callback callback,
                                    AHGPurchaseException e,
                                    boolean isShowDialog,
                                    boolean isLogCrashlytics) {
    // The steps run in this order: log, finish the internal activity, record to Crashlytics, show
    // a dialog only for a non-empty output message, then call the callback if one is set.
    Logger.e(TAG, "[AHGPurchase] Callback in FAILURE. " + e.getMessage());
    clearInternalActivity();

    if (isLogCrashlytics) {
      Crashlytics.getInstance().core.logException(e);
    }

    if (isShowDialog && !TextUtils.isEmpty(e.getOutputMessage())) {
      notifyMessage(e.getOutputMessage(), true);
    }

    if (callback != null) {
      callback.onFailure(e);
    }
  }

  /**
   * A null or empty message shows no dialog. The internal activity is finished before onSuccess
   * runs.
   */
  static <T> void notifyCallbackSuccess(AHGPurchase.Callback<T> callback, T obj, String message) {
    Logger.d(TAG, "[AHGPurchase] Callback in SUCCESS. ");
    clearInternalActivity();
    notifyMessage(message, false);

    if (callback != null) {
      callback.onSuccess(obj);
    }
  }

  /**
   * Shows the dialog on the main activity's fragment manager. getContext throws
   * UninitializedException if destroy has cleared the reference.
   */
  private static void notifyMessage(String message, boolean isError) {
    if (!TextUtils.isEmpty(message)) {
      AHGPurchaseDialogFragment.showPurchaseDialog(getContext().getSupportFragmentManager(), message, isError);
    }
  }

  /**
   * 未消費リストを照会する
   */
  class UnConsumeListInventoryFinishedListener implements IabHelper.QueryInventoryFinishedListener {
    private AHGPurchase.Callback<Map<String, Purchase>> callback;
    private boolean silently;

    public UnConsumeListInventoryFinishedListener(AHGPurchase.Callback<Map<String, Purchase>> callback, boolean silently) {
      this.callback = callback;
      this.silently = silently;
    }

    @Override
    public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
      Logger.d(TAG, "UnConsume Query inventory finished. result:" + result);

      if (checkIabResult(result, callback, RString.errorOtherRetry())) {
        Logger.d(TAG, "Query inventory was successful.");

        if (inventory == null) {
          Logger.d(TAG, "Inventory is Null.");
          notifyCallbackFailure(callback, new AHGPurchaseException(StatusCode.API_GOOGLE_RESULT_ERROR,
              "Inventory is Null.",
              silently ? null : HandleErrorMessage.messageFormat(TAG,
                  RString.errorOtherRetry(),
                  "Inventory of Querying Result is Null")));
        } else {
          //OK
          AHGPurchase.AHGPurchaseListener<PurchaseApiResponse[]> listener = new AHGPurchase.AHGPurchaseListener<PurchaseApiResponse[]>() {
            @Override
            public void onInternalFinished(PurchaseApiResponse[] resultArray) {
              PurchaseApiResponse response = null;

              if (resultArray != null && resultArray.length > 0) {
                response = resultArray[0];
              }

              if (response == null || response.getStatus() != 200) {
                notifyCallbackFailure(callback, new AHGPurchaseException(AHGPurchaseExceptionModel.getExceptionModelFromApiResponse(TAG,
                    response,
                    null,
                    silently)));
              } else {
                Map<String, Purchase> purchaseMap = new HashMap<>();

                //未消費の商品をJSON中のproductIdで絞り込み
                for (final PurchaseApiResponse.ProductList product : response.getProductLists()) {
                  // Ids that are only in the inventory are ignored. Only backend product ids are
                  // looked up.
                  if (inventory.hasPurchase(product.getProductId())) {
                    String productId = product.getProductId();
                    Purchase unConsumePurchase = inventory.getPurchase(productId);
                    Logger.d(TAG, "unConsumePurchase:" + productId + ":" + unConsumePurchase);

                    if (unConsumePurchase != null) {
                      purchaseMap.put(product.getProductId(), unConsumePurchase);
                    }
                  }
                }

                notifyCallbackSuccess(callback, purchaseMap, null);
              }
            }
          };
          purchaseApi().productList(getPurchaseApiRequest(), listener);
        }
      }
    }
  }

  /**
   * inventoryを取得しなおして未消費の購入を再グラントする
   */
  class RetryQueryInventoryFinishedListener implements IabHelper.QueryInventoryFinishedListener {
    private AHGPurchase.Callback<Map<String, PurchaseInfo>> callback;
    private boolean silently;

    public RetryQueryInventoryFinishedListener(AHGPurchase.Callback<Map<String, PurchaseInfo>> callback, boolean silently) {
      this.callback = callback;
      this.silently = silently;
    }

    @Override
    public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
      Logger.d(TAG, "UnConsume Query inventory finished. result:" + result);

      if (checkIabResult(result, callback, RString.errorGrant())) {
        Logger.d(TAG, "Query inventory was successful.");

        if (inventory == null) {
          Logger.d(TAG, "Inventory is Null. SUCCESS ? FAILURE ?");
          notifyCallbackFailure(callback, new AHGPurchaseException(StatusCode.API_GOOGLE_RESULT_ERROR,
              "Inventory is Null. SUCCESS ? FAILURE ?",
              silently ? null : HandleErrorMessage.messageFormat(TAG,
                  RString.errorOtherRetry(),
                  "Inventory of Querying Result is Null")));
        } else {
          //OK
          AHGPurchase.AHGPurchaseListener<PurchaseApiResponse[]> listener = new AHGPurchase.AHGPurchaseListener<PurchaseApiResponse[]>() {
            @Override
            public void onInternalFinished(PurchaseApiResponse[] resultArray) {
              PurchaseApiResponse response = null;

              if (resultArray != null && resultArray.length > 0) {
                response = resultArray[0];
              }

              if (response == null || response.getStatus() != 200) {
                notifyCallbackFailure(callback, new AHGPurchaseException(AHGPurchaseExceptionModel.getExceptionModelFromApiResponse(TAG,
                    response,
                    null,
                    silently)));
              } else {
                List<Purchase> purchaseArray = new ArrayList<>();

                //未消費の商品をJSON中のproductIdで絞り込み
                for (final PurchaseApiResponse.ProductList product : response.getProductLists()) {
                  if (inventory.hasPurchase(product.getProductId())) {
                    String productId = product.getProductId();
                    Purchase unConsumePurchase = inventory.getPurchase(productId);
                    SkuDetails unConsumeSkuDetail = inventory.getSkuDetails(productId);
                    Logger.d(TAG, "unConsumePurchase:" + productId + ":" + unConsumePurchase);

                    // A purchase without SKU details in the inventory is skipped and not
                    // re-granted.
                    if (unConsumePurchase != null && unConsumeSkuDetail != null) {
                      Logger.d(TAG, "We have coin. Consuming it.:" + productId);
                      purchaseArray.add(unConsumePurchase);
                    }
                  }
                }

                // Having nothing to re-grant counts as success with an empty map.
                if (purchaseArray.size() == 0) {
                  notifyCallbackSuccess(callback, new HashMap<String, PurchaseInfo>(), null);
                } else {
                  grantCoinProcess(purchaseArray, callback, true);
                }
              }
            }
          };
          purchaseApi().productList(getPurchaseApiRequest(), listener);
        }
      }
    }
  }
}
