/*
 * Holds the parameters sent to the billing API. The second constructor copies the five
 * authentication values from an AHGPurchaseAuthInfo once. The caller then sets a product id and,
 * when needed, a list of PurchaseData entries, each holding purchase data, its signature and a
 * security key. The authentication getters are package-private, so only this package can read them
 * back, while product and purchase data are public to set and read.
 */
package jp.melvoza.game.android.purchase.api;

import java.util.List;

import jp.melvoza.game.android.purchase.AHGPurchaseAuthInfo;

/**
 * 課金API リクエスト
 */
public class PurchaseApiRequest {
	/**
	 * These five values are set only by the AHGPurchaseAuthInfo constructor; after the no-argument
	 * constructor they stay null.
	 */
	private String clientId;
	private String accessToken;
	private String asId;
	private String asUserId;
	private String packageName;

	private String productId;

	/**
	 * This stays null until setPurchaseDataList is called, and toString handles that null by
	 * printing no entries.
	 */
	private List<PurchaseData> purchaseDataList;
	
	public PurchaseApiRequest() {}
	
	/**
	 * Each value is read from authInfo once, at construction. A null authInfo throws
	 * NullPointerException on the first getter call.
	 */
	public PurchaseApiRequest(AHGPurchaseAuthInfo authInfo) {
		clientId = authInfo.getClientId();
		accessToken = authInfo.getAccessToken();
		asId = authInfo.getAsId();
		asUserId = authInfo.getAsUserId();
		packageName = authInfo.getPackageName();
	}
	
	String getClientId() {
		return clientId;
	}
	
	String getAccessToken() {
		return accessToken;
	}
	
	String getAsId() {
		return asId;
	}
	
	/**
	 * Amebaサーバーで発行したユーザーID
	 */
	String getAsUserId() {
		return asUserId;
	}
	
	/**
	 * 本ゲーム固有のPackage名
	 * 例) app.package.name
	 */
	String getPackageName() {
		return packageName;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public List<PurchaseData> getPurchaseDataList() {
		return purchaseDataList;
	}

	public void setPurchaseDataList(List<PurchaseData> purchaseDataList) {
		this.purchaseDataList = purchaseDataList;
	}

	/**
	 * PurchaseData is an inner, non-static class, so an instance needs an enclosing request; this
	 * factory supplies it. The new entry is not added to purchaseDataList, so the caller must
	 * build and set the list itself.
	 */
	public PurchaseData newPurchaseData() {
		return new PurchaseData();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("PurchaseApiRequest [");
		builder.append(", clientId=").append(clientId);
		builder.append(", accessToken=").append(accessToken);
		builder.append(", asId=").append(asId);
		builder.append(", asUserId=").append(asUserId);
		builder.append(", packageName=").append(packageName);
		builder.append(", productId=").append(productId);
		// Each entry is appended through its own toString, so each entry adds one nested
		// "PurchaseData [...]" block.
		if (purchaseDataList != null) {
			for (PurchaseData purchaseData : purchaseDataList) {
				builder.append(", purchaseData=").append(purchaseData.toString());
			}
		}
		builder.append("]");
		return builder.toString();
	}

	public class PurchaseData {
		private String productId;
		private String inappPurchaseData;
		private String inappDataSignature;
		private String securityKey;

		public PurchaseData() {}

		public String getProductId() {
			return productId;
		}

		public void setProductId(String productId) {
			this.productId = productId;
		}

		public String getInappPurchaseData() {
			return inappPurchaseData;
		}

		public void setInappPurchaseData(String inappPurchaseData) {
			this.inappPurchaseData = inappPurchaseData;
		}

		public String getInappDataSignature() {
			return inappDataSignature;
		}

		public void setInappDataSignature(String inappDataSignature) {
			this.inappDataSignature = inappDataSignature;
		}

		public String getSecurityKey() {
			return securityKey;
		}

		public void setSecurityKey(String securityKey) {
			this.securityKey = securityKey;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("PurchaseData [");
			builder.append(", productId=").append(productId);
			builder.append(", inappPurchaseData=").append(inappPurchaseData);
			builder.append(", inappDataSignature=").append(inappDataSignature);
			builder.append(", securityKey=").append(securityKey);
			builder.append("]");
			return builder.toString();
		}

	}
}
