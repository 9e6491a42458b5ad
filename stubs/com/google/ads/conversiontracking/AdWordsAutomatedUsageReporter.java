/*
 * Imitates AdWords usage reporting; both calls only log, sending nothing.
 */
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

/** Stand-in for the AdWords conversion-tracking SDK: logs instead of reporting. */
public class AdWordsAutomatedUsageReporter {
    private static final String TAG = "AdWordsReporter";

    public static void enableAutomatedUsageReporting(Context context, String conversionId) {
        Log.i(TAG, "enable " + conversionId);
    }

    public static void disableAutomatedUsageReporting(Context context, String conversionId) {
        Log.i(TAG, "disable " + conversionId);
    }
}
