/*
 * When the downloader's alarm fires, this builds a PendingIntent that opens MainActivity and
 * passes it to the downloader library, which starts SampleDownloaderService only if the expansion
 * download still needs to run.
 */
package com.bravitia.sobvn;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * Restarts the expansion file download when the downloader's retry alarm fires.
 */
public class SampleAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
		DownloaderClientMarshaller.startDownloadServiceIfRequired(context, pendingIntent, SampleDownloaderService.class);
	}
}
