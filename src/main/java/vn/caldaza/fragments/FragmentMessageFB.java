/*
 * Works as a dialog fragment with no content view that reads a JSON "params" argument, checks that
 * it holds six share fields and keeps its callbackUrl. When an activity result later reaches the
 * fragment, it sends a GET request to that callback and removes the fragment tagged
 * "TAG_FRAGMENT_MESSAGE_FB". onCreate parses nothing itself but stores the string, and
 * onCreateView then calls updateView to parse it. paramsRQ, callbackUrl and updatedView are
 * static, so they are shared across instances.
 */
package vn.caldaza.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

import vn.caldaza.service.ResService;
import vn.caldaza.utils.DoGetTask;
import vn.caldaza.utils.Logger;
import vn.caldaza.utils.Utils;

@SuppressLint("NewApi")
public class FragmentMessageFB extends DialogFragment {
		
	private static final String TAG = FragmentMessageFB.class.getSimpleName();
	
	private String requestId;
	
	private static boolean updatedView = false;
	
	private static String paramsRQ = null;
	
	/**
	 * Holds the value until a later successful parse overwrites it, even across instances.
	 */
	private static String callbackUrl = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		
		updatedView = false;
		updateView();		
		// No content view is returned; the fragment exists only to parse params and wait for a
		// result.
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Arguments must have been set with a "params" string before the fragment is created. A
		// missing key leaves paramsRQ null, and showMessageDialog then does nothing.
		super.onCreate(savedInstanceState);

		/**
		 * Init params
		 */
		paramsRQ = getArguments().getString("params");
		Logger.i(TAG, "params:" + paramsRQ);		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Logger.i(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("Activity", "onResume");
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult:::: requestCode:" + requestCode);
		super.onActivityResult(requestCode, resultCode, data);				
		
		/**
	     * Gui callback de cap nhat
		 */
		if (!Utils.isEmptyString(callbackUrl)) {			
			// Only runs when a callback URL was parsed.
			sendCallBack();
		}		
		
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

	private void updateView() {
		try {
			Logger.i(TAG, "updateView");
			showMessageDialog();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void showMessageDialog() {

		Log.d(TAG, "showShareDialog - paramsRQ: " + paramsRQ);
		JSONObject obj;
		try {
			if (paramsRQ != null) {
				obj = new JSONObject(paramsRQ);
				// required fields; getString throws if one is missing
				obj.getString("name");
				obj.getString("description");
				obj.getString("caption");
				obj.getString("link");
				obj.getString("image");
				obj.getString("clientState");

				// Assigned only when all six checks above succeed. A JSONException leaves the
				// earlier value in place.
				callbackUrl = obj.getString("callbackUrl");
				
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
	}
	
	/**
	 * Post callback
	 */
	private void sendCallBack() {
		Logger.i(TAG, "sendCallBack --url callback:" + callbackUrl);
		try {
			DoGetTask task = new DoGetTask(getActivity());
			String[] param = { callbackUrl };
			task.execute(param);
			// get() waits for the background GET to finish, so this call blocks until a response
			// or an exception arrives.
			ResService jsonResult = task.get();
			Logger.i(TAG, "jsonResult:" + jsonResult.getResponseBody());
			
			// Remove DialogFragment keo dai
			FragmentManager fm = getActivity().getSupportFragmentManager();
			// Removal is by tag, so the fragment must have been added under
			// "TAG_FRAGMENT_MESSAGE_FB".
			Fragment fragment = fm.findFragmentByTag("TAG_FRAGMENT_MESSAGE_FB");
			if (fragment != null) {
				Log.i(TAG, "remove=TAG_FRAGMENT_MESSAGE_FB");
				fm.beginTransaction().remove(fragment).commit();						
			}
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Creates an instance with no arguments; the caller must supply the "params" argument before
	 * showing it.
	 */
	public static DialogFragment getNewIntance() {
		return new FragmentMessageFB();
	}

}
