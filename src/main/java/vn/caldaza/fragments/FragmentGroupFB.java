/*
 * Holds the state for a Facebook game-group create or join request, without showing any content
 * view. onCreate reads a JSON string from the "params" argument, and showGroupDialog parses it as
 * {dialog, parameters}. For a create it copies name, description and privacy into a Bundle; for a
 * join it copies the group id. Both store callbackUrl, which sendCallBack fetches with a blocking
 * GET. The parsed state sits in static fields shared by every instance.
 */
package vn.caldaza.fragments;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

import vn.caldaza.service.ResService;
import vn.caldaza.utils.Constants;
import vn.caldaza.utils.DoGetTask;
import vn.caldaza.utils.Logger;

@SuppressLint("NewApi")
public class FragmentGroupFB extends DialogFragment {
	// Init
	private static final String TAG = FragmentGroupFB.class.getSimpleName();
	/**
	 * Reset to false each time the view is created.
	 */
	private static boolean updatedView = false;
	private String requestId;
	/**
	 * Static, so the params of the most recently created instance are seen by all instances.
	 */
	private static String paramsRQ = null;
	private static String callbackUrl = null;
	private static String actionDialog = "";
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		updatedView = false;
		updateView();
		// Returning null gives the dialog no content view.
		return null;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment must be created with an arguments Bundle; otherwise getArguments() returns
		// null and this line throws.
		paramsRQ = getArguments().getString("params");
		Logger.i(TAG,"params:" + paramsRQ);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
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

	private void updateView() {
		try {
			Logger.i(TAG, "updateView");
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For input {"dialog": create, "parameters": "{...}"}, parameters is itself a JSON string that
	 * is parsed a second time. Any missing key throws JSONException, which is only printed, and
	 * fields set before the throw keep their values.
	 */
	private void showGroupDialog() {
		String obj = null;
		String dialog = Constants.GAME_GROUP_CREATE;
		Bundle params = new Bundle();
		
		Log.d(TAG, "showGroupDialog - paramsRQ: "+paramsRQ);
		try {
			if(paramsRQ != null){
				obj = paramsRQ;
				JSONObject json = new JSONObject(obj);
				dialog = json.getString("dialog");
				actionDialog = dialog;
				obj = json.getString("parameters");
				json = new JSONObject(obj);
				
				// A dialog value other than create or join leaves the Bundle empty and callbackUrl
				// unchanged.
				if (dialog.equals(Constants.GAME_GROUP_CREATE)) {
					String name = json.getString("name");
					String description = json.getString("description");
					String privacy = json.getString("privacy");
					callbackUrl =  json.getString("callbackUrl");
					
					params.putString("name", name);
					params.putString("description", description);
					params.putString("privacy", privacy);
				} else if(dialog.equals(Constants.GAME_GROUP_JOIN)){
					String id = json.getString("id");
					params.putString("id", id);
					callbackUrl = json.getString("callbackUrl");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Blocks the calling thread on task.get() until the GET to callbackUrl finishes; a failure is
	 * only printed.
	 */
	private void sendCallBack(){
		Logger.i(TAG, "sendCallBack --url callback:");
		try {
			DoGetTask task = new DoGetTask(getActivity());
			String params[] = new String[] { callbackUrl };
			task.execute(params);
			ResService jsonResult = task.get();
			Logger.i(TAG, "jsonResult:" + jsonResult.getResponseBody());
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}

	public static DialogFragment getNewIntance() {
		return new FragmentGroupFB();
	}
}
