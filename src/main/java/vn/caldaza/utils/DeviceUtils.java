/*
 * Collects the device facts from Build, the display metrics and the secure settings, and turns
 * text into a SHA-1 hex digest.
 */
package vn.caldaza.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Device facts sent to the platform.
 */
public class DeviceUtils {

	public static String getDevice() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static String getOSInfo() {
		return "Android " + Build.VERSION.RELEASE;
	}

	public static String getSDKVersion() {
		return String.valueOf(Build.VERSION.SDK_INT);
	}

	// width x height in pixels
	public static String getResolution(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Example: a 1080 by 1920 screen gives "1080x1920".
		return metrics.widthPixels + "x" + metrics.heightPixels;
	}

	public static float getScaleFloat(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	public static String getUniqueDeviceID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * SHA-1 of the text as lower-case hex.
	 */
	public static String getSHACheckSum(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			// A null text throws a NullPointerException here.
			byte[] digest = md.digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xFF maps the signed byte into 0..255, so %02x always writes two digits.
				// Example: byte -1 gives "ff" and byte 10 gives "0a".
				sb.append(String.format("%02x", b & 0xFF));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
