/*
 * Polls a stored notification counter every 30 seconds and passes it to registered listeners, and
 * can reset that counter to zero. All state is static, so each constructor call replaces the
 * activity, listener list, timer and task shared by every instance. The constructor must run
 * before the other methods, which use those fields. The counter is read and written through
 * SharedPreferenceUtils under one key, so the zero written by refreshService is what later polls
 * report.
 */
package vn.caldaza.service;

import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import vn.caldaza.utils.Logger;
import vn.caldaza.utils.SharedPreferenceUtils;

public class NotificationService {

	public interface OnNotificationListener {
		public void onCounter(int counter);
	}

	private static String TAG = NotificationService.class.getSimpleName();
	private static ArrayList<OnNotificationListener> mListeners;
	private static FragmentActivity activity;
	private static Timer mTimer;
	public static String count = "nft";

	private static TimerTask mTask;
	public NotificationService(FragmentActivity _activity) {
		activity = _activity;
		mListeners = new ArrayList<OnNotificationListener>();
		mTimer = new Timer();
		// Runs on the Timer's background thread, so listeners get onCounter off the UI thread.
		mTask = new TimerTask() {
			@Override
			public void run() {
				isTaskCompleted = true;
				int notificationNumber = SharedPreferenceUtils.getIntValue(activity,
						"notificaton_number", 0);
				Logger.i(TAG, "NotificationService: read data from store:"
						+ notificationNumber);
				for (int i = 0; i < mListeners.size(); i++) {
					mListeners.get(i).onCounter(notificationNumber);
				}
			}
		};
	}

	public void registerNotificationListener(OnNotificationListener notificationListener) {
		mListeners.add(notificationListener);
	}

	public void unregisterNotificationListener(OnNotificationListener notificationListener) {
		mListeners.remove(notificationListener);
	}

	private static boolean isTaskCompleted = false;
	public void startService() {
		Logger.i(TAG, "isTaskCompleted" + isTaskCompleted);
		// The first run is immediate, then every 30000 ms; once the task has run, the flag stops a
		// second schedule call.
		if (!isTaskCompleted) mTimer.schedule(mTask, 0, 30000);
	}

	public void stopService() {
		if (mTask != null && mTimer != null) {
			mTask.cancel();
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
			mTask = null;
			isTaskCompleted = false;
		}
	}

	public void refreshService() {
		// clear old value on UI
		Logger.i(TAG, "refreshService");
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < mListeners.size(); i++) {
					mListeners.get(i).onCounter(0);
				}
				// write on store is zero value
				Logger.i(TAG, "SHARED_PREF_NOTIFICATON_NUMBER=0");
				SharedPreferenceUtils.saveIntValue(activity, "notificaton_number", 0);
			}
		});
	}
}
