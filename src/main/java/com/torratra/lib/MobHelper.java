/*
 * Ties the CaldaZaSDK login, payment, dashboard and notification screens to the game activity and
 * to a Lua callback. GameHelper's lifecycle calls reach the matching methods here, and they pass
 * them to the SDK. onCreate must run first, because it builds the SDK object and stores the
 * activity the other methods use. Lua-facing calls are posted to the UI thread. Login results from
 * the SDK listeners come back as JSON strings, which doCallback posts to the GL thread for the
 * function registered with init. Push registration with GCM is made in onStart and removed in
 * onDestroy when Google Play services are available.
 */
package com.torratra.lib;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

import com.bravitia.sobvn.GCMIntentService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

import vn.caldaza.CaldaZaSDK;
import vn.caldaza.fragments.FragmentLogin;
import vn.caldaza.fragments.FragmentPayment;
import vn.caldaza.service.NotificationService;
import vn.caldaza.utils.AppUtils;
import vn.caldaza.utils.Logger;

public class MobHelper {

    private  static final String TAG = "MainActivity";

    /**
     * Lua function id retained by init and released in onDestroy; 0 means doCallback drops events.
     */
    private static int callback = 0;

    private static CaldaZaSDK caldaZaSDK;

    private static Cocos2dxActivity context = null;

    public MobHelper() {
    }

    /**
     * Exceptions from the SDK's application setup are printed and swallowed so app startup goes
     * on.
     */
    public static void onAppCreate(Application app) {
        Logger.e("MobApplication", "onCreate");
        // inicialize property of Application
        try {
            AppUtils.onCreateApplication(app.getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void onCreate(Cocos2dxActivity context) {
        MobHelper.context = context;
        // The SDK must be created here before any other method of this class is used, since all of
        // them use caldaZaSDK without a null check.
        caldaZaSDK = new CaldaZaSDK(context, onLoginListener);
        caldaZaSDK.onCreate();
        caldaZaSDK.registerNotificationListener(notificationListener);
    }

    /**
     * GCM registration is attempted on each onStart where Google Play services report SUCCESS; any
     * other code skips push but still starts the SDK.
     */
    public static void onStart() {
        int resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(context);
        Log.e(TAG, "resultCode, " + resultCode + "  sss" + 0);
        if (resultCode == ConnectionResult.SUCCESS) {
            // GCM for Push Notification
            GCMIntentService gcmIntentService = new GCMIntentService(context);
            gcmIntentService.registerAtGCM();
        }
        caldaZaSDK.onStart();
    }

    public static void onPause() {
        caldaZaSDK.onPause();
    }

    public static void onResume() {
        caldaZaSDK.onResume();
    }

    public static void onStop() {
        caldaZaSDK.onStop();
    }

    /**
     * The callback is released and zeroed before SDK teardown, so events reported through
     * doCallback after this point are dropped.
     */
    public static void onDestroy() {
        Cocos2dxLuaJavaBridge.releaseLuaFunction(callback);
        callback = 0;
        caldaZaSDK.onDestroy();

        // GCM for Push Notification, registered in onStart only when Google Play services are there
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            GCMIntentService gcmIntentService = new GCMIntentService(context);
            gcmIntentService.gcmDestroy();
        }
    }

    public static void onActivityResult(int requestCode, int resultCode,
                                        Intent data) {
        caldaZaSDK.onActivityResult(requestCode, resultCode, data);
    }

    public static void onConfigurationChanged(Configuration newConfig) {
        caldaZaSDK.onConfigurationChanged(newConfig);
    }

    /**
     * Only logs the notification count; nothing is sent to Lua.
     */
    private static NotificationService.OnNotificationListener notificationListener = new NotificationService.OnNotificationListener() {

        @Override
        public void onCounter(int notificationNumb) {
            Logger.i(TAG, "notificationListener:" + notificationNumb);
        }
    };

    /**
     * Payment outcomes are logged here and are not passed to Lua.
     */
    private static FragmentPayment.OnPayServerSideListener onPayListener = new FragmentPayment.OnPayServerSideListener() {
        @Override
        public void onPayFailed() {
            Logger.i(TAG, "onPayFailed");
        }

        @Override
        public void onPaySuccessful(final String userId, final String orderId,
                                    final String orderProduct, final String orderInfo,
                                    final String orderTime, final String state,
                                    final String gameRoleId, final String gameAreaId,
                                    final String isSandbox,
                                    final FragmentPayment.OnTransactInGameListener onTransactInGameListener) {
            Logger.i(TAG, "Game Listener:" + "onPaySuccessful :" + " userId="
                    + userId + ";orderId=" + orderId + "; orderInfo="
                    + orderInfo + "; orderProduct=" + orderProduct
                    + "; orderTime=" + orderTime + "; state=" + state);
            // The wait runs on a separate thread so the SDK's calling thread is not held. After
            // about 3000 ms the order id is handed back through onFinished.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    long startTime = System.currentTimeMillis();
                    while (System.currentTimeMillis() - startTime < 3000) {
                        // busy-wait for 3 seconds
                    }

                    // khi Gao dich thanh cong push lai thong tin
                    onTransactInGameListener.onFinished(orderId);
                }

            }).start();

        }
    };

    /**
     * Shared by the SDK constructor and by dashboard, notification and pay, so a login from any
     * screen sends the same events. Success sends eventCode 1 with username and token, and failure
     * sends eventCode 2 with errorMsg. The values are not JSON-escaped.
     */
    private static FragmentLogin.OnLoginListener onLoginListener = new FragmentLogin.OnLoginListener() {

        @Override
        public void onLoginSuccessful(String id, String accessToken) {
            Logger.i(TAG, "Game Listener: Login successful with id=" + id);

            final String json = String.format("{\"eventCode\":%s, \"username\":\"%s\", \"token\":\"%s\"}", 1, id, accessToken);
            doCallback(json);
        }

        @Override
        public void onLoginFailed() {
            Logger.i(TAG, "Game Listener: Login failed");

            String errorMsg = "Login failed";
            final String json = String.format("{\"eventCode\":%s, \"errorMsg\":\"%s\"}", 2, errorMsg);
            doCallback(json);
        }

    };

    /**
     * Retained so the Lua function stays valid until onDestroy releases it; a function kept by an
     * earlier init is released.
     */
    public static void init(int callback) {
        Log.i(TAG, "init java->lua callback");
        int previous = MobHelper.callback;
        MobHelper.callback = callback;
        Cocos2dxLuaJavaBridge.retainLuaFunction(callback);
        if (previous != 0) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(previous);
        }
    }

    /**
     * SDK screens show UI, so this and the calls below are posted to the UI thread and return
     * before the screen appears.
     */
    public static void login(){
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                caldaZaSDK.login();
            }
        });
    }

    public static void logout(){
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                caldaZaSDK.logout();
            }
        });
    }

    public static void dashboard(){
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                caldaZaSDK.dashboard(onLoginListener, onPayListener);
            }
        });
    }

    public static void notification(){
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                caldaZaSDK.notification(onLoginListener);
            }
        });
    }

    public static void pay(){
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                caldaZaSDK.payment(onLoginListener, onPayListener);
            }
        });
    }

    /**
     * Only zoneId, zoneName, roleId and roleName are passed to the SDK, in the order setUserConfig
     * takes them. SDK exceptions are printed and ignored.
     */
    public static void setExtendData(String type, String roleId, String roleName, String roleLevel, String zoneId, String zoneName, String partyName, String diamond, String vip){
        Log.i(TAG, roleId+roleName+roleLevel+zoneName+zoneId + "  " + roleLevel);
        try {
            caldaZaSDK.setUserConfig(zoneId, zoneName, roleId, roleName);
            Log.i(TAG, "caldaZaSDK.setUserConfig");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Posts like GameHelper.doCallback but uses the function from init, so the two classes can
     * feed different Lua functions.
     */
    public static void doCallback(final String json) {
        if (callback != 0) {
            Log.i(TAG, "doCallback");
            context.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, json);
                }
            });
        }
    }

}
