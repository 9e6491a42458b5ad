/*
 * Handles payment callbacks that arrive as JSON strings, acting on an activity held in a static
 * field. Every constructor call overwrites that field, so all instances use the activity passed
 * most recently. The card path validates its JSON and then closes the payment fragment.
 */
package vn.caldaza.javascript;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import vn.caldaza.utils.Logger;

public class CmdAppota {
	private static String TAG = CmdAppota.class.getSimpleName();
	private static FragmentActivity activity;

	public CmdAppota(FragmentActivity _activity) {
		activity = _activity;
	}

	public void mobAppotaSMS(String jsondata) {
	}

	public void mobAppotaApple(String params) {
	}

	public void mobAppotaBank(String params) {
	}

	@SuppressLint("NewApi")
	public void removeFrgPaymentMob() {
		Logger.i(TAG, "removeFrgPaymentMob");
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		// Looks up the tag in the support fragment manager, so it finds the payment fragment only
		// if that fragment was added through the same manager; when none is found nothing happens.
		Fragment fremove = fragmentManager.findFragmentByTag("TAG_FRAGMENT_PAYMENT");
		if (fremove != null) {
			fragmentManager.beginTransaction().remove(fremove).commit();
		}

	}

	public void mobAppotaCard(String params) {
		Logger.i(TAG, "mobAppotaCard:" + params);
		try {
			JSONObject jdata = new JSONObject(params);
			// the fields must be present before the payment fragment is closed
			jdata.getString("state");
			jdata.getString("target");
			jdata.getString("description");
			// A parse error is caught below and only printed, so in that case the fragment stays
			// open.
			removeFrgPaymentMob();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
			Toast.makeText(activity, "AppotaCard Error.", Toast.LENGTH_LONG).show();
		}
	}

	public void mobAppotaPaypal(String params) {
	}
}
