/*
 * Shares a title and link through Google+ and later posts to a server callback path once the share
 * activity returns. mobGPlusShare stores callbackUrl in a static field and starts the share with
 * request code 20. handleResult must come after it, because it reads that field and posts only
 * when the field was set. Both steps use the static activity set by the latest constructor call.
 */
package vn.caldaza.javascript;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.plus.PlusShare;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

import vn.caldaza.service.ResService;
import vn.caldaza.utils.DoPostTask;
import vn.caldaza.utils.Logger;
import vn.caldaza.utils.MyTaskParams;
import vn.caldaza.utils.Utils;

public class CmdGoogle {
	private static String TAG = CmdGoogle.class.getSimpleName();
	private static FragmentActivity activity;
	private static String callbackUrl = null;

	public CmdGoogle(FragmentActivity _activity) {
		activity = _activity;
		
	}

	public void mobGPlusShare(String params) {
		Logger.i(TAG, "params:" + params);
		// When Play services are missing, nothing is shared and callbackUrl keeps its previous
		// value.
		if (checkPlayServices()) {
			try {
				JSONObject obj = new JSONObject(params);
				String title = obj.getString("title");
				String link = obj.getString("link");
				callbackUrl = obj.getString("callbackUrl");
				
				Intent shareIntent = new PlusShare.Builder(activity).setType("text/plain").setText(title).setContentUrl(Uri.parse(link)).getIntent();
				activity.startActivityForResult(shareIntent, 20);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}
	public void handleResult(int resultCode) {
		Logger.i(TAG, "sendCallBack --url callback:" + callbackUrl);
		if (callbackUrl != null) {
			// The stored value is a path appended to the base domain. It stays set after use, so a
			// later handleResult with no new share posts to it again.
			String callback = Utils.getBaseDomain(activity) + callbackUrl;
			try {
				DoPostTask task = new DoPostTask(activity);
				MyTaskParams params = new MyTaskParams(callback, null);
				task.execute(params);
				ResService response = task.get();
				Logger.i(TAG, "response:" + response.getResponseBody());
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}

		}

	}

	private boolean checkPlayServices() {
		boolean value=true;
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		
		if (status != ConnectionResult.SUCCESS) {
			// A recoverable problem shows the Play services error dialog with request code 1001;
			// any other status shows a toast and finishes the activity.
			if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
				showErrorDialog(status);
			} else {
				Toast.makeText(activity, "This device is not supported.", Toast.LENGTH_LONG).show();
				activity.finish();
			}
			value=false;
		}
		return value;
	}

	
	void showErrorDialog(int code) {
		GooglePlayServicesUtil.getErrorDialog(code, activity, 1001).show();
		
		
	}

}
