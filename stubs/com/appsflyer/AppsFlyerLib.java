/*
 * Imitates AppsFlyer: sendTracking only logs the stored settings, sending no tracking request.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

/** Stand-in for the AppsFlyer tracking SDK: keeps its settings and logs instead of tracking. */
public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";
    private static String currencyCode;
    private static boolean useHttpFallback;

    public static void setAppsFlyerKey(String key) {
        Log.i(TAG, "setAppsFlyerKey");
    }

    public static void setCurrencyCode(String code) {
        currencyCode = code;
    }

    public static void setUseHTTPFalback(boolean useHttp) {
        useHttpFallback = useHttp;
    }

    public static void sendTracking(Context context) {
        Log.i(TAG, "sendTracking " + context.getPackageName() + " currency=" + currencyCode
                + " http=" + useHttpFallback);
    }
}
