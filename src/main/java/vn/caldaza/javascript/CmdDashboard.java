/*
 * Turns JSON string commands into Android intents for contacting support, texting, emailing and
 * browsing. The intents are launched from an activity kept in a static field that each constructor
 * call replaces. Each method parses its argument with JSONObject, builds an intent and starts it.
 * Parse errors are printed rather than thrown, and a missing handler app
 * (ActivityNotFoundException) shows a toast instead.
 */
package vn.caldaza.javascript;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import vn.caldaza.utils.Logger;

public class CmdDashboard {
	private static String TAG = CmdDashboard.class.getSimpleName();

	private static FragmentActivity activity;

	public CmdDashboard(FragmentActivity _activity) {
		activity = _activity;
	}

	public void mobOpenContact(String params) {
		Logger.i(TAG, "mobOpenContact-----------" + params);
		try {
			JSONObject obj = new JSONObject(params);
			String support_email = obj.getString("support_email");
			// The value is appended to mailto: as given, so email apps open a message addressed to
			// it.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + support_email));
			activity.startActivity(intent);
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (ActivityNotFoundException e2) {
			e2.printStackTrace();
			Toast.makeText(activity, "No email client installed.", Toast.LENGTH_LONG).show();
		}
	}

	public void mobSendSMS(String params) {
		Logger.i(TAG, "mobSendSMS:" + params);
		try {
			JSONObject obj = new JSONObject(params);
			String body = obj.getString("body");
			Logger.i(TAG, "mobSendSMS:body" + body);
			Intent smsVIntent = new Intent(Intent.ACTION_VIEW);
			// This MIME type targets the messaging app, which reads the prefilled text from the
			// sms_body extra; no recipient is set.
			smsVIntent.setType("vnd.android-dir/mms-sms");
			smsVIntent.putExtra("sms_body", body);
			activity.startActivity(smsVIntent);
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (ActivityNotFoundException e2) {
			e2.printStackTrace();
			Toast.makeText(activity, "Your sms has failed...", Toast.LENGTH_LONG).show();
		}
	}

	public void mobSendEmail(String params) {
		try {
			JSONObject obj = new JSONObject(params);
			String subject = obj.getString("subject");
			String body = obj.getString("body");

			Intent email = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));

			email.setType("text/plain");
			email.putExtra(Intent.EXTRA_EMAIL, "");
			email.putExtra(Intent.EXTRA_SUBJECT, subject);
			// Html.fromHtml turns the body markup into styled text, so HTML sent in body arrives
			// as formatted content rather than raw tags.
			email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
			// The chooser lets the user pick among the apps that accept a text/plain send.
			activity.startActivity(Intent.createChooser(email, "Choose an email client from..."));
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (ActivityNotFoundException e2) {
			e2.printStackTrace();
			Toast.makeText(activity, "No email client installed.", Toast.LENGTH_LONG).show();
		}
	}

	public void mobOpenBrowser(String params) {
		String urlHomePage = "";
		try {
			JSONObject obj = new JSONObject(params);
			urlHomePage = obj.getString("url");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// If parsing failed, the intent is still built from the initial value and the launch is
		// still attempted.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlHomePage));
		try {

			activity.startActivity(intent);

		} catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
			Toast.makeText(activity, "No Browser client installed.", Toast.LENGTH_LONG).show();
		}
	}

}
