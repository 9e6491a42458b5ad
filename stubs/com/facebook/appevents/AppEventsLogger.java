package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

/** Stand-in for Facebook's app events: logs app activation instead of reporting it. */
public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    /**
     * Only logs; Facebook's SDK reports the activation.
     */
    public static void activateApp(Context context, String applicationId) {
        Log.i(TAG, "activateApp " + applicationId);
    }

    public static void deactivateApp(Context context) {
        Log.i(TAG, "deactivateApp");
    }
}
