package vn.caldaza.utils;

import java.util.HashMap;

/**
 * The url and form parameters of a DoPostTask.
 */
public class MyTaskParams {
	/**
	 * Package-private fields, read directly by DoPostTask.
	 */
	String url;
	HashMap<String, String> params;

	public MyTaskParams(String url, HashMap<String, String> params) {
		this.url = url;
		this.params = params;
	}
}
