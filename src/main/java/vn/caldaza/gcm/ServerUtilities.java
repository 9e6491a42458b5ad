/*
 * Keeps the device's push registration id in shared preferences and reports it to the app's server
 * at the base domain's /Oauthv2/saveGCM.json path. register only stores the id locally and flags
 * it as not yet stored on the server. registerGCM2plf later reads that stored id back and posts
 * it, so it depends on register having run first. unregister posts the id it is given and clears
 * the registered-on-server flag kept by GCMRegistrar only when that post succeeds.
 */
package vn.caldaza.gcm;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import vn.caldaza.R;
import vn.caldaza.service.ServiceHelper;
import vn.caldaza.utils.Constants;
import vn.caldaza.utils.SharedPreferenceUtils;
import vn.caldaza.utils.Utils;

public final class ServerUtilities {

	private static final String TAG = "ServerUtilities";

	/**
	 * Stores the registration id locally and marks it as not yet stored on the
	 * server.
	 * 
	 * @return always true.
	 */
	public static boolean register(Context context, String regID) {
		Log.d(TAG, "store status register");
		SharedPreferenceUtils.saveStringValue(context, "SHARED_PREF_REGISTER_GCM_STORE", Constants.FALSE);
		SharedPreferenceUtils.saveStringValue(context, "SHARED_PREF_GCM_REGID", regID);
		return true;
	}

	public static void registerGCM2plf(final Context context) {
		Log.i("ServerUtilities", "registerGCM2plf");
		// The id comes from preferences rather than a parameter, so it is whichever id register
		// saved last.
		String regID = SharedPreferenceUtils.getStringValue(context, "SHARED_PREF_GCM_REGID");
		Log.i("ServerUtilities", "registering device (regId = " + regID + ")");
		String serverUrl = Utils.getBaseDomain(context) + "/Oauthv2/saveGCM.json";
		Map<String, String> params = new HashMap<String, String>();
		params.put("regid", regID);
		ServiceHelper.postAsyncHttpClient(context, serverUrl, params);
	}

	/**
	 * Unregister this account/device pair within the server.
	 */
	public static void unregister(final Context context, final String regId) {
		Log.i("ServerUtilities", "unregistering device (regId = " + regId + ")");
		String serverUrl = Utils.getBaseDomain(context) + "/Oauthv2/saveGCM.json";
		Map<String, String> params = new HashMap<String, String>();
		params.put("regid", regId);
		try {
			ServiceHelper.post(context, serverUrl, params);
			// Reached only if the post did not throw, so a failed request leaves the server flag
			// as it was and only logs the error text.
			GCMRegistrar.setRegisteredOnServer(context, false);
			String message = context.getString(R.string.server_unregistered);
			Log.i("ServerUtilities", "displayMessage 1" + message);
		} catch (IOException e) {
			String message = context.getString(R.string.server_unregister_error, e.getMessage());
			Log.i("ServerUtilities", "displayMessage 2" + message);
		}
	}
}
