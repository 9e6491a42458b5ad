/*
 * Fetches the game's configuration from the server over a blocking background request and caches
 * each field in shared preferences, and the getters then read those cached values.
 * onCreateApplication does the fetch and writes every key, even when the request or parsing fails,
 * in which case the defaults are stored. Four getters refetch when their cached value is empty or
 * zero, getConversionID always refetches, and the rest only read the cache. checkManifest
 * separately logs package details and declared permissions.
 */
package vn.caldaza.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.text.TextUtils;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {
	private static final String TAG = AppUtils.class.getSimpleName();

	/**
	 * Call this function in onCreate function of Application
	 */
	
	public static void onCreateApplication(Context context) {
		// Package info is read first so its version code can be saved at the end along with the
		// fetched fields.
		PackageInfo pInfo = null;
		try {
			String packageName = context.getPackageName();
			pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
			Logger.i(TAG, "GAME::packageName:" + packageName);
			Logger.i(TAG, "GAME::versionName:" + pInfo.versionName);
			Logger.i(TAG, "GAME::versionCode:" + pInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Every field starts at a default (empty, 0, or true for the HTTP flag); when the request
		// fails or a key is missing, that default is what gets saved, replacing any earlier stored
		// value.
		String gaId = "";
		String fbId = "";
		String title = "";
		String iab = "";
		String adway = "";
		String appsflyer = "";
		String adwords = "";
		String paypal ="";
		String ca_pub_id = "";//caldaza admob key
		String conversionsID =  "", conversionStatus = "";
		int appIdPartyTrack 	= 0;
		String appKeyPartyTrack = "";
		String appsFlyerKey = "", appsFlyerCurrency = "";
		boolean appsFlyerUseHTTP = true;
		
		// check domain to get request
		Logger.i(TAG, "---getGameInfo server");		
		try {
			ConnectionTask task = new ConnectionTask(context);
			task.execute(new String[] {
				Utils.getBaseDomain(context) + "/Oauthv2/getGame.json"
			});
			// get() blocks the calling thread until ConnectionTask's background request returns,
			// so this method finishes only after the network round trip.
			String jsonResult = task.get();

			Logger.i(TAG, "jsonResult:----" + jsonResult);
			// A response that is not valid JSON skips all parsing, leaving every field at its
			// default.
			if(Utils.isJSONValid(jsonResult)){
				JSONObject obj = new JSONObject(jsonResult);
				if (obj.has("title")) {
					title = obj.getString("title");
				}
				if (obj.has("app_gaid")) {
					gaId = obj.getString("app_gaid");
				}
				if (obj.has("fb_appid")) {
					fbId = obj.getString("fb_appid");
				}
				if (obj.has("paypal")) {
					paypal = obj.getString("paypal");
				}
				if (obj.has("google_iab")) {
					iab = obj.getString("google_iab");
				}
				if (obj.has("adway")) {
					adway = obj.getString("adway");
				}
				if (obj.has("appsflyer")) {
					appsflyer = obj.getString("appsflyer");
				}
				if (obj.has("adwords")) {
					adwords = obj.getString("adwords");
				}
				// The top-level conversion_id is stored as the admob key, distinct from the
				// conversion_id nested inside adwords, which goes under the conversion_id
				// preference.
				if (obj.has("conversion_id")) {
					ca_pub_id = obj.getString("conversion_id");
				}
				// adwords, adway and appsflyer arrive as strings holding nested JSON and are
				// parsed only when valid; for example an adway value of {"appIdPartyTrack":5} sets
				// appIdPartyTrack to 5.
				if(Utils.isJSONValid(adwords)){
					JSONObject objadwords = new JSONObject(adwords);
					if (objadwords.has("conversion_id")) {
						conversionsID = objadwords.getString("conversion_id");
					}
					if (objadwords.has("conversion_status")) {
						conversionStatus = objadwords.getString("conversion_status");
					}
				}

				if(Utils.isJSONValid(adway)){
					JSONObject objadway = new JSONObject(adway);
					if (objadway.has("appIdPartyTrack")) {
						appIdPartyTrack = objadway.getInt("appIdPartyTrack");
					}
					if (objadway.has("appKeyPartyTrack")) {
						appKeyPartyTrack = objadway.getString("appKeyPartyTrack");
					}									
				}
				if(Utils.isJSONValid(appsflyer)){
					JSONObject objappsflyer = new JSONObject(appsflyer);
					if (objappsflyer.has("appsflyer_dev_key")) {
						appsFlyerKey = objappsflyer.getString("appsflyer_dev_key");
					}	
					if (objappsflyer.has("currency")) {
						appsFlyerCurrency = objappsflyer.getString("currency");
					}
					if (objappsflyer.has("is_use_http")) {
						String is_use_http = objappsflyer.getString("is_use_http");
						appsFlyerUseHTTP = true;
						// Only the exact string 0 turns HTTP off; "false", "1" or any other text
						// leaves it true.
						if(is_use_http.equals("0")){
							appsFlyerUseHTTP = false;
						}
					}
				}																
				
			}			
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			// Reached when, for example, getInt meets a non-numeric value; the remaining parsing
			// stops, but fields already read keep their values and are saved below.
			e.printStackTrace();
		}
		Logger.i(TAG, "GA ID:----" + gaId);
		Logger.i(TAG, "FB ID:----" + fbId);
		Logger.i(TAG, "title:----" + title);
		Logger.i(TAG, "paypal:----" + paypal);
		Logger.i(TAG, "google_iab:----" + iab);

		Logger.i(TAG, "appIdPartyTrack:----" + appIdPartyTrack);
		// keys are masked so they never reach the log
		Logger.i(TAG, "appKeyPartyTrack:----" + (TextUtils.isEmpty(appKeyPartyTrack) ? "" : "***"));
		
		Logger.i(TAG, "appsFlyerKey:----" + (TextUtils.isEmpty(appsFlyerKey) ? "" : "***"));
		Logger.i(TAG, "appsFlyerCurrency:----" + appsFlyerCurrency);
		Logger.i(TAG, "appsFlyerUseHTTP:----" + appsFlyerUseHTTP);
		
		Logger.i(TAG, "conversionsId:------" + conversionsID);
		Logger.i(TAG, "admob id:----" + ca_pub_id);

		//save data in shared preferences
		SharedPreferenceUtils.saveStringValue(context, "GA_VALUE",	gaId);
		// These keys are the ones the getters below read, so renaming one means changing both
		// places.
		SharedPreferenceUtils.saveStringValue(context, "FB_ID_VALUE", fbId);
		SharedPreferenceUtils.saveStringValue(context, "TITLE_GAME", title);
		SharedPreferenceUtils.saveStringValue(context, "PAYPAL_INFO", paypal);
		SharedPreferenceUtils.saveStringValue(context, "IAB_INFO", iab);
		SharedPreferenceUtils.saveIntValue(context, "game_version", pInfo.versionCode);
		
		SharedPreferenceUtils.saveIntValue(context, "AppIdPartyTrack", appIdPartyTrack);
		SharedPreferenceUtils.saveStringValue(context, "appKeyPartyTrack", appKeyPartyTrack);

		SharedPreferenceUtils.saveBooleanValue(context, "appsFlyerUseHTTP", appsFlyerUseHTTP);
		SharedPreferenceUtils.saveStringValue(context, "appsFlyerKey", appsFlyerKey);
		SharedPreferenceUtils.saveStringValue(context, "appsFlyerCurrency", appsFlyerCurrency);
		
		SharedPreferenceUtils.saveStringValue(context, "conversion_id", conversionsID);
		SharedPreferenceUtils.saveStringValue(context, "conversion_status", conversionStatus);
		SharedPreferenceUtils.saveStringValue(context, "admobs", ca_pub_id);// caldaza admob key
	}
	
	/**
	 * Always runs a full fetch before reading, so each call costs a blocking request; a slot stays
	 * null only if an exception is thrown before it is assigned.
	 */
	public static String[] getConversionID(Context context) {
		String[] arr = new String[2];
		try {
			onCreateApplication(context.getApplicationContext());
			arr[0] = SharedPreferenceUtils.getStringValue(context, "conversion_id");
			arr[1] = SharedPreferenceUtils.getStringValue(context, "conversion_status");
		} catch (Exception e) {
			e.printStackTrace();
		}
		Logger.i(TAG, "---conversionStatus:" + arr[0]);
		Logger.i(TAG, "---conversionStatus:" + arr[1]);
		return arr;
	}
	
	/**
	 * Reads the cached value saved from the top-level conversion_id without refetching.
	 */
	public static String getAdmobKey(Context context) {
		String ca_pub_id = null;// caldaza admob key
		try {
			ca_pub_id = SharedPreferenceUtils.getStringValue(context, "admobs");
		} catch (Exception e) {
			e.printStackTrace();
		}
		Logger.i(TAG, "---appsFlyerKey:" + ca_pub_id);
		return ca_pub_id;
	}	
	
	/**
	 * Cache-only reads like this one return whatever the last onCreateApplication stored; the key
	 * is masked in the log.
	 */
	public static String getAppsFlyerKey(Context context) {
		String appsFlyerKey = null;
		try {
			appsFlyerKey = SharedPreferenceUtils.getStringValue(context, "appsFlyerKey");
		} catch (Exception e) {
			e.printStackTrace();
		}
		Logger.i(TAG, "---appsFlyerKey:" + (TextUtils.isEmpty(appsFlyerKey) ? "" : "***"));
		return appsFlyerKey;
	}
	
	public static String getAppsFlyerCurrency(Context context) {
		String currency = null;
		try {
			currency = SharedPreferenceUtils.getStringValue(context, "appsFlyerCurrency");
		} catch (Exception e) {
			e.printStackTrace();
		}
		Logger.i(TAG, "---appKeyPartyTrack:" + currency);
		return currency;
	}	
	
	/**
	 * Starts at true and passes true as the fallback, so a failed read still reports true.
	 */
	public static boolean getAppsFlyerUseHTTP(Context context) {
		boolean isUseHTTP = true;
		try {
			isUseHTTP = SharedPreferenceUtils.getBooleanValue(
					context, "appsFlyerUseHTTP", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Logger.i(TAG, "---getAppsFlyerUseHTTP:" + isUseHTTP);		
		return isUseHTTP;
	}	
	
	
	public static int getAppIdPartyTrack(Context context) {
		int appIdPartyTrack = 0;
		try {
			appIdPartyTrack = SharedPreferenceUtils.getIntValue(
					context, "AppIdPartyTrack", 0);
			// A stored 0 counts as not yet fetched, so if the server sends 0 or omits the field,
			// every call repeats the blocking fetch.
			if(appIdPartyTrack == 0){
				Logger.i(TAG, "getAppIdPartyTrack:::call onCreateApplication");
				onCreateApplication(context.getApplicationContext());
				appIdPartyTrack = SharedPreferenceUtils.getIntValue(
						context, "AppIdPartyTrack", 0);
			}						
		} catch (Exception e) {
			e.printStackTrace();
		}
		Logger.i(TAG, "---appIdPartyTrack:" + appIdPartyTrack);		
		return appIdPartyTrack;
	}
	
	public static String getAppKeyPartyTrack(Context context) {
		String appKeyPartyTrack = null;
		try {
			appKeyPartyTrack = SharedPreferenceUtils.getStringValue(
					context, "appKeyPartyTrack");
			// Same lazy pattern as the id: an empty cached key triggers one fetch and a reread.
			if(TextUtils.isEmpty(appKeyPartyTrack)){
				Logger.i(TAG, "getAppKeyPartyTrack:::call onCreateApplication");
				onCreateApplication(context.getApplicationContext());
				appKeyPartyTrack = SharedPreferenceUtils.getStringValue(
						context, "appKeyPartyTrack");
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		Logger.i(TAG, "---appKeyPartyTrack:" + (TextUtils.isEmpty(appKeyPartyTrack) ? "" : "***"));
		return appKeyPartyTrack;
	}

	public static String getGaID(Context context) {
		String gaId = null;
		try {
			gaId = SharedPreferenceUtils.getStringValue(context,
					"GA_VALUE");
			// Because the fetch rewrites every cached key, calling this can also change values the
			// other getters return.
			if(TextUtils.isEmpty(gaId)){
				Logger.i(TAG, "getGaID:::call onCreateApplication");
				onCreateApplication(context.getApplicationContext());
				gaId = SharedPreferenceUtils.getStringValue(context,
						"GA_VALUE");
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		Logger.i(TAG, "---gaId:" + gaId);
		return gaId;
	}
	
	public static String getFBID(Context context) {
		String fbId = null;
		try {
			fbId = SharedPreferenceUtils.getStringValue(
					context, "FB_ID_VALUE");
			// Same refetch-on-empty pattern, reading FB_ID_VALUE.
			if(TextUtils.isEmpty(fbId)){
				Logger.i(TAG, "getFBID:::call onCreateApplication");
				onCreateApplication(context.getApplicationContext());
				fbId = SharedPreferenceUtils.getStringValue(
						context, "FB_ID_VALUE");
			}						
		} catch (Exception e) {
			e.printStackTrace();
		}
		Logger.i(TAG, "---FBId:" + fbId);
		return fbId;
	}

	@SuppressLint("NewApi")
	public static void checkManifest(Context context) {
		PackageInfo pInfo = null;
		try {
			String packageName = context.getPackageName();
			// GET_PERMISSIONS is what fills pInfo.permissions; with flag 0 that array would not be
			// populated.
			pInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
			Logger.i(TAG, "CALDAZA::packageName:" + packageName);
			Logger.i(TAG, "CALDAZA::versionName:" + pInfo.versionName);
			Logger.i(TAG, "CALDAZA::versionCode:" + pInfo.versionCode);
			// The app key is logged only as *** or empty, never in clear.
			Logger.i(TAG, "CALDAZA::appKey:" + (TextUtils.isEmpty(Utils.getAppKey(context)) ? "" : "***"));
			// pInfo.permissions holds the permissions the app declares, or null when it declares none.
			PermissionInfo[] requestedPermissions = pInfo.permissions;
			if (requestedPermissions == null)
				return;
			// Logs each declared permission's name at debug level under a fixed tag.
			for (int i = 0; i < requestedPermissions.length; i++) {
				Logger.d("CALDAZA::Permission:", requestedPermissions[i].name);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			e.printStackTrace();
		}
	}
}
