package it.partytrack.sdk;

import android.content.Context;
import android.util.Log;

/** Stand-in for the PartyTrack tracking SDK: logs instead of tracking. */
public class Track {
    private static final String TAG = "PartyTrack";

    public static void start(Context context, int appId, String appKey) {
        Log.i(TAG, "start " + appId);
    }

    public static void setDebugMode(boolean debugMode) {
        Log.i(TAG, "setDebugMode " + debugMode);
    }
}
