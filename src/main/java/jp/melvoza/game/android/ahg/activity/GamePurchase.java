/*
 * Wraps the AHGPurchase billing module with static methods and converts its results for the
 * caller. callStartSetupApi creates the module and then, depending on its state, either supplies
 * auth info or starts setup; destroy tears the module down. Each coin operation except the retry
 * first checks for a stored access token. It then calls AHGPurchase asynchronously and relays the
 * outcome to a GamePurchase.Callback, building JSON for the web page where needed. The static
 * purchaseCallback is shared by all calls and, besides each per-call callback, receives purchase
 * successes and token errors.
 */
package jp.melvoza.game.android.ahg.activity;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.solvoria.android.sdk.common.Solvoria;
import com.solvoria.android.sdk.common.Config;

import java.util.ArrayList;
import java.util.Map;

import jp.melvoza.game.android.ahg.setting.GameSetting;
import jp.melvoza.game.android.ahg.util.LogUtil;
import jp.melvoza.game.android.ahg.util.PreferenceUtil;
import jp.melvoza.game.android.ahg.util.UserUtil;
import jp.melvoza.game.android.purchase.AHGPurchase;
import jp.melvoza.game.android.purchase.AHGPurchaseAuthInfo;
import jp.melvoza.game.android.purchase.api.PurchaseApiResponse;
import jp.melvoza.game.android.purchase.exception.AHGPurchaseException;
import jp.melvoza.game.android.purchase.result.Balance;
import jp.melvoza.game.android.purchase.result.Product;
import jp.melvoza.game.android.purchase.result.ProductInfo;
import jp.melvoza.game.android.purchase.result.PurchaseInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *　ゲーム内課金クラス
 */
public class GamePurchase {

    // 購入成功・失敗時のコールバック
    public static PurchaseCallback purchaseCallback ;

    /**
     * The debug test RSA key is installed right after creation, so it is set only when this method
     * is the one that creates the module.
     */
    public static void create(FragmentActivity activity, AHGPurchase.Environment environment, String userAgent) {

        AHGPurchase.create(activity, environment, userAgent);

        // Only in debug mode,
        if (Config.IS_DEBUG) {
            // Set RSA Key for TEST.
            AHGPurchase.setRsaPublicKeyForTEST(GameSetting.RSA_PUBLIC_KEY);
        }
    }

    /**
     * 課金モジュールを終了する。
     */
    public static void destroy() {
        AHGPurchase.destroy();
    }

    /** 決済モジュールを準備する
     * 未生成の場合は生成し、未初期化の場合は認証情報を設定する。
     * 初期化済みの場合はセットアップを開始する。
     * @param activity 対象となるActivity
     * @param environment 対象の環境
     * @param userAgent WebView UserAgent
     */
    public static void callStartSetupApi(FragmentActivity activity, AHGPurchase.Environment environment, String userAgent) {
        LogUtil.d("AHG@ debug GamePurchase callStartSetupApi() activity : " + activity.toString());

        // Creation happens only when the module is not yet created. startSetup is reached only on
        // a call where the module already reports itself initialized, so a call that supplies auth
        // info does not start setup here.
        if (!AHGPurchase.isCreated()) {
            create(activity, environment, userAgent);
        }

        if (!AHGPurchase.isInitialized()) {
            // Combines the client id from the Solvoria OAuth object with the access token and the
            // two IDs stored in preferences, plus this app's package name.
            AHGPurchaseAuthInfo authInfo = new AHGPurchaseAuthInfo(
                Solvoria.oAuth().getClientId(),
                PreferenceUtil.getAccessToken(activity),
                PreferenceUtil.getAsId(activity),
                PreferenceUtil.getAsUserId(activity),
                activity.getPackageName());
            AHGPurchase.setAuthInfo(authInfo);
        }
        else {
            // call startSetup() AHGPurchase
            AHGPurchase.startSetup();
        }
    }

    /**
     * アクセストークンを持っていない場合：<br>
     * Logcatにエラーログを出力し、コールバックpurchaseCallback.onErrorAccessToken()を起動。<br>
     * コールバックのonFailure()を起動。<br>
     */
    private static boolean isAccessTokenError(Context context, Callback<Map<String, PurchaseInfo>> callback) {
        // 自動ログイン（アクセストークン）チェック
        if (!UserUtil.isHaveAccessToken(context)) {
            // purchaseCallback is called here without a null check, so it must be set before any
            // coin request is made without a token. Returning true tells the caller to stop,
            // because onFailure has already been sent.
            LogUtil.e("AHG@ debug GamePurchase : Don't have accessToken!!!!!!");
            // アクセストークンエラーをコールバック
            purchaseCallback.onErrorAccessToken();
            // コールバック：失敗
            callback.onFailure(new AHGPurchaseException(40100));
            return true ;
        } else {
            return false ;
        }
    }

    /**
     * 　コインを購入する。<br>
     * @param context 要求を行った側のContext<br>
     * @param productId 購入する商品ID<br>
     * @param callback 結果を受け取るコールバック
     */
    public static void purchaseCoin(Context context, @NonNull final String productId, @NonNull final Callback<Map<String, PurchaseInfo>> callback) {

        // 自動ログイン（アクセストークン）チェック
        if (isAccessTokenError(context, callback)) {
            return;
        }

        // コイン購入
        AHGPurchase.purchaseCoinFlow(productId, new AHGPurchase.Callback<Map<String, PurchaseInfo>>() {

            @Override
            public void onSuccess(Map<String, PurchaseInfo> object) {

                // The shared purchaseCallback is optional here: it is notified only when it is set
                // and the result map is non-null. The per-call callback gets onSuccess in every
                // success case.
                if (purchaseCallback != null && object != null) {

                    // In debug builds, an entry under the static test product id takes priority.
                    // Otherwise the entry for the requested productId is passed on, and that entry
                    // is null if the map lacks it.
                    if (Config.IS_DEBUG && object.get("android.test.purchased") != null) {

                        purchaseCallback.onSuccessPurchase(object.get("android.test.purchased"));
                    }else{

                        purchaseCallback.onSuccessPurchase(object.get(productId));
                    }
                }

                callback.onSuccess(object);
            }

            @Override
            public void onFailure(AHGPurchaseException exception) {
                LogUtil.e("AHGPurchaseException occurred in AHGPurchase.getProductList().\u3000" + exception.getMessage());

                callback.onFailure(exception);
            }
        });
    }

    /**
     * 　コイン購入ページに必要なデータを取得する。<br>
     * 残高と商品一覧を取得し、JSONObjectにまとめて返す。<br>
     * @param callback 結果を受け取るコールバック<br>
     */
    static void getCoinPageInfo(@NonNull final Callback callback, Context context) {

        // 自動ログイン（アクセストークン）チェック
        if (isAccessTokenError(context, callback)) {
            return;
        }

        // コイン残高を取得する
        AHGPurchase.getAccountStatus(new AHGPurchase.Callback<Balance>() {
            @Override
            public void onSuccess(final Balance balance) {

                // The product list request starts only after the balance arrives, and balance is
                // captured for the inner callback. Each path through the chain ends in a single
                // onSuccess or onFailure to the caller.
                LogUtil.d("AHGPurchase.getAccountStatus onSuccess balance : " + balance);

                // サーバーから商品一覧を取得する
                AHGPurchase.getProductList(new AHGPurchase.Callback<ProductInfo>() {
                    @Override
                    public void onSuccess(ProductInfo productInfo) {
                        try {
                            // JSONObject生成
                            JSONObject resultJson = createResultJson(balance, productInfo);
                            callback.onSuccess(resultJson);

                        } catch (JSONException e) {
                            LogUtil.e(e.getMessage(), e);
                            // JSON building errors reach the same onFailure as billing errors, but
                            // as a JSONException instead of an AHGPurchaseException.
                            callback.onFailure(e);
                        }
                    }

                    @Override
                    public void onFailure(AHGPurchaseException exception) {
                        LogUtil.e("AHGPurchaseException occurred in AHGPurchase.getProductList().\u3000" + exception.getMessage());
                        // コールバック：失敗
                        callback.onFailure(exception);
                    }
                });
            }

            @Override
            public void onFailure(AHGPurchaseException exception) {
                LogUtil.e("AHGPurchaseException occurred in AHGPurchase.getAccountStatus().\u3000" + exception.getMessage());
                // コールバック：失敗
                callback.onFailure(exception);
            }
        });
    }

    /**
     * サーバーから取得した情報を、WebViewのJavaScriptに受け渡すJSONObjectを生成して返す
     * @param balance {@link Balance} 購入済みコインと無料コインの枚数
     * @param productInfo {@link ProductInfo}
     * @return resultJson JSONObject
     * @throws JSONException
     */
    protected static JSONObject createResultJson(Balance balance, ProductInfo productInfo) throws JSONException {
        // 購入済みコインと無料コインの枚数
        JSONObject resultJson =new JSONObject();
        // The three steps each add keys to the same object: first the two balances, then
        // regularAmountList, then enabledCampaigns and the three banner fields.
        setBalance(resultJson, balance);

        // 商品一覧（すべての商品）
        setProductInfo(resultJson, productInfo);

        // キャンペーン毎のBonusAmountMap URL等を取得
        setCampaignInfo(resultJson, productInfo);

        return resultJson;
    }

    /**
     * Writes both balances as returned, without summing them; getCoinBalance is the method that
     * adds a total.
     */
    private static JSONObject setBalance(JSONObject resultJson, Balance balance) throws JSONException {
        // 購入済みコイン
        resultJson.put("purchasedBalance", balance.getPurchasedBalance());

        // 無料コイン
        resultJson.put("earnedBalance", balance.getEarnedBalance());

        return resultJson;
    }

    private static JSONObject setProductInfo(JSONObject resultJson, ProductInfo productInfo) throws JSONException {
        // 商品一覧（すべての商品）
        // regular 一覧
        JSONArray regularAmountList = new JSONArray();
        // One entry per product, in list order. campaignAmount is always written as 0 here,
        // because campaign bonuses travel separately in enabledCampaigns.
        for (Product product : productInfo.getProducts()) {
            JSONObject productJson =new JSONObject();
            productJson.put("productId", product.getProductId());
            productJson.put("regularAmount", product.getAmount());
            productJson.put("campaignAmount", 0);
            productJson.put("itemPrice", product.getPriceJPY());
            regularAmountList.put(productJson);
        }
        resultJson.put("regularAmountList", regularAmountList);

        return resultJson;
    }

    private static JSONObject setCampaignInfo(JSONObject resultJson, ProductInfo productInfo) throws JSONException {
        // キャンペーン毎のBonusAmountMap URL等を取得
        // 開催中のキャンペーン商品（キャンペーン商品のみ）
        JSONArray enabledCampaigns =new JSONArray();

        // A null CampaignInfo still produces an empty enabledCampaigns array and empty strings for
        // the three banner fields, so the page always receives every key.
        PurchaseApiResponse.CampaignInfo campaignInfo = productInfo.getCampaignInfo();

        if (campaignInfo != null) {
            // 開催中のキャンペーン商品（キャンペーン商品のみ）
            ArrayList<PurchaseApiResponse.CampaignProduct> campaignProducts = (ArrayList) campaignInfo.getCampaignProducts();
            for(PurchaseApiResponse.CampaignProduct product : campaignProducts){
                JSONObject productJson = new JSONObject();
                // The campaign id is stored under productId, and the bonus map is converted into a
                // nested JSONObject with one property per map entry.
                productJson.put("productId", product.getCampaignId());
                productJson.put("campaignName", product.getCampaignName());
                productJson.put("campaignMessage", product.getCampaignMessage());
                productJson.put("bonusAmountMap", new JSONObject(product.getBonusAmountMap()));
                enabledCampaigns.put(productJson);
            }
        }

        resultJson.put("enabledCampaigns", enabledCampaigns);

        // キャンペーン共通情報（キャンペーンがなくても空文字でjsonに空文字を渡す）
        if (campaignInfo != null) {
            resultJson.put("bannerUrl", campaignInfo.getBannerUrl());
            resultJson.put("primaryCampaignMessage", campaignInfo.getPrimaryCampaignMessage());
            resultJson.put("bannerSuppText", campaignInfo.getBannerSuppText());
        }else{
            resultJson.put("bannerUrl", "");
            resultJson.put("primaryCampaignMessage", "");
            resultJson.put("bannerSuppText", "");
        }

        return resultJson;
    }

    /**
     * 　コイン残高を取得して結果を返す。<br>
     * @param callback 結果を受け取るコールバック<br>
     *
     */
    static void getCoinBalance(@NonNull final Callback callback, Context context) {

        // 自動ログイン（アクセストークン）チェック
        if (isAccessTokenError(context, callback)) {
            return;
        }

        //ポイント残高を取得
        AHGPurchase.getAccountStatus(new AHGPurchase.Callback<Balance>() {
            @Override
            public void onSuccess(Balance balance) {

                try {

                    JSONObject object = new JSONObject();

                    // Total is the sum of the int values, e.g. 120 purchased and 30 earned give a
                    // totalBalance of 150. The two parts are also written in their original form.
                    int purchasedBalance = balance.getPurchasedBalance().intValue();
                    int earnedBalance = balance.getEarnedBalance().intValue();
                    int totalBalance = (purchasedBalance + earnedBalance);
                    object.put("totalBalance", totalBalance);
                    object.put("purchasedBalance", balance.getPurchasedBalance());
                    object.put("earnedBalance", balance.getEarnedBalance());
                    // Success
                    callback.onSuccess(object);

                } catch (JSONException e) {
                    LogUtil.e(e.getMessage(), e);
                    callback.onFailure(e);
                }
            }

            @Override
            public void onFailure(AHGPurchaseException exception) {
                LogUtil.e("AHGPurchaseException occurred in AHGPurchase.getAccountStatus().\u3000" + exception.getMessage());
                callback.onFailure(exception);
            }
        });
    }

    /**
     * 付与が完了していない購入について、付与処理を再実行する。<br>
     * @param callback 結果を受け取るコールバック <br>
     * @param isSilent
     */
    static void retryPurchaseSilently(@NonNull final Callback callback, boolean isSilent) {

        // isSilent is passed straight to retryGrantFlow. Unlike the other coin calls, there is no
        // access-token check before this one.
        AHGPurchase.retryGrantFlow(new AHGPurchase.Callback<Map<String, PurchaseInfo>>() {
            @Override
            public void onSuccess(Map<String, PurchaseInfo> object) {

                // Logs each product id with its purchase info, then hands the whole map to the
                // callback unchanged.
                for (Map.Entry<String, PurchaseInfo> entry : object.entrySet()) {
                    LogUtil.d("AHGPurchase.retryGrantFlow() : onSuccess() : productId=" + entry.getKey()
                            + ", " + entry.getValue().toString());
                }

                callback.onSuccess(object);
            }

            @Override
            public void onFailure(AHGPurchaseException exception) {
                LogUtil.e(exception.getMessage(), exception);
                callback.onFailure(exception);
            }
        }, isSilent);
    }

    /**
     * 処理結果のコールバック。
     */
    public interface Callback<T> {

        /**
         * 処理成功時に呼ばれる。
         *
         * @param object 処理結果
         */
        void onSuccess(final T object);

        /**
         * 処理失敗時に呼ばれる。
         *
         * @param e 失敗の状態に関する例外オブジェクト
         */
        void onFailure(final Exception e);
    }

    /**
     * 購入成功・エラー時のコールバック
     */
    public interface PurchaseCallback{

        /**
         * 購入できたとき
         * @param purchase 購入したときのデータ
         */
        void onSuccessPurchase(PurchaseInfo purchase);

        /**
         * アクセストークンがないとき
         */
        void onErrorAccessToken();

    }

    /**
     * Keeps only digits by removing the fullwidth yen sign (U+FFE5) and commas, e.g. the sign
     * followed by 1,200 becomes 1200. The method returns the string; parseInt only validates it.
     */
    public static String getPriceFromSkuDetail(final PurchaseInfo purchaseData) {
        String price = "";
        if(purchaseData != null) {
            String skuDetailPrice = purchaseData.getPrice();
            try {
                price = skuDetailPrice.replace("\uffe5", "").replace(",", "");
                Integer.parseInt(price);
            } catch (Exception e) {
                LogUtil.e("getPriceFromSkuDetail() : Conversion Error", e);
                return "";
            }

            LogUtil.d("getPriceFromSkuDetail() : price=" + price);
        }
        return price;
    }
}
