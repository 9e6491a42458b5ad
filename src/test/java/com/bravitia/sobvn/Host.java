package com.bravitia.sobvn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The simulated device the app runs on: Wi-Fi connected and a device id, as on a phone, and the
 * launch of MainActivity as Android does it. Also what tests read: the calls that reached Lua.
 */
public class Host {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Wi-Fi up, or no network at all. */
    public static void network(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadow = shadowOf(cm);
        // The default-network flag follows online as well.
        shadow.setDefaultNetworkActive(online);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, online,
                online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // newInstance leaves the type name unset; this makes getTypeName() return "WIFI" as on a
        // phone.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadow.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadow.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, false,
                NetworkInfo.State.DISCONNECTED));
        // Offline means no active network at all, not a disconnected one.
        shadow.setActiveNetworkInfo(online ? wifi : null);
    }

    public static ActivityController<MainActivity> launch() {
        return launch(true);
    }

    public static ActivityController<MainActivity> launch(boolean online) {
        network(online);
        // A fixed Android ID, so every launch sees the same device.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "8af3c2d1e5b64f70");
        // an installed app is signed
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).signatures =
                new Signature[] {new Signature("3082010a0282010100c4")};
        // setup() runs create, start, postCreate, resume and visible. idle() then runs what those
        // steps posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    public static void idle() {
        // Runs only the tasks on the main looper; background threads are not waited for.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main thread until the condition holds; background work may run meanwhile. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 10 s, polling every 20 ms. Each poll idles the main looper so that posts
        // from background work get to run.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not reached in 10 s");
            }
            Thread.sleep(20);
            idle();
        }
    }

    /** The first view of the type in the tree. */
    public static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search with the view itself checked first. Returns null when nothing in the
        // tree matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The latest of the requests, or null. */
    public static <T> T last(List<T> requests) {
        // The last element, or null for an empty list, so callers can assert on a request that
        // never came.
        return requests.isEmpty() ? null : requests.get(requests.size() - 1);
    }

    /** Logs an app would write under the tag. */
    public static List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** The calls that reached the game's Lua side, as the bridge logged them. */
    public static List<String> lua() {
        // Tests compare these entries as exact strings, so a change to the bridge's log format
        // breaks them.
        return logs(Cocos2dxLuaJavaBridge.TAG);
    }

    /** Installs a package on the device, such as Google Play services. */
    public static void install(String packageName) {
        // Only the package name is set, which is enough for checks on whether a package is
        // present.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** The SDK's stored values. */
    public static SharedPreferences sdkPreferences() {
        return app().getSharedPreferences("caldaza_sdk", Context.MODE_PRIVATE);
    }
}
