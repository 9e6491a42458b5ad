/*
 * Wraps one private SharedPreferences file. Each setter edits and commits a single key, and each
 * getter reads it back with a default.
 */
package vn.caldaza.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's stored values, in one preferences file. A missing string reads as "".
 */
public class SharedPreferenceUtils {

	private static final String PREFS_NAME = "caldaza_sdk";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static void saveStringValue(Context context, String key, String value) {
		// commit writes synchronously, so the calling thread waits until the value is stored.
		getPreferences(context).edit().putString(key, value).commit();
	}

	public static String getStringValue(Context context, String key) {
		return getPreferences(context).getString(key, "");
	}

	public static void saveIntValue(Context context, String key, int value) {
		getPreferences(context).edit().putInt(key, value).commit();
	}

	/**
	 * A key that was stored with another type makes the typed getter throw ClassCastException.
	 */
	public static int getIntValue(Context context, String key, int defaultValue) {
		return getPreferences(context).getInt(key, defaultValue);
	}

	public static void saveBooleanValue(Context context, String key, boolean value) {
		getPreferences(context).edit().putBoolean(key, value).commit();
	}

	public static boolean getBooleanValue(Context context, String key, boolean defaultValue) {
		return getPreferences(context).getBoolean(key, defaultValue);
	}

	/**
	 * Removing a key that is absent leaves the file unchanged.
	 */
	public static void removeValue(Context context, String key) {
		getPreferences(context).edit().remove(key).commit();
	}
}
