package com.bravitia.sobvn;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * Downloads the expansion file from Google Play, after the licence check.
 */
public class SampleDownloaderService extends DownloaderService {

	// Google Play licensing public key of the app (Play Console, Services & APIs); a placeholder,
	// like GCMIntentService's SENDER_ID.
	private static final String BASE64_PUBLIC_KEY = "YOUR_LVL_KEY";

	// salt of the licence cache
	private static final byte[] SALT = new byte[] { 7, 42, -12, -1, 54, 98, -100, -12, 43, 2, -8, -4, 9, 5, -106, -107, -33, 45, -1, 84 };

	@Override
	public String getPublicKey() {
		return BASE64_PUBLIC_KEY;
	}

	@Override
	public byte[] getSALT() {
		// The same salt must be returned on every call, because the licence cache is read with it.
		return SALT;
	}

	@Override
	public String getAlarmReceiverClassName() {
		// The retry alarm is sent to this receiver, so it must be declared in the manifest.
		return SampleAlarmReceiver.class.getName();
	}
}
