package com.facebook;

import android.content.Context;
import android.util.Log;

/** Stand-in for the Facebook SDK (the Facebook service is not part of this project). */
public final class FacebookSdk {
    private static final String TAG = "FacebookSdk";

    public static void sdkInitialize(Context context) {
        Log.i(TAG, "sdkInitialize " + context.getPackageName());
    }

    /**
     * Only logs; Facebook's SDK stores the id.
     */
    public static void setApplicationId(String applicationId) {
        Log.i(TAG, "setApplicationId " + applicationId);
    }
}
