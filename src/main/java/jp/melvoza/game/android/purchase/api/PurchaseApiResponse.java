/*
 * Turns a billing API JSON reply into flat fields plus three holders: product units from
 * "regularAmountList", account coin figures from top-level keys, and campaign data from banner
 * keys and "enabledCampaigns". The constructor reads a key only when it is present and not JSON
 * null, so absent keys leave fields null rather than defaulted. A JSONException or a status of -1
 * wipes every field through clear, after which isEmpty reports true. Most setters are
 * package-private so that only this package fills a response, and the nested holders are inner
 * classes created here during parsing.
 */
package jp.melvoza.game.android.purchase.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.melvoza.game.android.purchase.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 課金API レスポンス
 */
public class PurchaseApiResponse {

	private Integer status;																						// 結果のステータス
	private String code;																						// エラーコード
	private String message;																						// エラーメッセージ
	private String id;																							// purchaseId
	private String inappPurchaseData;																			// 購入コード
	private String securityKey;																					// セキュリティキー
	/**
	 * After a successful parse this is a zero-length array when the list key is missing. It is
	 * null only after clear or with the no-argument constructor.
	 */
	private ProductList[] productLists;																			// MelvozaCoinの購入単位情報
	private AccountInfo accountInfo;																			// コイン情報
	private CampaignInfo campaignInfo;																			// キャンペーン情報

	PurchaseApiResponse() {}
	
	/**
	 * JSONから各項目を読み込む。読み込みに失敗した場合、またはstatusが-1の場合は全項目をクリアする
	 */
	PurchaseApiResponse(JSONObject obj) {
		// A null or empty object leaves every field null, including status, so isEmpty returns
		// true for it.
		if (obj != null && obj.length() > 0) {
			try {
				// isNull is true both for a missing key and for JSON null. optInt falls back to -1
				// when the value cannot be read as an int, e.g. "status":"abc" gives -1, and the
				// finally block then clears everything.
				if (!obj.isNull("status")) {
					status = obj.optInt("status", -1);
				}
				if (!obj.isNull("code")) {
					code = obj.optString("code");
				}
				if (!obj.isNull("message")) {
					message = obj.optString("message");
				}
				if (!obj.isNull("id")) {
					id = obj.optString("id");
				}
				if (!obj.isNull("inappPurchaseData")) {
					inappPurchaseData = obj.optString("inappPurchaseData");
				}
				if (!obj.isNull("securityKey")) {
					securityKey = obj.optString("securityKey");
				}

				productLists = new ProductList[0];
				if (!obj.isNull("regularAmountList")) {
					// getJSONArray throws JSONException when the value is not an array, which
					// lands in the catch and clears the whole response.
					JSONArray slist = obj.getJSONArray("regularAmountList");
					if (slist.length() > 0) {
						// The array is sized to the JSON array, and slot i is filled from element
						// i. A non-object element makes getJSONObject throw, with the same
						// clearing effect.
						productLists = new ProductList[slist.length()];
						JSONObject sso;
						ProductList se;
						for (int i = 0; i < slist.length(); i++) {
							sso = slist.getJSONObject(i);
							se = new ProductList();
							if (!sso.isNull("productId")) {
								se.setProductId(sso.optString("productId"));
							}
							if (!sso.isNull("amount")) {
								// optInt returns 0 for a value that cannot be read as a number, so
								// a bad amount becomes 0 rather than null.
								se.setAmount(sso.optInt("amount"));
							}
							if (!sso.isNull("priceJPY")) {
								se.setPriceJPY(sso.optInt("priceJPY"));
							}
							productLists[i] = se;
						}
					}
				}

				// AccountInfo is created even when none of its keys are present. For example,
				// {"status":0} yields an AccountInfo with null userId and balances, and closed and
				// disabled left false.
				accountInfo = new AccountInfo();
				if (!obj.isNull("userId")) {
					accountInfo.setUserId(obj.optString("userId"));
				}
				if (!obj.isNull("closed")) {
					accountInfo.setClosed(obj.optBoolean("closed"));
				}
				if (!obj.isNull("disabled")) {
					accountInfo.setDisabled(obj.optBoolean("disabled"));
				}
				if (!obj.isNull("balance")) {
					accountInfo.setBalance(obj.optInt("balance"));
				}
				if (!obj.isNull("purchasedBalance")) {
					accountInfo.setPurchasedBalance(obj.optInt("purchasedBalance"));
				}
				if (!obj.isNull("earnedBalance")) {
					accountInfo.setEarnedBalance(obj.optInt("earnedBalance"));
				}

				// Campaign parsing runs last. Its JSONException is caught by the same handler, so
				// a bad campaign block also discards the fields already read.
				setCampaignInfo(obj);

			} catch (JSONException e) {
				// The exception is logged, then every field is nulled, so status becomes null and
				// callers see the response as empty.
				Logger.e("Constructor Error.", e.getMessage(), e);
				clear();
			} finally {
				// This runs after success and after the catch. After a clear, status is already
				// null, so there is no second clear. A server status of -1 drops everything, e.g.
				// {"status":-1,"code":"E1"} leaves code null as well.
				if (status != null && status == -1) {
					clear();
				}
			}
		}
	}

	/**
	 * This private overload differs from the public setCampaignInfo(CampaignInfo) by its parameter
	 * type. It always replaces campaignInfo with a new holder, whose product list stays the
	 * default empty list when "enabledCampaigns" is missing or empty.
	 */
	private void setCampaignInfo(JSONObject obj) throws JSONException {
        campaignInfo = new CampaignInfo();
		if (!obj.isNull("bannerUrl")) {
			campaignInfo.setBannerUrl(obj.optString("bannerUrl"));
		}
		if (!obj.isNull("bannerSuppText")) {
			campaignInfo.setBannerSuppText(obj.optString("bannerSuppText"));
		}
		if (!obj.isNull("primaryCampaignMessage")) {
			campaignInfo.setPrimaryCampaignMessage(obj.optString("primaryCampaignMessage"));
		}

		if (!obj.isNull("enabledCampaigns")) {
			JSONArray campaignProductArray = obj.getJSONArray("enabledCampaigns");

			if (campaignProductArray.length() > 0) {
				ArrayList<CampaignProduct> cpProducts = new ArrayList<CampaignProduct>();

				for (int i = 0; i < campaignProductArray.length(); i++) {
					JSONObject cpJsonProduct = campaignProductArray.getJSONObject(i);
					CampaignProduct cpProduct = new CampaignProduct();

					if (!cpJsonProduct.isNull("campaignId")) {
						cpProduct.setCampaignId(cpJsonProduct.optLong("campaignId"));
					}

					if (!cpJsonProduct.isNull("campaignName")) {
						cpProduct.setCampaignName(cpJsonProduct.optString("campaignName"));
					}

					if (!cpJsonProduct.isNull("campaignMessage")) {
						cpProduct.setCampaignMessage(cpJsonProduct.optString("campaignMessage"));
					}

					// Each key of the JSON object becomes a map entry. getInt throws JSONException
					// for a value that is not numeric, e.g. {"p1":10} gives p1 to 10, while
					// {"p1":"x"} aborts the parse.
					if (!cpJsonProduct.isNull("bonusAmountMap")) {
						Map<String, Integer> bonusAmountMap = new HashMap<String, Integer>();
						JSONObject jsonBonusAmountMap = cpJsonProduct.getJSONObject("bonusAmountMap");
						Iterator<String> keys = jsonBonusAmountMap.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							bonusAmountMap.put(key, jsonBonusAmountMap.getInt(key));
						}
						cpProduct.setBonusAmountMap(bonusAmountMap);
					}
					// A product is added even when none of its keys were present, so the list
					// length always equals the JSON array length.
					cpProducts.add(cpProduct);
				}
				campaignInfo.setCampaignProducts(cpProducts);
			}
		}

	}

	/**
	 * Unlike a parsed response, this leaves productLists, accountInfo and campaignInfo null, so
	 * code that reads them after a failure must check for null.
	 */
	public void clear() {
		status = null;
		code = null;
		message = null;
		id = null;
		inappPurchaseData = null;
		securityKey = null;
		productLists = null;
		accountInfo = null;
		campaignInfo = null;
	}

	/**
	 * Only status is tested, so a reply that carries data but no "status" key also counts as
	 * empty.
	 */
	public static boolean isEmpty(PurchaseApiResponse response) {
		if (response == null || response.getStatus() == null) {
			return true;
		}
		return false;
	}

	public Integer getStatus() {
		return status;
	}

	void setStatus(Integer status) {
		this.status = status;
	}

	public String getCode() {
		return code;
	}

	void setCode(String code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	void setMessage(String message) {
		this.message = message;
	}

	public String getId() {
		return id;
	}

	void setId(String id) {
		this.id = id;
	}

	public String getInappPurchaseData() {
		return inappPurchaseData;
	}

	void setInappPurchaseData(String inappPurchaseData) {
		this.inappPurchaseData = inappPurchaseData;
	}

	public String getSecurityKey() {
		return securityKey;
	}

	void setSecurityKey(String securityKey) {
		this.securityKey = securityKey;
	}

	public ProductList[] getProductLists() {
		return productLists;
	}

	void setProductLists(ProductList[] productLists) {
		this.productLists = productLists;
	}

	public AccountInfo getAccountInfo() {
		return accountInfo;
	}

	void setAccountInfo(AccountInfo accountInfo) {
		this.accountInfo = accountInfo;
	}

	/**
	 * @return the campaignInfo
	 */
	public CampaignInfo getCampaignInfo() {
		return campaignInfo;
	}

	/**
	 * @param campaignInfo the campaignInfo to set
	 */
	public void setCampaignInfo(CampaignInfo campaignInfo) {
		this.campaignInfo = campaignInfo;
	}

	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("PurchaseApiResponse=[");
		builder.append("status=").append(status);
		builder.append(", code=").append(code);
		builder.append(", message=").append(message);
		builder.append(", id=").append(id);
		builder.append(", inappPurchaseData=").append(inappPurchaseData);
		// Each product unit is appended through its own toString; an empty array adds nothing.
		if (productLists == null) {
			builder.append(", productLists=").append("null");
		} else {
			for (ProductList productList : productLists) {
				builder.append(", ").append(productList.toString());
			}
		}
		if (accountInfo == null) {
			builder.append(", accountInfo=").append("null");
		} else {
			builder.append(", ").append(accountInfo.toString());
		}
		if (campaignInfo == null) {
			builder.append(", campaignInfo=null");
		} else {
			builder.append(", ").append(campaignInfo.toString());
		}
		builder.append("]");
		return builder.toString();
	}

	/**
	 * 課金購入単位リスト
	 */
	public class ProductList {
		/**
		 * amount and priceJPY are boxed, so they stay null when their keys are absent rather than
		 * reading as 0.
		 */
		private String productId;				// コンシューマブル課金点数用
		private Integer amount;					// MelvozaCoinの数
		private Integer priceJPY;				// 対応する日本円の値段

		public String getProductId() {
			return productId;
		}

		void setProductId(String productId) {
			this.productId = productId;
		}

		public Integer getAmount() {
			return amount;
		}

		void setAmount(Integer amount) {
			this.amount = amount;
		}

		public Integer getPriceJPY() {
			return priceJPY;
		}

		void setPriceJPY(Integer priceJPY) {
			this.priceJPY = priceJPY;
		}

		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("ProductList [");
			builder.append("productId=").append(productId);
			builder.append(", amount=").append(amount);
			builder.append(", priceJPY=").append(priceJPY);
			builder.append("]");
			return builder.toString();
		}
	}

	/**
	 * ユーザーアカウント情報
	 */
	public class AccountInfo {
		private String userId;				// Amebaサーバーで発行するユーザーID
		/**
		 * These are primitive booleans, so a missing key reads as false, indistinguishable from an
		 * explicit false.
		 */
		private boolean closed;				// クローズ状態
		private boolean disabled;			// 無効状態
		private Integer balance;			// コインの合計
		private Integer purchasedBalance;	// 購入したコインの合計
		private Integer earnedBalance;		// 報酬として貰ったコインの合計

		public String getUserId() {
			return userId;
		}

		void setUserId(String userId) {
			this.userId = userId;
		}

		public boolean isClosed() {
			return closed;
		}

		void setClosed(boolean closed) {
			this.closed = closed;
		}

		public boolean isDisabled() {
			return disabled;
		}

		void setDisabled(boolean disabled) {
			this.disabled = disabled;
		}

		public Integer getBalance() {
			return balance;
		}

		void setBalance(Integer balance) {
			this.balance = balance;
		}

		public Integer getPurchasedBalance() {
			return purchasedBalance;
		}

		void setPurchasedBalance(Integer purchasedBalance) {
			this.purchasedBalance = purchasedBalance;
		}

		public Integer getEarnedBalance() {
			return earnedBalance;
		}

		void setEarnedBalance(Integer earnedBalance) {
			this.earnedBalance = earnedBalance;
		}

		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("AccountInfo [");
			builder.append("userId=").append(userId);
			builder.append(", closed=").append(closed);
			builder.append(", disabled=").append(disabled);
			builder.append(", balance=").append(balance);
			builder.append(", purchasedBalance=").append(purchasedBalance);
			builder.append(", earnedBalance=").append(earnedBalance);
			builder.append("]");
			return builder.toString();
		}
	}

	/**
	 * キャンペーン対象商品
	 */
	public class CampaignProduct {
		private Long campaignId;			// キャンペーンID
		private String campaignName;		// キャンペーン名称
		private String campaignMessage;		// キャンペーンメッセージ
		/**
		 * This starts as an empty map, and the parser replaces it only when "bonusAmountMap" is
		 * present.
		 */
		private Map<String, Integer> bonusAmountMap = new HashMap<String, Integer>();

		CampaignProduct() {}

		/**
		 * @return the campaignId
		 */
		public Long getCampaignId() {
			return campaignId;
		}

		/**
		 * @param campaignId the campaignId to set
		 */
		public void setCampaignId(Long campaignId) {
			this.campaignId = campaignId;
		}

		/**
		 * @return the campaignName
		 */
		public String getCampaignName() {
			return campaignName;
		}

		/**
		 * @param campaignName the campaignName to set
		 */
		public void setCampaignName(String campaignName) {
			this.campaignName = campaignName;
		}

		/**
		 * @return the campaignMessage
		 */
		public String getCampaignMessage() {
			return campaignMessage;
		}

		/**
		 * @param campaignMessage the campaignMessage to set
		 */
		public void setCampaignMessage(String campaignMessage) {
			this.campaignMessage = campaignMessage;
		}

		/**
		 * @return the bonusAmountMap
		 */
		public Map<String, Integer> getBonusAmountMap() {
			return bonusAmountMap;
		}

		/**
		 * @param bonusAmountMap the bonusAmountMap to set
		 */
		public void setBonusAmountMap(Map<String, Integer> bonusAmountMap) {
			this.bonusAmountMap = bonusAmountMap;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("CampaignProduct [");
			builder.append("campaignId=").append(campaignId);
			builder.append(", campaignName=").append(campaignName);
			builder.append(", campaignMessage=").append(campaignMessage);
			if (bonusAmountMap == null) {
				builder.append(", bonusAmountMap=null");
			} else {
				// HashMap iteration order is unspecified, so the bonus pairs may print in a
				// different order from the JSON.
				for (String i: bonusAmountMap.keySet()) {
					builder.append(", [").append(i).append(",").append(bonusAmountMap.get(i)).append("]");
				}
			}
			builder.append("]");
			return builder.toString();
		}
	}

	/**
	 * キャンペーン情報
	 */
	public class CampaignInfo {
		private String bannerUrl;							// 画像バナーのURL
		private String bannerSuppText;						// 補足情報
		private String primaryCampaignMessage;				// メッセージ本文
		/**
		 * Starts empty. The parser swaps in its own list of CampaignProduct only when
		 * "enabledCampaigns" has at least one element.
		 */
		private List<CampaignProduct> campaignProducts = new ArrayList<CampaignProduct>();

		CampaignInfo() {}

		/**
		 * @return the bannerUrl
		 */
		public String getBannerUrl() {
			return bannerUrl;
		}

		/**
		 * @param bannerUrl the bannerUrl to set
		 */
		public void setBannerUrl(String bannerUrl) {
			this.bannerUrl = bannerUrl;
		}

		/**
		 * @return the bannerSuppText
		 */
		public String getBannerSuppText() {
			return bannerSuppText;
		}

		/**
		 * @param bannerSuppText the bannerSuppText to set
		 */
		public void setBannerSuppText(String bannerSuppText) {
			this.bannerSuppText = bannerSuppText;
		}

		/**
		 * @return the primaryCampaignMessage
		 */
		public String getPrimaryCampaignMessage() {
			return primaryCampaignMessage;
		}

		/**
		 * @param primaryCampaignMessage the primaryCampaignMessage to set
		 */
		public void setPrimaryCampaignMessage(String primaryCampaignMessage) {
			this.primaryCampaignMessage = primaryCampaignMessage;
		}

		/**
		 * @return the campaignProducts
		 */
		@SuppressWarnings("rawtypes")
		public List getCampaignProducts() {
			// The list is raw-typed, but the parser fills it only with CampaignProduct objects.
			// The setter accepts any list, so callers should cast elements accordingly.
			return campaignProducts;
		}

		/**
		 * @param campaignProducts the campaignProducts to set
		 */
		@SuppressWarnings({"rawtypes", "unchecked"})
		public void setCampaignProducts(List campaignProducts) {
			this.campaignProducts = campaignProducts;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("CampaignInfo [");
			builder.append("bannerUrl=").append(bannerUrl);
			builder.append(", bannerSuppText=").append(bannerSuppText);
			builder.append(", primaryCampaignMessage=").append(primaryCampaignMessage);
			if (campaignProducts == null) {
				builder.append(", campaignProducts=null");
			} else {
				// This relies on the list's toString, which prints each CampaignProduct through
				// its own toString.
				builder.append(", ").append(campaignProducts.toString());
			}
			builder.append("]");
			return builder.toString();
		}
	}
}
