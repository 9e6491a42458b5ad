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
		String jsonStr = NetUtils.getAPI(context, url[0]);
		return jsonStr;
	}

	/**
	 * Left empty; callers take the result from get() instead.
	 */
	@Override
	protected void onPostExecute(String result) {
		
	}
}
