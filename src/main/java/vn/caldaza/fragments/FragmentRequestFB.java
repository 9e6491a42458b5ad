/*
 * Reads a "params" string from its arguments and, when its view is created, opens the Facebook SDK
 * app invite dialog with a fixed app link and preview image if canShow allows it. onCreate stores
 * params in a static field before onCreateView calls updateView with it. onActivityCreated takes
 * the first id from the launching intent's request_ids query parameter. sendRequestDialog builds a
 * title and message from the params JSON, falling back to fixed text.
 */
package vn.caldaza.fragments;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.CallbackManager;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;

import org.json.JSONException;
import org.json.JSONObject;

import vn.caldaza.R;
import vn.caldaza.utils.Logger;

@SuppressLint("NewApi")
public class FragmentRequestFB extends DialogFragment {
	private final static String TAG = FragmentRequestFB.class.getSimpleName();
	private static FragmentActivity activity;
	private static View mainLayout;
	private static boolean updatedView = false;
	private static String paramsRQ = null;
	/**
	 * First entry of the request_ids query parameter, or null when the intent has none.
	 */
	private String requestId;
	CallbackManager callbackManager;

	public FragmentRequestFB(){}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated layout is the dialog's own content; the invite dialog opens as separate UI
		// on the activity.
		mainLayout = inflater.inflate(R.layout.fragment_request_fb, container,
				false);
		getDialog().getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		updateView(paramsRQ);
		return mainLayout;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Callers must set an arguments Bundle; without one, getArguments() returns null and this
		// line throws.
		paramsRQ = getArguments().getString("params");
		Logger.i(TAG, "params:" + paramsRQ);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Uri targetUrl = getActivity().getIntent().getData();
		if (targetUrl != null) {
			String requestIdParam = targetUrl.getQueryParameter("request_ids");
			if (requestIdParam != null) {
				// For "12,34,56", ar[0] is "12". An empty parameter splits to one empty string, so
				// requestId becomes "".
				String ar[] = requestIdParam.split(",");
				requestId = ar[0];

				Log.i(TAG, "Request id: " + requestId);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "onActivityResult");
	}

	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void dismiss() {
		Logger.i(TAG, "dismiss");
		super.dismiss();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void updateView(String param) {
		try {
			Logger.i(TAG, "updateView");

			String appLinkUrl = "http://game.example/download"; 
			String previewImageUrl = "http://a5.mzstatic.com/us/r30/Purple5/v4/33/76/67/33766761-e726-46d7-9aa7-4cc8f3f8742f/icon175x175.jpeg";

			// When canShow is false nothing is shown, and any exception from building or showing
			// the content is caught and only printed.
			if (AppInviteDialog.canShow()) {
			    AppInviteContent content = new AppInviteContent.Builder()
			            .setApplinkUrl(appLinkUrl)
			            .setPreviewImageUrl(previewImageUrl)
			            .build();
			    AppInviteDialog.show(getActivity(), content);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * getString throws on a missing key, leaving values already read in place: for {"title":"Hi"}
	 * the title becomes "Hi" and the message keeps its default. For {"title":"","message":"Go"}
	 * the empty title falls back to the default and the message becomes "Go".
	 */
	private void sendRequestDialog() {
		Logger.i(TAG, "sendRequestDialog");
		String titleSend = "Invite friends to play One Piece";
		String msgSend = "Game One Piece 3D monumental on smartphone.";

		try {
			if (paramsRQ != null) {
				JSONObject obj = new JSONObject(paramsRQ);
				titleSend = obj.getString("title");
				msgSend = obj.getString("message");
				if (titleSend == null || titleSend.isEmpty()) {
					titleSend = "Invite friends to play One Piece";
				}
				if (msgSend == null || msgSend.isEmpty()) {
					msgSend = "Game One Piece 3D monumental on smartphone.";
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Bundle params = new Bundle();
		params.putString("title", titleSend);
		params.putString("message", msgSend);
	}

	/**
	 * Returns a fresh instance without arguments; the caller must add a "params" Bundle before it
	 * is shown.
	 */
	public static DialogFragment getNewIntance() {
		return new FragmentRequestFB();
	}
}
