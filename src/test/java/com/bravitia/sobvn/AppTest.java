/*
 * Robolectric tests that launch MainActivity through Host against the platform server that
 * WithPlatform starts. Each test checks its result through the stored SDK preferences, the
 * requests the server recorded, dialogs, started activities and services, and the lines logged
 * under the Lua bridge tag. Static state in GameHelper and MobHelper, such as the registered Lua
 * handle, a call counter and an obb flag, is set before launch where a test depends on it,
 * sometimes by reflection. Push tests install the two Play services packages first. Host.waitFor
 * polls for work done off the main thread, and Host.idle drains posted main-thread work.
 */
package com.bravitia.sobvn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.torratra.lib.GameHelper;
import com.torratra.lib.MobHelper;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import platform.PlatformServer;
import vn.caldaza.utils.Constants;

@RunWith(RobolectricTestRunner.class)
public class AppTest extends WithPlatform {
    /**
     * Length of the created expansion file. The delivered-file test uses exactly this length and
     * expects the download to count as done. The other test uses one byte less and expects it not
     * to.
     */
    private static final long OBB_SIZE = 112215530L;
    @Test
    public void appStartsWithTheSdkSetUpAndTheGameConfigStored() {
        // Host.launch turns Wi-Fi on, sets a device id and a signature, runs MainActivity through
        // setup and drains the main looper, so startup requests have already been made when it
        // returns.
        ActivityController<MainActivity> controller = Host.launch();

        assertFalse(controller.get().isFinishing());
        // The literals below must match the game configuration the app writes into the caldaza_sdk
        // preferences at start.
        SharedPreferences prefs = Host.sdkPreferences();
        assertEquals("YOUR_APP_KEY", prefs.getString("app_key", null));
        assertEquals(Constants.DOMAIN_NAME, prefs.getString("caldaza_domain", null));
        assertEquals(Constants.BASE_URL_DOMAIN, prefs.getString("caldaza_base_url_domain", null));
        assertEquals("UA-000000-1", prefs.getString("GA_VALUE", null));
        assertEquals(1000, prefs.getInt("AppIdPartyTrack", 0));
        // At least one getGame.json request must have reached the server during launch.
        assertFalse(platform.requests("/Oauthv2/getGame.json").isEmpty());
    }

    @Test
    public void storedTokenLogsInAtStart() {
        String token = platform.account("alice");
        // A token stored before launch makes startup log in with it. MobHelper.init(7) sets 7 as
        // the Lua handle that receives the result.
        Host.sdkPreferences().edit().putString("caldaza_maccess_token", token).commit();
        MobHelper.init(7);

        Host.launch();

        // The token goes to saveLogin in the caldaza-token header and to userInfo as the final
        // access_token query parameter. Lua then gets eventCode 1 with user name 100001 and the
        // same token.
        assertEquals(token, Host.last(platform.requests("/Oauthv2/saveLogin.json")).headers.get("caldaza-token"));
        assertTrue(Host.last(platform.requests("/Oauthv2/userInfo.json")).query.endsWith("&access_token=" + token));
        assertTrue(Host.lua().contains("callLuaFunctionWithString 7 {\"eventCode\":1, \"username\":\"100001\", \"token\":\"" + token + "\"}"));
    }

    @Test
    public void offlineStartShowsTheErrorPageWhoseTryAgainRelaunches() throws Exception {
        Host.sdkPreferences().edit().putString("caldaza_maccess_token", "any").commit();
        // launch(false) marks Wi-Fi and mobile as disconnected and leaves no active network.
        ActivityController<MainActivity> controller = Host.launch(false);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Offline, the stored token must not appear in any saveLogin header. The loop also passes
        // when no such request exists.
        for (PlatformServer.Request request : platform.requests("/Oauthv2/saveLogin.json")) {
            assertFalse("any".equals(request.headers.get("caldaza-token")));
        }
        WebView page = Host.find(dialog.getWindow().getDecorView(), WebView.class);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("href=\"javascript:tryAgain()\""));
        // The page's link calls tryAgain() in script. Here the registered TryAgainInterface
        // object's method is invoked by reflection instead. getDeclaredMethod finds it whatever
        // its access, and setAccessible lets invoke call it.
        Object tryAgain = shadowOf(page).getJavascriptInterface("TryAgainInterface");
        Method method = tryAgain.getClass().getDeclaredMethod("tryAgain");
        method.setAccessible(true);
        method.invoke(tryAgain);

        assertFalse(dialog.isShowing());
        // Try again must close the dialog and start MainActivity again with
        // FLAG_ACTIVITY_CLEAR_TOP set in its flags.
        Intent relaunch = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /**
     * Creates the main expansion file at the path the downloader library derives from
     * GameHelper.obbVersion, making its folders first. setLength grows the new empty file to the
     * given size without writing content, so only the length matters to the checks.
     */
    private static File obbFile(long size) throws Exception {
        Context app = Host.app();
        File file = new File(Helpers.generateSaveFileName(app, Helpers.getExpansionAPKFileName(app, true, GameHelper.obbVersion)));
        file.getParentFile().mkdirs();
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        raf.setLength(size);
        raf.close();
        return file;
    }

    @Test
    public void deliveredExpansionFileSendsEvent1OncePerProcess() throws Exception {
        obbFile(OBB_SIZE);
        // callTimes is reset to zero so the count starts fresh in this test. register(3) makes 3
        // the Lua handle that receives the events.
        ReflectionHelpers.setStaticField(GameHelper.class, "callTimes", 0);
        GameHelper.register(3);

        MainActivity activity = Host.launch().get();
        // A completed-download report after launch must not add a second event: exactly one
        // eventCode 1 line for handle 3 is expected, and no SampleDownloaderService start.
        activity.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        Host.idle();

        assertTrue(GameHelper.getDownState());
        assertEquals(1, Collections.frequency(Host.lua(), "callLuaFunctionWithString 3 {\"eventCode\":1}"));
        assertFalse(shadowOf(Host.app()).getAllStartedServices().toString().contains("SampleDownloaderService"));
        // getObbPath must equal the path obbFile wrote to, as derived by the library for
        // obbVersion.
        assertEquals(GameHelper.getObbPath(), Helpers.generateSaveFileName(activity,
                Helpers.getExpansionAPKFileName(activity, true, GameHelper.obbVersion)));
    }

    @Test
    public void expansionFileOfAnotherSizeIsKeptAndTheDownloadStartsButTheLicenceRefuses() throws Exception {
        File wrongSize = obbFile(OBB_SIZE - 1);
        // hasObbFlag is cleared by reflection before this launch.
        ReflectionHelpers.setStaticField(GameHelper.class, "hasObbFlag", false);

        Host.launch();

        // A file one byte short is left on disk, the download state stays false, and
        // SampleDownloaderService is started with an "EPI" parcelable extra. The licence check
        // then fails, and mainAct logs a state change to STATE_FAILED_UNLICENSED.
        assertTrue(wrongSize.exists());
        assertFalse(GameHelper.getDownState());
        Intent download = shadowOf(Host.app()).getNextStartedService();
        assertEquals(SampleDownloaderService.class.getName(), download.getComponent().getClassName());
        assertNotNull(download.getParcelableExtra("EPI"));
        assertTrue(Host.logs("mainAct").contains("state change, " + IDownloaderClient.STATE_FAILED_UNLICENSED));
    }

    @Test
    public void recoverableDownloadFailuresAskToContinueAtMostFiveTimesAndProgressGoesToLua() {
        GameHelper.register(4);
        MainActivity activity = Host.launch().get();

        // Seven STATE_FAILED_FETCHING_URL reports in a row must produce exactly five
        // requestContinueDownload logs under DownloaderService, so the prompt is capped at five.
        for (int i = 0; i < 7; i++) {
            activity.onDownloadStateChanged(IDownloaderClient.STATE_FAILED_FETCHING_URL);
        }
        // Total 200 and progress 50 reach Lua as eventCode 2 with curr "50" and total "200". The
        // other two values do not appear in the expected line.
        activity.onDownloadProgress(new DownloadProgressInfo(200, 50, 61000, 1.5f));
        Host.idle();

        int continues = 0;
        for (String log : Host.logs("DownloaderService")) {
            continues += log.equals("requestContinueDownload") ? 1 : 0;
        }
        assertEquals(5, continues);
        assertTrue(Host.lua().contains("callLuaFunctionWithString 4 {\"eventCode\":2, \"curr\":\"50\", \"total\":\"200\"}"));
    }

    @Test
    public void backKeyAsksToExitAndOnlyYesStopsSoundAndEndsTheProcess() {
        MainActivity activity = Host.launch().get();

        // Back must be consumed (onKeyDown returns true) and open an AlertDialog. The negative
        // button leaves the process running.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(Host.logs("Cocos2dxHelper").contains("stopBackgroundMusic"));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /** Runs the intent the GCM receiver handed to GCMIntentService, as Android would. */
    private static void runGcmService(Intent intent) {
        // Creates the service, then delivers the intent once with flags 0 and start id 1.
        Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Drains the main looper, then removes started-service intents from the queue until one
     * targets GCMIntentService. Other intents are thrown away, and null means none was queued.
     */
    private static Intent nextGcmIntent() {
        Host.idle();
        Intent intent;
        while ((intent = shadowOf(Host.app()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(GCMIntentService.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void pushRegistrationIsStoredAndPostedOnceALoginIsSaved() throws Exception {
        // With both packages installed, launch queues the GCM registration intent, which runs here
        // directly. The reg id is stored after background work, so waitFor polls for it. The store
        // flag must still read "FALSE" while no login is saved.
        Host.install("com.google.android.gms");
        Host.install("com.google.android.gsf");
        Host.launch();
        runGcmService(nextGcmIntent());
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !Host.sdkPreferences().getString("SHARED_PREF_GCM_REGID", "").isEmpty();
            }
        });
        final String regId = Host.sdkPreferences().getString("SHARED_PREF_GCM_REGID", "");
        assertEquals("FALSE", Host.sdkPreferences().getString("SHARED_PREF_REGISTER_GCM_STORE", null));

        // After a token is stored and MobHelper.login runs, saveGCM must be posted with the same
        // regid in its form.
        Host.sdkPreferences().edit().putString("caldaza_maccess_token", platform.account("gcm")).commit();
        MobHelper.login();
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                PlatformServer.Request request = Host.last(platform.requests("/Oauthv2/saveGCM.json"));
                return request != null && regId.equals(request.form.get("regid"));
            }
        });
    }

    @Test
    public void registeredDeviceIsNotRegisteredAgainAndUnregistersFromTheServer() throws Exception {
        Host.install("com.google.android.gms");
        Host.install("com.google.android.gsf");
        // Seeding the GCM library's own preferences with a reg id and onServer true makes launch
        // log already_registered plus a newline and queue no GCM intent.
        Host.app().getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).edit()
                .putString("regId", "known-id").putBoolean("onServer", true).commit();
        Host.launch();
        assertTrue(Host.logs("GCMIntentService").contains(Host.app().getString(R.string.already_registered) + "\n"));
        assertEquals(null, nextGcmIntent());

        // unregister queues an intent. Running it must clear the on-server mark and post saveGCM
        // with the old id.
        com.google.android.gcm.GCMRegistrar.unregister(Host.app());
        runGcmService(nextGcmIntent());
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !com.google.android.gcm.GCMRegistrar.isRegisteredOnServer(Host.app());
            }
        });
        assertEquals("known-id", Host.last(platform.requests("/Oauthv2/saveGCM.json")).form.get("regid"));
    }

    @Test
    public void pushMessageVibratesAndNotifiesWithAnIntentThatOpensTheGame() throws Exception {
        Host.launch();
        // A RECEIVE intent carrying title and message extras is handed straight to the service.
        // waitFor then polls until exactly one notification is posted.
        runGcmService(new Intent("com.google.android.c2dm.intent.RECEIVE").setClassName(Host.app(), GCMIntentService.class.getName())
                .putExtra("title", "Sự kiện").putExtra("message", "Quà mới"));
        final NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(manager).size() == 1;
            }
        });

        // Notification id 1 must carry both texts and a content intent for MainActivity, and the
        // device must vibrate for 30 ms.
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("Sự kiện", shadowOf(notification).getContentTitle().toString());
        assertEquals("Quà mới", shadowOf(notification).getContentText().toString());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(30, shadowOf((Vibrator) Host.app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void destroyReleasesTheLuaHandleAndCleansUpPush() {
        Host.install("com.google.android.gms");
        Host.install("com.google.android.gsf");
        // init(11) sets handle 11. After destroy, Lua must see releaseLuaFunction 11, a later
        // eventCode 1 callback must not reach it, and with Play services installed GCMRegistrar
        // must log onDestroy.
        MobHelper.init(11);
        ActivityController<MainActivity> controller = Host.launch();

        controller.pause().stop().destroy();
        MobHelper.doCallback("{\"eventCode\":1}");
        Host.idle();

        assertTrue(Host.lua().contains("releaseLuaFunction 11"));
        assertFalse(Host.lua().contains("callLuaFunctionWithString 11 {\"eventCode\":1}"));
        assertTrue(Host.logs("GCMRegistrar").contains("onDestroy"));
    }

    @Test
    public void destroyWithoutPlayServicesHasNoPushToCleanUp() {
        // Without the Play services packages, destroy still releases handle 13 but must produce no
        // GCMRegistrar onDestroy log.
        MobHelper.init(13);
        ActivityController<MainActivity> controller = Host.launch();

        controller.pause().stop().destroy();

        assertTrue(Host.lua().contains("releaseLuaFunction 13"));
        assertFalse(Host.logs("GCMRegistrar").contains("onDestroy"));
    }
}
