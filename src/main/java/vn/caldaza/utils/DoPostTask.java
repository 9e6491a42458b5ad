/*
 * Runs NetUtils.postData on the AsyncTask's background thread with the url and parameters of the
 * first MyTaskParams passed to execute; any others are ignored.
 */
package vn.caldaza.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import vn.caldaza.service.ResService;

@SuppressLint("NewApi")
public class DoPostTask extends AsyncTask<MyTaskParams, Void, ResService> {
	private Context context;

	public DoPostTask(Context c) {
		this.context = c;
	}

	/**
	 * Callers take the result from get().
	 */
	@Override
	protected ResService doInBackground(MyTaskParams... params) {
		return NetUtils.postData(params[0].url, params[0].params, context);
	}
}
