/*
 * Robolectric tests of GameHelper's static calls after a normal launch: unpacking the expansion
 * zip and the bundled asset archives, sending events to the registered Lua handle, device facts,
 * opening URLs and the clipboard. Results are read from files on disk, from lines logged under the
 * Lua bridge tag, and from intents the shadow application records. GameHelper holds the Lua handle
 * in static state, so tests register a handle, or clear it by reflection, before triggering
 * events.
 */
package com.torratra.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import com.bravitia.sobvn.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameHelperTest {

    private static String read(File file) throws Exception {
        Scanner scanner = new Scanner(file, "UTF-8");
        try {
            // "\\A" matches only at the start of the input, so next() returns the whole file as
            // one token. On an empty file next() throws NoSuchElementException, so this helper
            // suits non-empty files only.
            return scanner.useDelimiter("\\A").next();
        } finally {
            scanner.close();
        }
    }

    @Test
    public void extractUnpacksTheObbIntoThePatchFolderSkippingEntriesThatLeaveIt() throws Exception {
        Host.launch();
        GameHelper.register(5);
        File obb = new File(GameHelper.getObbPath());
        obb.getParentFile().mkdirs();
        // The archive holds a folder entry, two files in nested folders, and an entry named
        // ../escaped.txt.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb));
        zip.putNextEntry(new ZipEntry("data/"));
        zip.putNextEntry(new ZipEntry("data/level1.json"));
        zip.write("{\"level\":1}".getBytes("UTF-8"));
        zip.putNextEntry(new ZipEntry("maps/town.json"));
        zip.write("{\"map\":2}".getBytes("UTF-8"));
        zip.putNextEntry(new ZipEntry("../escaped.txt"));
        zip.write("outside".getBytes("UTF-8"));
        zip.close();

        // extract must write the two files under getPatchPath, write nothing into the parent of
        // the patch folder, and send eventCode 3 to handle 5. Host.idle lets that posted call run.
        GameHelper.extract();
        Host.idle();

        assertEquals("{\"level\":1}", read(new File(GameHelper.getPatchPath(), "data/level1.json")));
        assertEquals("{\"map\":2}", read(new File(GameHelper.getPatchPath(), "maps/town.json")));
        assertFalse(new File(new File(GameHelper.getPatchPath()).getParentFile(), "escaped.txt").exists());
        assertTrue(Host.lua().contains("callLuaFunctionWithString 5 {\"eventCode\":3}"));
    }

    @Test
    public void unzipAssetsUnpacksTheBundledArchivesThenAnswersLuaOnce() throws Exception {
        final Context activity = Host.launch().get();

        // unzipAssets takes the Lua handle directly. Unpacking may finish in background work, so
        // waitFor polls until handle 12 is released.
        GameHelper.unzipAssets(12);
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Host.lua().contains("releaseLuaFunction 12");
            }
        });

        File resources = new File(activity.getFilesDir(), "resources");
        assertEquals("print(\"game\")\n", read(new File(resources, "scripts/main.lua")));
        // The first "success" call must sit directly before the first release, so Lua is answered
        // first and the handle is released right after.
        assertEquals(Host.lua().indexOf("releaseLuaFunction 12") - 1, Host.lua().indexOf("callLuaFunctionWithString 12 success"));
    }

    @Test
    public void eventsReachLuaOnlyAfterRegistrationAndOnTheGlThread() {
        Host.launch();
        // callback is set to 0 by reflection, so no handle is registered. The eventCode 9 sent
        // next must be dropped, not held until register runs.
        ReflectionHelpers.setStaticField(GameHelper.class, "callback", 0);

        GameHelper.doCallback("{\"eventCode\":9}");
        GameHelper.register(21);
        GameHelper.onProgress("1", "2");
        // retainLuaFunction 21 is logged at once as the last bridge line, while the progress event
        // appears only after the main looper is drained.
        assertEquals(Host.lua().size() - 1, Host.lua().indexOf("retainLuaFunction 21"));
        Host.idle();

        assertFalse(Host.lua().toString().contains("{\"eventCode\":9}"));
        assertTrue(Host.lua().contains("callLuaFunctionWithString 21 {\"eventCode\":2, \"curr\":\"1\", \"total\":\"2\"}"));
    }

    @Test
    public void deviceFactsForLua() {
        Host.launch();

        String deviceId = GameHelper.getDeviceId();
        // The id must be 32 uppercase hex digits and the same on a second call. Wi-Fi availability
        // follows Host.network.
        assertTrue(deviceId, deviceId.matches("[0-9A-F]{32}"));
        assertEquals(deviceId, GameHelper.getDeviceId());
        assertEquals(Build.MODEL, GameHelper.getMachineType());
        assertEquals(Build.VERSION.RELEASE, GameHelper.getSystemVersion());
        assertTrue(GameHelper.isWiFiAvailable());
        Host.network(false);
        assertFalse(GameHelper.isWiFiAvailable());
        GameHelper.gc();
        GameHelper.onNativeCrashed();
        assertTrue(Host.logs("GameHelper").contains("crashed here !"));
    }

    @Test
    public void openUrlOpensTheBrowserAndCopyToClipboardFillsTheClipboard() {
        Context activity = Host.launch().get();

        // With activity checks off, openUrl starts an explicit com.android.browser.BrowserActivity
        // VIEW intent, and copyToClipboard returns true and fills the primary clip.
        GameHelper.openUrl("http://a.sdkhost.example/plf/games/dashboard");
        assertTrue(GameHelper.copyToClipboard("GIFT-2026"));
        Host.idle();

        Intent browser = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://a.sdkhost.example/plf/games/dashboard"), browser.getData());
        assertEquals("com.android.browser.BrowserActivity", browser.getComponent().getClassName());
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("GIFT-2026", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // With checkActivities(true), starting an intent that nothing resolves fails. A resolve
        // entry for another browser is added, and openUrl must still start a VIEW intent for the
        // URL.
        shadowOf(Host.app()).checkActivities(true);
        ResolveInfo otherBrowser = new ResolveInfo();
        otherBrowser.activityInfo = new ActivityInfo();
        otherBrowser.activityInfo.packageName = "org.example.browser";
        otherBrowser.activityInfo.name = "org.example.browser.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://game.example/news")), otherBrowser);
        GameHelper.openUrl("http://game.example/news");
        assertEquals(Uri.parse("http://game.example/news"), shadowOf(Host.app()).getNextStartedActivity().getData());
    }
}
