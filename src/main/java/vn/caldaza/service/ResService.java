package vn.caldaza.service;

/**
 * Status code and body of a platform request. A request that fails before any answer leaves code
 * -1 and an empty body.
 */
public class ResService {
	private int responseCode = -1;
	/**
	 * Empty rather than null, so callers can read the body without a null check.
	 */
	private String responseBody = "";

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public String getResponseBody() {
		return responseBody;
	}

	public void setResponseBody(String responseBody) {
		this.responseBody = responseBody;
	}
}
