package vn.caldaza.utils;

public class Constants {

	// platform domain; Utils.setDomain's default branch
	public static final String DOMAIN_NAME = "a.sdkhost.example";
	public static final String BASE_URL_DOMAIN = "http://" + DOMAIN_NAME + "/plf";

	// notification socket
	public static final String URL_WEBSOCKET_NTF = "ws://" + DOMAIN_NAME + ":8080/ntf";

	public static final String USERAGENT_DEFAULT = "Mozilla/5.0 (Linux; Android) caldaza-sdk";

	/**
	 * SDK storage folder, set by CaldaZaSDKHelper.createStoragPath.
	 */
	public static String STORAGE_PATH = "";

	// receipts of PayPal and MOL payments, under BASE_URL_DOMAIN
	public static final String URL_PAYPAL_RETRIEVE_RECEIPT = "/payments/paypalRetrieveReceipt.json";
	public static final String URL_MOL_RETRIEVE_RECEIPT = "/payments/molRetrieveReceipt.json";

	// request code of the Google Play purchase flow
	public static final int GOOGLE_IN_APP_BILLING_REQUEST_CODE = 10001;

	// Facebook game group dialogs
	public static final String GAME_GROUP_CREATE = "game_group_create";
	public static final String GAME_GROUP_JOIN = "game_group_join";

	public static final String FALSE = "FALSE";
}
