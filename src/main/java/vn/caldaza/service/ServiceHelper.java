/*
 * Sends form posts to the platform. post builds a url-encoded UTF-8 body, sends it with the
 * headers from Utils.addHeader, and blocks the calling thread until the status arrives.
 * postAsyncHttpClient runs the same post on a new thread.
 */
package vn.caldaza.service;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import vn.caldaza.utils.Logger;
import vn.caldaza.utils.Utils;

/**
 * Form posts to the platform, with the SDK's headers.
 */
public class ServiceHelper {
	private static final String TAG = ServiceHelper.class.getSimpleName();

	/**
	 * Posts the parameters and waits for the answer; any status other than 200 is an IOException.
	 */
	public static void post(Context context, String url, Map<String, String> params) throws IOException {
		Logger.i(TAG, "post:" + url);
		StringBuilder body = new StringBuilder();
		// Each key and value is URL-encoded and the pairs are joined by '&', in the map's
		// iteration order. A null value becomes "null" through String.valueOf. Example: {a=1, b=x
		// y} gives a=1&b=x+y.
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
		}
		byte[] bytes = body.toString().getBytes("UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			for (Map.Entry<String, String> header : Utils.addHeader(context).entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
			// Fixed-length mode sends the byte count as Content-Length, which is why the body is
			// converted to bytes first.
			conn.setFixedLengthStreamingMode(bytes.length);
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();
			// getResponseCode waits for the answer. The response body is not read.
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("Post failed with error code " + status);
			}
		} finally {
			// Runs both on success and on failure, including the non-200 IOException.
			conn.disconnect();
		}
	}

	/**
	 * The same post on its own thread; a failure is logged.
	 */
	public static void postAsyncHttpClient(final Context context, final String url, final Map<String, String> params) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					post(context, url, params);
				} catch (IOException e) {
					Logger.e(TAG, "postAsyncHttpClient failed: " + e.getMessage());
				}
			}
		}).start();
	}
}
