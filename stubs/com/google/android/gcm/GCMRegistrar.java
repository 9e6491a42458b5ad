package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging's client registrar (the GCM service can't be had here). As
 * with the real service, register and unregister answer through a REGISTRATION broadcast that
 * GCMBroadcastReceiver hands to the app's GCMIntentService; the registration id is made here.
 */
public final class GCMRegistrar {
    private static final String TAG = "GCMRegistrar";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";
    static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String GSF_PACKAGE = "com.google.android.gsf";

    /** GCM needs the Google services framework on the device. */
    public static void checkDevice(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
        }
    }

    /** The app must declare the permission that guards its messages. */
    public static void checkManifest(Context context) {
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            context.getPackageManager().getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
    }

    /**
     * Unlike the real registrar, which asks the Google service for an id, this stub ignores the
     * sender ids apart from logging their count and at once broadcasts a random UUID as the
     * registration id.
     */
    public static void register(Context context, String... senderIds) {
        Log.i(TAG, "register for " + senderIds.length + " sender(s)");
        context.sendBroadcast(new Intent(INTENT_REGISTRATION).setPackage(context.getPackageName())
                .putExtra("registration_id", UUID.randomUUID().toString()));
    }

    /**
     * The unregistered answer is broadcast here at once, instead of coming back from the Google
     * service as in the real registrar.
     */
    public static void unregister(Context context) {
        Log.i(TAG, "unregister");
        context.sendBroadcast(new Intent(INTENT_REGISTRATION).setPackage(context.getPackageName())
                .putExtra("unregistered", context.getPackageName()));
    }

    public static void onDestroy(Context context) {
        Log.i(TAG, "onDestroy");
    }

    public static String getRegistrationId(Context context) {
        return preferences(context).getString(PROPERTY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String regId) {
        preferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    public static boolean isRegisteredOnServer(Context context) {
        return preferences(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        preferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
