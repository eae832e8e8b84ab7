/*
 * Collects the numeric and string codes used to report purchase errors. The five-digit API codes
 * begin with the HTTP status they sit beside, such as 404 for the 404xx group, with 00 for the
 * general case of each group. 90000 to 90005 cover library and Google billing states. The HTTP
 * constants add 900, 901 and 999 for timeout, no connection and other errors, which lie outside
 * real HTTP statuses. The string constants are error code texts kept next to their numeric
 * counterparts.
 */
package jp.melvoza.game.android.purchase;

public class StatusCode {

    // 共通・ライブラリ関連
    public static final int API_IN_PROGRESS_ERROR = 90002;
    /**
     * AHGPurchase.getInstance, checkForTest and AHGPurchaseActivity.onActivityResult use this code
     * when no instance exists, auth info is incomplete or the test key is missing.
     */
    public static final int API_UNINITIALIZED_ERROR = 90001;
    public static final int API_OTHER_ERROR = 90000;

    // UG-API関連
    public static final int API_CONFLICT_COIN_GRANT_ERROR = 40902;
    public static final int API_CONFLICT_PURCHASE_LIMITED_ERROR = 40901;
    /**
     * 40900 is the general conflict code; the numbered variants above and below it name specific
     * cases.
     */
    public static final int API_CONFLICT_OTHER_ERROR = 40900;

    public static final int API_UNCONSUMED_ERROR = 40903;

    public static final int API_FORBIDDEN_ACCOUNT_STATUS_ERROR = 40300;
    public static final int API_NOT_FOUND_OTHER_ERROR = 40400;
    public static final int API_NOT_FOUND_PACKAGE_ERROR = 40404;
    public static final int API_NOT_FOUND_PRODUCTID_ERROR = 40403;
    public static final int API_NOT_FOUND_PRODUCTLIST_ERROR = 40401;
    public static final int API_NOT_FOUND_SECURITYKEY_ERROR = 40402;
    public static final int API_NOT_FOUND_PURCHASE_INFO_ERROR = 40405;

    public static final int API_BAD_ARGUMENT_OTHER_ERROR = 40000;
    public static final int API_UNAUTHORIZED_ERROR = 40100;
    public static final int API_INTERNAL_ERROR = 50000;
    public static final int API_INTERNAL_HTTP_ERROR = 50001;

    public static final int API_MAINTENANCE_HTTP_ERROR = 50300;

    // for GOOGLE IAB
    public static final int API_GOOGLE_RESULT_ERROR = 90004;
    public static final int API_GOOGLE_STATE_ERROR = 90003;
    /**
     * Although listed with the Google billing codes, these two use the 423 prefix of
     * HTTP_LOCKED_ERROR rather than the 900xx range.
     */
    public static final int API_GOOGLE_ACCOUNT_ERROR = 42301;
    public static final int API_LOCKED_ERROR = 42300;
    public static final int API_GOOGLE_UNSUPPORTED_ERROR = 90005;

    /**
     * HTTP関連
     */

	/*----------------------------------------------------------------------------*/
	/* http レスポンスコード */
	/*----------------------------------------------------------------------------*/
	/** ネットワークタイムアウトエラー（※一定時間経過しても接続できない場合） */
	public	static final int	HTTP_NETWORK_TIMEOUT_ERROR		= 900;
	/** ネットワーク接続エラー（※ネットワークに接続されていない場合） */
	public	static final int	HTTP_NETWORK_ACCESS_ERROR		= 901;
	/** 200 Success */
	public	static final int	HTTP_STATUS_SUCCESS				= 200;
	/** 400 invalidRequest */
	public  static final int	HTTP_BAD_REQUEST_ERROR			= 400;
	/** 401 Unauthorized */
	public	static final int	HTTP_UNAUTHORIZED_ERROR			= 401;
	/** 403 Forbidden */
	public	static final int	HTTP_FORBIDDEN_ERROR			= 403;
    /** 404 Not found */
	public	static final int	HTTP_NOT_FOUND_ERROR			= 404;
    /** 409 Conflict */
	public	static final int	HTTP_CONFLICT_ERROR				= 409;
	/** 423 Locked    */
	public	static final int	HTTP_LOCKED_ERROR				= 423;
	/** 500 server Error */
	public	static final int	HTTP_INTERNAL_ERROR			    = 500;
	/** 503 メンテナンスエラー */
	public	static final int	HTTP_MAINTENANCE_ERROR		    = 503;
	/** それ以外のエラー */
	public	static final int	HTTP_OTHER_ERROR                = 999;

    // エラーコード
    public static final String HTTP_OTHER_NETWORK_ERROR_CODE            = "network.access.error";
    /**
     * Dotted text codes named to go with the network access and timeout failures that the 901 and
     * 900 constants report numerically.
     */
    public static final String HTTP_OTHER_TIMEOUT_ERROR_CODE            = "server.timeout.error";

	public	static final String	HTTP_FORBIDDEN_ACCOUNT_STATUS_ERROR_CODE	= "account.status.error";

	public	static final String	HTTP_NOT_FOUND_PACKAGE_SEARCH_ERROR_CODE	= "packageName.search.error";
	public	static final String	HTTP_NOT_FOUND_PRODUCT_ID_SEARCH_ERROR_CODE	= "productId.search.error";
	public	static final String	HTTP_NOT_FOUND_PRODUCT_LIST_SEARCH_ERROR_CODE	= "productList.search.error";
	public	static final String	HTTP_NOT_FOUND_SECURITY_KEY_SEARCH_ERROR_CODE= "securityKey.search.error";
	public	static final String	HTTP_NOT_FOUND_SECURITY_KEY_GET_ERROR_CODE	= "securityKey.get.error";
	public	static final String	HTTP_NOT_FOUND_PURCHASE_INFO_ERROR_CODE		= "dataNotfound";

	public	static final String	HTTP_CONFLICT_COIN_GRANT_ERROR_CODE			 = "coin.grant.error";

	public	static final String	HTTP_BAD_REQUEST_PURCHASE_LIMITED_ERROR_CODE  = "maxedAmount";
	public	static final String	HTTP_BAD_REQUEST_GET_ACCOUNT_ERROR_CODE 	 = "invalidToken";
	/**
	 * Differs from "invalidToken" above only in letter case, so a case-sensitive comparison treats
	 * the two as separate codes.
	 */
	public	static final String	HTTP_BAD_REQUEST_INVALID_TOKEN_ERROR_CODE	 = "INVALID_TOKEN";
	public	static final String	HTTP_BAD_REQUEST_INVALID_CLIENTID_ERROR_CODE	 = "auth.invalidClientId";

	/**
	 * Unlike the dotted codes above, this is full message text.
	 */
	public	static final String	IAB_RESULT_UNSUPPORTTED_MESSAGE			 = "Error checking for billing v3 support.";

}
