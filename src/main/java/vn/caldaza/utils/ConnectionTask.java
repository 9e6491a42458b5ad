/*
 * Fetches the first URL passed to execute through NetUtils.getAPI on a background thread;
 * onPostExecute does nothing, so callers obtain the response with get().
 */
package vn.caldaza.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

@SuppressLint("NewApi")
public class ConnectionTask extends AsyncTask<String, String, String> {
	private Context context;

	public ConnectionTask(Context c) {
		this.context = c;
	}

	@Override
	protected String doInBackground(String... url) {
		return NetUtils.getAPI(context, url[0]);
	}

	@Override
	protected void onPostExecute(String result) {
		
	}
}
