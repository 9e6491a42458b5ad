package vn.caldaza.gcm;

import android.content.Context;
import android.content.Intent;

public final class CommonUtilities {

	static final String TAG = "GCM_caldaza";
	public static final String DISPLAY_MESSAGE_ACTION = "vn.caldaza.DISPLAY_MESSAGE";

	public static final String EXTRA_MESSAGE = "message";

	/**
	 * Notifies UI to display a message.
	 * 
	 * @param context
	 *            application's context.
	 * @param message
	 *            message to be displayed.
	 */
	public static void displayMessage(Context context, String message) {
		// Receivers registered for DISPLAY_MESSAGE_ACTION read the text from the EXTRA_MESSAGE
		// extra; changing either constant breaks every listener.
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.putExtra(EXTRA_MESSAGE, message);
		context.sendBroadcast(intent);
	}
}
