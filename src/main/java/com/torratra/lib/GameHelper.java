/*
 * Connects a Cocos2d-x Lua game to Android through static methods. Activity lifecycle calls are
 * logged and passed on to MobHelper. The other methods give Lua device data, an exit dialog, the
 * clipboard, URL opening and archive extraction. onCreate must run first, because most methods
 * read the shared context field, and onDestroy clears it again. Events go back to Lua as small
 * JSON strings through doCallback, which posts them to the GL thread for the function stored by
 * register. Zips under assets/pkg are unpacked into files/resources, and the obb expansion file is
 * unpacked into files/patch_1_0_25.
 */
package com.torratra.lib;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class GameHelper {
    private static final String TAG = "GameHelper";
    /**
     * Set by onCreate and cleared by onDestroy; methods that dereference it throw
     * NullPointerException when called outside that window.
     */
    static Cocos2dxActivity context = null;

    /**
     * Lua function id that receives events; 0 means nothing is registered, and doCallback then
     * drops every event.
     */
    private static int callback = 0;

    /**
     * Version number put into the file name built by getObbPath; extract builds its own name and
     * does not read this field.
     */
    public static int obbVersion = 4;

    /**
     * Last value given to setDownState, returned by getDownState.
     */
    private static boolean hasObbFlag = false;

    /**
     * Counts how many times setDownState has sent eventCode 1, so that event goes out at most once
     * per process.
     */
    private static int callTimes = 0;

    /**
     * Retains the Lua function so the bridge keeps it valid for later doCallback calls made on the
     * GL thread.
     */
    public static void register(int callback) {
        Log.i(TAG, "init java->lua callback: " + callback);
        GameHelper.callback = callback;
        Cocos2dxLuaJavaBridge.retainLuaFunction(callback);
    }

    /**
     * Runs from the Application before any activity exists, so it takes the Application and does
     * not touch context.
     */
    public static void onAppCreate(Application app) {
        Log.i(TAG, "onAppCreate");
        MobHelper.onAppCreate(app);
    }

    public static void onCreate(Cocos2dxActivity context) {
        Log.i(TAG, "onCreate");
        // Must come before any call that reads context, including the Lua-facing helpers below.
        GameHelper.context = context;
        MobHelper.onCreate(context);

    }

    public static void onStart() {
        Log.i(TAG, "onStart");
        MobHelper.onStart();
    }

    public static void onDestroy() {
        Log.i(TAG, "onDestroy");
        MobHelper.onDestroy();
        // From here until the next onCreate, methods that read context fail.
        context = null;
    }

    public static void onPause() {
        Log.i(TAG, "onPause");
        MobHelper.onPause();
    }

    public static void onResume() {
        Log.i(TAG, "onResume");
        MobHelper.onResume();
    }

    public static void onStop() {
        Log.i(TAG, "onStop");
        MobHelper.onStop();
    }

    public static void onConfigurationChanged(Configuration newConfig) {
        Log.i(TAG, "onConfigurationChanged");
        MobHelper.onConfigurationChanged(newConfig);
    }

    public static void onActivityResult(final int requestCode,
                                        final int resultCode, final Intent data) {
        Log.i(TAG, "onActivityResult");
        MobHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * YES stops all sound effects and the background music before ending the process; NO only
     * closes the dialog.
     */
    public static void exit() {
        Log.i(TAG, "exit");
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setMessage("Whether to confirm the exit game？");
        alertDialog.setPositiveButton("YES",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Cocos2dxHelper.stopAllEffects();
                        Cocos2dxHelper.stopBackgroundMusic();
                        Cocos2dxHelper.terminateProcess();
                    }
                });
        alertDialog.setNegativeButton("NO",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDialog.show();
    }

    /**
     * True only when the active network is Wi-Fi. No active network, a missing connectivity
     * service or an active mobile link all give false.
     */
    public static boolean isWiFiAvailable() {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void gc() {
        System.gc();
    }

    public static void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Naming an explicit component makes startActivity throw ActivityNotFoundException when
        // that browser activity is not installed.
        intent.setClassName("com.android.browser",
                "com.android.browser.BrowserActivity");
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no stock browser on this device: any browser opens the link
            intent.setComponent(null);
            context.startActivity(intent);
        }
    }

    /**
     * The copy is posted to the UI thread and true is returned at once, before it has run, so the
     * result says nothing about success.
     */
    public static boolean copyToClipboard(final String text) {
        context.runOnUiThread(new Runnable() {
            @SuppressLint("NewApi")
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                // Honeycomb added android.content.ClipboardManager with ClipData; older releases
                // only offer the text-based android.text.ClipboardManager.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    android.content.ClipboardManager cmb = (android.content.ClipboardManager) context
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    if (cmb != null) {
                        android.content.ClipData textCd = android.content.ClipData
                                .newPlainText("data", text);
                        cmb.setPrimaryClip(textCd);
                    }
                } else {
                    android.text.ClipboardManager cmb = (android.text.ClipboardManager) context
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    if (cmb != null) {
                        cmb.setText(text);
                    }
                }
            }
        });
        return true;
    }

    /**
     * Builds an id from a fixed prefix, one digit per Build field, and the Wi-Fi MAC string. The
     * digit is the field's length modulo 10, so a field of length 12 adds 2 and one of length 7
     * adds 7. Thirteen fields are used. The string is hashed with MD5 into 32 uppercase hex
     * characters. If MD5 is unavailable, the unhashed string is returned, and a null MAC adds the
     * text null.
     */
    public static String getDeviceId() {
        String id = "35";
        id += (Build.BOARD.length() % 10);
        id += (Build.BRAND.length() % 10);
        id += (Build.CPU_ABI.length() % 10);
        id += (Build.DEVICE.length() % 10);
        id += (Build.DISPLAY.length() % 10);
        id += (Build.HOST.length() % 10);
        id += (Build.ID.length() % 10);
        id += (Build.MANUFACTURER.length() % 10);
        id += (Build.MODEL.length() % 10);
        id += (Build.PRODUCT.length() % 10);
        id += (Build.TAGS.length() % 10);
        id += (Build.TYPE.length() % 10);
        id += (Build.USER.length() % 10);
        WifiManager wm = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        String macString = wm.getConnectionInfo().getMacAddress();
        id += macString;
        MessageDigest m;
        try {
            m = MessageDigest.getInstance("MD5");
            m.update(id.getBytes(), 0, id.length());
            // get md5 bytes
            byte p_md5Data[] = m.digest();
            // create a hex string
            String m_szUniqueID = new String();
            for (int i = 0; i < p_md5Data.length; i++) {
                // The mask turns the signed byte into 0..255, so a byte of -1 becomes 255 and
                // prints as ff.
                int b = (0xFF & p_md5Data[i]);
                // if it is a single digit, make sure it have 0 in front (proper
                // padding)
                if (b <= 0xF)
                    m_szUniqueID += "0";
                // add number to string
                m_szUniqueID += Integer.toHexString(b);
            }
            // hex string to uppercase
            id = m_szUniqueID.toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return id;
    }

    public static String getMachineType() {
        return android.os.Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Only logs and prints the stack of a new exception to show the Java call path; nothing is
     * thrown and the process carries on.
     */
    public static void onNativeCrashed() {
        Log.e(TAG, "crashed here !");
        final RuntimeException e = new RuntimeException("crashed here !");
        e.printStackTrace();
    }

    /**
     * The work runs on a new thread so the Lua caller is not blocked. The Lua function then
     * receives success on the GL thread and is released, so each callback id is used once.
     */
    public static void unzipAssets(final int luaCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                doUnzipAssets();
                context.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallback, "success");
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallback);
                    }

                });
            }
        }).start();
    }

    /**
     * Unpacks each .zip directly under assets/pkg into files/resources, in the order list returns
     * them, and ignores other assets. A later archive overwrites same-named files from an earlier
     * one. An IOException ends the loop and keeps whatever was already written.
     */
    static void doUnzipAssets() {
        String unzipPath = new StringBuilder()
                .append(context.getFilesDir().toString()).append(File.separator)
                .append("resources").toString();
        File unzipDir = new File(unzipPath);
        if (!unzipDir.exists()) {
            unzipDir.mkdirs();
        }
        try {
            long start = new Date().getTime();
            String[] assetsList = context.getAssets().list("pkg");
            for (int i = 0; i < assetsList.length; i++) {
                if (assetsList[i].endsWith(".zip")) {
                    Log.i(TAG, assetsList[i]);
                    InputStream is = context.getAssets().open(
                            "pkg" + File.separator + assetsList[i]);
                    unzip(is, unzipPath);
                    is.close();
                }
            }
            long end = new Date().getTime();
            // Integer division, so a run under one second logs as 0s.
            Log.i(TAG, "assets unzip success,  cost " + (end - start) / 1000
                    + "s");
        } catch (IOException e) {
            Log.i(TAG, "assets unzip fail. ");
            e.printStackTrace();
        }
    }

    /**
     * Copies each entry straight to disk through a 4096-byte buffer. Here inZip.read returns -1 at
     * the end of the current entry, not of the archive, so the inner loop writes exactly one file.
     * Closing inZip also closes the asset stream that was passed in.
     */
    private static void unzip(InputStream inputStream, String outPath)
            throws IOException {
        ZipInputStream inZip = new ZipInputStream(inputStream);
        ZipEntry zipEntry;
        String szName = "";
        int BUFFER_SIZE = 4096;
        byte[] buffer = new byte[BUFFER_SIZE];
        File outDir = new File(outPath);
        while ((zipEntry = inZip.getNextEntry()) != null) {
            szName = zipEntry.getName();
            // With outPath /x/resources, an entry ../y resolves to /x/y, fails the check and is
            // skipped instead of being written.
            if (!isInsideDir(outDir, new File(outPath + File.separator + szName))) {
                Log.e(TAG, "skip entry outside target dir: " + szName);
                continue;
            }
            if (zipEntry.isDirectory()) {
                // strip the trailing separator from the directory name
                szName = szName.substring(0, szName.length() - 1);
                File folder = new File(outPath + File.separator + szName);
                folder.mkdirs();
            } else {
                File file = new File(outPath + File.separator + szName);
                // Handles archives whose directory entries are missing or listed after their
                // files.
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                // createNewFile returns false when the file exists; the FileOutputStream below
                // then truncates it, so a rerun overwrites the old contents.
                file.createNewFile();
                OutputStream out = new BufferedOutputStream(
                        new FileOutputStream(file), BUFFER_SIZE);
                int len;
                while ((len = inZip.read(buffer, 0, BUFFER_SIZE)) != -1) {
                    out.write(buffer, 0, len);
                }
                out.flush();
                out.close();
            }
        }
        inZip.close();
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. Adding the
     * separator stops a sibling such as resources2 from matching the base resources. The equals
     * case accepts an entry that resolves to the base itself.
     */
    private static boolean isInsideDir(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.equals(basePath)
                || targetPath.startsWith(basePath + File.separator);
    }

    /**
     * Lua runs on the GL thread, so the call is posted there; with no registered callback the
     * event is dropped without logging.
     */
    public static void doCallback(final String json) {
        if (callback != 0) {
            Log.i(TAG, "doCallback:" + json);
            context.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback,
                            json);
                }
            });
        }
    }

    /**
     * Sends {"eventCode":1} the first time this is called with true. Every call, including one
     * with false, only updates the flag after that.
     */
    public static void setDownState(boolean value) {
        hasObbFlag = value;
        if (value && callTimes == 0) {
            final String json = String.format("{\"eventCode\":%s}", 1);
            doCallback(json);
            callTimes++;
        }
    }

    /**
     * Sends eventCode 2 with curr and total as JSON strings. They are inserted without escaping,
     * so they must not contain quotes or backslashes.
     */
    public static void onProgress(String curr, String total){
         final String json = String.format("{\"eventCode\":%s, \"curr\":\"%s\", \"total\":\"%s\"}", 2, curr, total);
         doCallback(json);
    }

    public static boolean getDownState() {
        return hasObbFlag;
    }

    /**
     * Builds <external storage>/Android/obb/<package>/main.<obbVersion>.<package>.obb; with
     * obbVersion 4 and package a.b the name is main.4.a.b.obb. It does not check that the file
     * exists.
     */
    public static String getObbPath() {
        final String packageName = context.getPackageName();
        File root = Environment.getExternalStorageDirectory();
        File expPath =
                new File(root.toString() + "/Android/obb/" + packageName);
        return expPath + File.separator + "main." + obbVersion + "." + packageName + ".obb";
    }

    /**
     * The same directory that extract unpacks the expansion file into.
     */
    public static String getPatchPath() {
        return new StringBuilder()
                .append(context.getFilesDir().toString()).append(File.separator)
                .append("patch_1_0_25").toString();
    }

    /**
     * Unpacks the main expansion file into the patch directory on the calling thread. It sends
     * eventCode 3 only when extractZip reports no failure. Unlike getObbPath, the file name uses
     * the installed versionCode. Nothing happens when the obb folder is missing.
     */
    public static void extract() {
        final String packageName = context.getPackageName();
        File root = Environment.getExternalStorageDirectory();
        File expPath =
                new File(root.toString() + "/Android/obb/" + packageName);
        if (expPath.exists()) {
            try {
                final String strMainPath =
                        expPath
                                + File.separator
                                + "main."
                                + context.getPackageManager().getPackageInfo(
                                context.getPackageName(), 0).versionCode
                                + "."
                                + packageName
                                + ".obb";

                Log.e("Extract File path", "===>" + strMainPath);

                File f = new File(strMainPath);
                // Whether the file exists is only logged; extraction is tried either way, and a
                // missing file makes extractZip return false.
                if (! f.exists()) {
                    Log.e("Extract From File path", "===> not exist");
                }else{
                    Log.e("Extract From File path", "===> exist");
                }

                final boolean flag = extractZip(strMainPath,
                            new StringBuilder()
                                    .append(context.getFilesDir().toString()).append(File.separator)
                                    .append("patch_1_0_25").toString());
                if (flag) {
                    final String json = String.format("{\"eventCode\":%s}", 3);
                    GameHelper.doCallback(json);
                }
                Log.e("After Extract Zip","===>" + flag);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false when the archive cannot be opened or an entry cannot be read or written;
     * the errors are logged.
     */
    private static boolean extractZip(String pathOfZip, String pathToExtract) {
        int BUFFER_SIZE = 1024;
        byte[] buffer = new byte[BUFFER_SIZE];
        // Starts true and any caught failure clears it. A bad entry makes the whole result false,
        // while later entries are still extracted.
        boolean flag = true;
        try {
            File f = new File(pathToExtract);
            if (!f.isDirectory()) {
                f.mkdirs();
            }
            ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(pathOfZip), BUFFER_SIZE));
            try {
                Log.e(TAG,"----------------------0000");
                ZipEntry ze = null;
                while ((ze = zin.getNextEntry()) != null) {
                    String path = pathToExtract + "/" + ze.getName();
                    // The same canonical-path check as in unzip, with the target directory f as
                    // the base.
                    if (!isInsideDir(f, new File(path))) {
                        Log.e(TAG, "skip entry outside target dir: " + ze.getName());
                        continue;
                    }
                    if (ze.isDirectory()) {
                        File unzipFile = new File(path);
                        if (!unzipFile.isDirectory()) {
                            unzipFile.mkdirs();
                        }
                    } else {
                        // Parent folders are created here because an archive may list a file
                        // without an entry for its directory. Opened with append false, so a file
                        // left by an earlier extraction is overwritten, not extended.
                        new File(path).getParentFile().mkdirs();
                        FileOutputStream out = new FileOutputStream(path, false);

                        BufferedOutputStream fout = new BufferedOutputStream(
                                out, BUFFER_SIZE);
                        try {
                            int size = 0;
                            //pass this byte array and read unzipped date in it
                            while ((size = zin.read(buffer, 0, buffer.length)) != -1) {
                                //write the unzipped data to a file.
                                fout.write(buffer, 0, size);
                            }
                            zin.closeEntry();
                        } catch (Exception e1) {
                            Log.e("Exception", "Unzip exception 1:"
                                    + e1.toString());
                            flag = false;
                        }finally {
                            // Flushed and closed even when copying failed, which leaves a partial
                            // file on disk.
                            fout.flush();
                            fout.close();
                        }
                    }
                }
            } catch (Exception e) {
                // A failure while reading the next entry ends the loop here; files already written
                // stay in place.
                Log.e("Exception", "Unzip exception2 :" + e.toString());
                flag = false;
            }finally {
                zin.close();
            }
        } catch (Exception e) {
            Log.e("Exception", "Unzip exception :" + e.toString());
            flag = false;
        }
        return flag;
    }

}
