/*
 * Fragment with no view (onCreateView returns null) that reads a share description from its
 * "params" JSON argument and keeps the callbackUrl it contains. onCreate stores params in a static
 * field, onCreateView calls showShareDialog through updateView, and onActivityResult later uses
 * the stored callbackUrl. When that URL is non-empty, it sends a GET to base domain plus
 * callbackUrl and removes the fragment tagged TAG_FRAGMENT_SHARE_FB. The static fields carry
 * params and callbackUrl across these steps.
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
public class FragmentShareFB extends DialogFragment {
	private final static String TAG = FragmentShareFB.class.getSimpleName();
	private static boolean updatedView = false;
	private static String paramsRQ = null;
	private static String callbackUrl = null;
	private String requestId;

	public FragmentShareFB(){
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Reset before each view creation.
		updatedView = false;
		updateView();
		// Returning null means the dialog gets no content view.
		return null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
		super.onActivityResult(requestCode, resultCode, data);
		// Only runs when showShareDialog found a callbackUrl in the params.
		if(!Utils.isEmptyString(callbackUrl)) {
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
			showShareDialog();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	private void getRequestData(String requestId) {
  	}
	
	private void showShareDialog() {
		Log.d(TAG, "showShareDialog - paramsRQ: " + paramsRQ);
		try {
			if(paramsRQ != null) {
				JSONObject obj = new JSONObject(paramsRQ);
				// Each getString throws JSONException on a missing key. So callbackUrl is only set
				// when all six earlier keys exist; if "caption" is missing, the throw at that line
				// leaves the static callbackUrl from any earlier share unchanged.
				obj.getString("name");
				obj.getString("description");
				obj.getString("caption");
				obj.getString("link");
				obj.getString("image");
				obj.getString("clientState");
				callbackUrl = obj.getString("callbackUrl");
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	public static DialogFragment getNewIntance() {
		return new FragmentShareFB();
	}
	
	private void sendCallBack() {
		Logger.i(TAG, "sendCallBack --url callback:" + callbackUrl);
		try {
			DoGetTask task = new DoGetTask(getActivity());
			task.execute(Utils.getBaseDomain(getActivity()) + callbackUrl);
			// get() blocks the calling thread until the task finishes, then returns its ResService
			// result.
			ResService jsonResult = task.get();
			Logger.i(TAG, "jsonResult:" + jsonResult.getResponseBody());
			
			FragmentManager fm = getActivity().getSupportFragmentManager();
			// Only a fragment added under this exact tag is removed; one added under another tag
			// stays.
			Fragment fragment =  fm.findFragmentByTag("TAG_FRAGMENT_SHARE_FB");
			if(fragment != null)  {
				Log.i(TAG, "remove=TAG_FRAGMENT_SHARE_FB");
				fm.beginTransaction().remove(fragment).commit();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		
	}
}
