package org.cocos2dx.lib;

import android.util.Log;

/**
 * Stand-in for the Cocos2d-x engine helper: there is no sound engine here, so the sound calls are
 * logged; terminateProcess ends the process as the engine does.
 */
public class Cocos2dxHelper {
    private static final String TAG = "Cocos2dxHelper";

    public static void stopAllEffects() {
        Log.i(TAG, "stopAllEffects");
    }

    public static void stopBackgroundMusic() {
        Log.i(TAG, "stopBackgroundMusic");
    }

    public static void terminateProcess() {
        Log.i(TAG, "terminateProcess");
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
