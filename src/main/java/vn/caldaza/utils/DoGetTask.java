/*
 * Runs NetUtils.getData on the AsyncTask's background thread for the first URL passed to execute;
 * any further URLs are ignored.
 */
package vn.caldaza.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import vn.caldaza.service.ResService;

@SuppressLint("NewApi")
public class DoGetTask extends AsyncTask<String, Void, ResService> {
	private Context context;

	public DoGetTask(Context c) {
		this.context = c;
	}

	/**
	 * Callers take the result from get().
	 */
	@Override
	protected ResService doInBackground(String... url) {
		return NetUtils.getData(url[0], context);
	}
}
