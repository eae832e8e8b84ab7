/*
 * Holds the session data returned by the common API: an access token, an AS id, an AS user id and
 * the token's expiry in epoch milliseconds. Each value is read and written through a plain getter
 * and setter.
 */
package jp.melvoza.game.android.ahg.api;

/** 共通APIのセッション情報取得 レスポンスのクラス **/
public class GetSessionApiResult {

	/** アクセストークン **/
	private String accessToken;
	/** ASID **/
	private String asId;
	/** ASユーザーID **/
	private long asUserId;
	/** アクセストークンの有効期限(エポックミリ秒) **/
	private long expireDate;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getAsId() {
		return asId;
	}

	public void setAsId(String asId) {
		this.asId = asId;
	}

	public long getAsUserId() {
		return asUserId;
	}

	public void setAsUserId(long asUserId) {
		this.asUserId = asUserId;
	}

	public long getExpireDate() {
		return expireDate;
	}

	public void setExpireDate(long expireDate) {
		this.expireDate = expireDate;
	}
}
