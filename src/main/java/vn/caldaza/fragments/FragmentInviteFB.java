/*
 * Shows an app invite dialog with a fixed app link and preview image when the dialog fragment's
 * view is created, provided AppInviteDialog.canShow() allows it. onCreate stores the host
 * activity, initialises the SDK and reads the "params" argument. onActivityCreated takes the first
 * id from a "request_ids" query parameter on the activity's launch intent. sendRequestDialog
 * builds a title and message from the params JSON, and falls back to fixed defaults when they are
 * missing or empty. The activity, layout and params are static and shared across instances.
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

import bolts.AppLinks;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;

import org.json.JSONException;
import org.json.JSONObject;

import vn.caldaza.R;
import vn.caldaza.utils.Logger;

@SuppressLint("NewApi")
public class FragmentInviteFB extends DialogFragment {
	// Init
	private static final String TAG = FragmentRequestFB.class.getSimpleName();
	private static boolean updatedView = false;
	/**
	 * Set in onCreate; the cast requires the host to be a FragmentActivity.
	 */
	private static FragmentActivity activity;
	private static View mainLayout;
	private String requestId;
	/**
	 * Static, so it holds the params of the most recently created instance.
	 */
	private static String paramsRQ = null;
	CallbackManager callbackManager;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		// The layout is inflated full screen; the invite itself appears in a separate dialog.
		mainLayout = inflater.inflate(R.layout.fragment_request_fb, container, false);
		getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// dialog full screen and disable Title
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
				
		// The invite dialog opens each time the view is created.
		updateView(paramsRQ);

		return mainLayout;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (FragmentActivity) getActivity();
		FacebookSdk.sdkInitialize(activity);
		// An arguments Bundle is required; without it getArguments() returns null and this line
		// throws.
		paramsRQ = getArguments().getString("params");
		Logger.i(TAG,"params:" + paramsRQ);
		Intent intent = new Intent();
		intent.getBundleExtra(paramsRQ);
		AppLinks.getTargetUrlFromInboundIntent(activity, intent);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// For a launch URI with "request_ids=12,34", requestId becomes "12"; a value without
		// commas is used whole.
		Uri intentUri = getActivity().getIntent().getData();
		if (intentUri != null) {
			String requestIdParam = intentUri.getQueryParameter("request_ids");
			if (requestIdParam != null) {
				String array[] = requestIdParam.split(",");
				requestId = array[0];
				Log.i(TAG, "Request id: " + requestId);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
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
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void updateView(String param) {
		try {
			Logger.i(TAG, "updateView");
			Logger.i(TAG, "Da vao day dev");
			String appLinkUrl = "http://game-download.example/download";
			String previewImageUrl = "http://a5.mzstatic.com/us/r30/Purple5/v4/33/76/67/33766761-e726-46d7-9aa7-4cc8f3f8742f/icon175x175.jpeg";
			// When canShow() is false, nothing is shown and the fragment keeps its own empty
			// layout.
			if (AppInviteDialog.canShow()) {
				AppInviteContent content = new AppInviteContent.Builder().setApplinkUrl(appLinkUrl).setPreviewImageUrl(previewImageUrl).build();
				AppInviteDialog.show(getActivity(), content);
			}

		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A missing "title" or "message" key makes getString throw; the exception is caught, so a
	 * title already read is kept and the message stays at its default. Empty values also fall back
	 * to the defaults.
	 */
	private void sendRequestDialog() {
		Logger.i(TAG, "sendRequestDialog");
		String title = "Invite friends to play One Piece";
		String message = "Game One Piece 3D monumental on smartphone.";
		try {
			if (paramsRQ != null) {
				JSONObject json = new JSONObject(paramsRQ);
				title = json.getString("title");
				message = json.getString("message");

				if (title == null || title.isEmpty()) {
					title = "Invite friends to play One Piece";
				}
				if (message == null || message.isEmpty()) {
					message = "Game One Piece 3D monumental on smartphone.";
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Bundle params = new Bundle();
		params.putString("title", title);
		params.putString("message", message);
	}

	/**
	 * Returns a fragment with no arguments; callers must set a Bundle with "params" before it is
	 * created, or onCreate throws.
	 */
	public static DialogFragment getNewIntance() {
		return new FragmentInviteFB();
	}
}
