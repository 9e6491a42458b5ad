/*
 * Sets up and drives a game SDK from a host FragmentActivity: it configures the locale, ads,
 * analytics and install tracking, forwards the activity's lifecycle and result callbacks, and
 * opens the login, dashboard, payment, notification and report dialogs. Most state is static
 * (activity, fragment manager, notification service, socket client, handler, connection flag), so
 * each new instance overwrites what the previous one set, and all instances share it. Every
 * successful login, whether from the login dialog or from getUserInfo with a saved token, passes
 * through the wrapped listener. That listener restarts the notification service and the WebSocket,
 * whose onConnect sends a login command and starts a 30-second ping loop. Network calls run as
 * AsyncTasks but are awaited with get(), so the calling thread blocks until each response arrives.
 */
package vn.caldaza;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.google.ads.conversiontracking.AdWordsAutomatedUsageReporter;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.purchase.InAppPurchaseResult;
import com.google.android.gms.ads.purchase.PlayStorePurchaseListener;

import it.partytrack.sdk.Track;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.apache.commons.io.IOUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import vn.caldaza.fragments.FragmentDashboard;
import vn.caldaza.fragments.FragmentLogin;
import vn.caldaza.fragments.FragmentNotification;
import vn.caldaza.fragments.FragmentPayment;
import vn.caldaza.fragments.FragmentReport;
import vn.caldaza.javascript.CmdGoogle;
import vn.caldaza.javascript.CmdPayment;
import vn.caldaza.javascript.JsHandler;
import vn.caldaza.service.NotificationService;
import vn.caldaza.service.ResService;
import vn.caldaza.utils.AppUtils;
import vn.caldaza.utils.Constants;
import vn.caldaza.utils.DoGetTask;
import vn.caldaza.utils.DoPostTask;
import vn.caldaza.utils.Logger;
import vn.caldaza.utils.MyTaskParams;
import vn.caldaza.utils.NetUtils;
import vn.caldaza.utils.SharedPreferenceUtils;
import vn.caldaza.utils.Utils;
import vn.caldaza.websocket.WebSocketClient;

public class CaldaZaSDK {

    private static String TAG = CaldaZaSDK.class.getSimpleName();
    /**
     * Null until startServiceNotification first runs, which is why refresh, register, unregister
     * and stop all check for null before using it.
     */
    private static NotificationService notificationService;
    private static FragmentActivity fragmentActivity;
    private static FragmentManager fragmentManager;
    private static FragmentLogin fragmentLogin;
    private static FragmentLogin.OnLoginListener onLoginListener;
    /**
     * Listeners kept here outlive any single service: each service built by
     * startServiceNotification gets all of them, so a listener registered before login still
     * receives events later.
     */
    private static ArrayList<NotificationService.OnNotificationListener> waitingNotificationListener = new ArrayList<NotificationService.OnNotificationListener>();
    private IInAppBillingService mService;
    /**
     * Billing responses report success as 0; getOwnedProducts compares against this value.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Holds only the most recently shown no-network dialog, which is the one tryAgain dismisses.
     */
    private Dialog mTryAgainDialog;
    /**
     * Created in createWebSocket on the calling thread's Looper; the ping loop posts and removes
     * myTask through it.
     */
    private static Handler mHandler;
    /**
     * Set true in onConnect and false in onDisconnect; sendMessage and cancelSocket act only while
     * it is true.
     */
    private static boolean mIsConnected;
    private static WebSocketClient client;
    /**
     * myTask raises it before each scheduled ping and pingServer sets it back to 1, so it reads 2
     * only briefly between those two steps; sendMessage logs it when the socket is down.
     */
    private static double attempts = 1.0;
    /**
     * Built in initSdk; its onAdClosed listener loads the next ad after each one is shown.
     */
    private InterstitialAd interstitial;

    protected static CrossPromotion crossPromotion;

    /**
     * Gets the first page of owned in-app products (billing API 3, null continuation token). A
     * non-zero response code yields an empty list, so isValidPurchase then treats the SKU as not
     * owned and allows it.
     */
    private List<String> getOwnedProducts() throws RemoteException {
        Bundle ownedItems = mService.getPurchases(3, fragmentActivity.getPackageName(), "inapp", null);
        int response = ownedItems.getInt("RESPONSE_CODE");

        Log.i("Iap-Ad", "Response code of purchased item query");

        if (response == CaldaZaSDK.BILLING_RESPONSE_RESULT_OK) {
            return ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * The activity must be stored before initSdk runs, because initSdk and everything it calls
     * read fragmentActivity.
     */
    public CaldaZaSDK(final FragmentActivity _activity, FragmentLogin.OnLoginListener loginListener) {
        Logger.i(TAG, "CaldaZaSDK");
        fragmentActivity = _activity;

        initSdk();

        // Wraps the caller's listener. On success it first stops any running notification counter,
        // starts a new one (service and socket) and checks for notifications, then reports the
        // login, then tries to show an interstitial. A failure is passed through unchanged.
        onLoginListener = new FragmentLogin.OnLoginListener() {
            @Override
            public void onLoginSuccessful(String accID, String accessToken) {
                Logger.i(TAG, "onLoginSuccessful:" + accID);
                stopServiceNotification();
                startServiceNotification();
                createWebSocket();
                checkNotification(this);
                loginListener.onLoginSuccessful(accID, accessToken);
                displayInterstitial();
            }

            @Override
            public void onLoginFailed() {
                loginListener.onLoginFailed();
            }
        };

        /*Iap-Ad*/
        playStorePurchaseListener = new PlayStorePurchaseListener()
        {
            @Override
            public void onInAppPurchaseFinished(InAppPurchaseResult result)
            {
                Log.i("Iap-Ad", "onInAppPurchaseFinished Start");

                int resultCode = result.getResultCode();
                Log.i("Iap-Ad", "result code: " + resultCode);

                String sku = result.getProductId();

                if (resultCode == Activity.RESULT_OK)
                {
                    Log.i("Iap-Ad", "purchased product id: " + sku);

                    // A missing RESPONSE_CODE extra reads as 0, the same value as
                    // BILLING_RESPONSE_RESULT_OK; the value is only logged.
                    int responseCode = result.getPurchaseData().getIntExtra("RESPONSE_CODE", 0);
                    String purchaseData = result.getPurchaseData().getStringExtra("INAPP_PURCHASE_DATA");

                    Log.i("Iap-Ad", "response code: " + responseCode);
                    Log.i("Iap-Ad", "purchase data: " + purchaseData);

                    result.finishPurchase();
                }
                else
                {
                    Log.w("Iap-Ad", "Failed to purchase product: " + sku);
                }

                Log.i("Iap-Ad", "onInAppPurchaseFinished End");
            }

            @Override
            public boolean isValidPurchase(String sku)
            {
                // Starts as false so that a failed billing query blocks the purchase. When the
                // query succeeds, a SKU is valid only if it is not already owned: with owned
                // ["gem_pack"], "gem_pack" gives false and "coin_pack" gives true.
                boolean valid = false;
                try
                {
                    valid = !getOwnedProducts().contains(sku);
                }
                catch (RemoteException e)
                {
                    Log.e("Iap-Ad", "Query purchased product failed.", e);
                }

                return valid;
            }
        };
    }

    /**
     * Set in the constructor and used to handle in-app purchases offered by ads.
     */
    PlayStorePurchaseListener playStorePurchaseListener;

    /**
     * Loads a fresh ad into interstitial, marking the emulator as a test device. It runs once
     * during initSdk and again after every ad is closed, so a new ad is normally loading or ready
     * when displayInterstitial is called.
     */
    private void requestNewInterstitial() {
        Logger.i(TAG, "loadInterstitial -----------------------requestNewInterstitial---------------------------");
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();

        interstitial.loadAd(adRequest);
    }

    /**
     * Runs on the UI thread because the ad object is used there. A loaded ad is shown at once.
     * Otherwise the ad listener is replaced by one that shows the ad as soon as it finishes
     * loading.
     */
    private void displayInterstitial() {
        Logger.i(TAG, "loadInterstitial ----------------------displayInterstitial-----------------------");
        fragmentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (interstitial.isLoaded()) {
                    Logger.i(TAG, "loadInterstitial show----------------isLoaded----------------------");
                    interstitial.show();
                } else {
                    interstitial.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            //---Play your ad---
                            interstitial.show();
                            super.onAdLoaded();
                        }
                    });
                }
            }
        });
    }

    /**
     * *
     * <p>
     * _ Init daat for sdk
     */
    @SuppressLint("NewApi")
    private void initSdk() {
        // Order matters here: the locale is applied first so any resources loaded later use the
        // saved language. The fragment manager must be set before login and the dialogs can use
        // it. Facebook is initialized before its app ID is set.
        Logger.i(TAG, "initSdk");

        setLocal(Utils.getLang(fragmentActivity));

        CaldaZaSDKHelper.initImageLoader(fragmentActivity);
        CaldaZaSDKHelper.sharedPreferencesConfig(fragmentActivity);
        CaldaZaSDKHelper.createStoragPath(fragmentActivity);

        fragmentManager = fragmentActivity.getSupportFragmentManager();

        initDistributor();

        AppUtils.checkManifest(fragmentActivity);

        FacebookSdk.sdkInitialize(fragmentActivity.getApplicationContext());
        FacebookSdk.setApplicationId(AppUtils.getFBID(fragmentActivity));

        // Ad setup is wrapped on its own, so a bad or missing ad unit key only logs a stack trace
        // and the rest of the SDK still initializes.
        try {
            interstitial = new InterstitialAd(fragmentActivity);
            interstitial.setPlayStorePurchaseParams(playStorePurchaseListener, null);
            String ca_app_pub = AppUtils.getAdmobKey(fragmentActivity);
            Logger.i(TAG, "admob id :" + ca_app_pub + "-------------");
            interstitial.setAdUnitId(ca_app_pub);
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    requestNewInterstitial();
                }
            });
            requestNewInterstitial();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * *
     * <p>
     * _ Appota, Moore and Molstore
     */
    private void initDistributor() {
        // Reads the distributor key and matches it against three known values. Each branch only
        // logs, and an unknown key does nothing. Because equals is called on the key itself, the
        // key must not be null.
        Logger.i(TAG, "initDistributor");
        String distributorKey = Utils.getDistributorKey(fragmentActivity);
        if (distributorKey.equals("appota")) {
            Logger.i(TAG, "initAppota");

        } else if (distributorKey.equals("b91c3256dcc654f739baa412705fae93")) {

            try {
                String packagename = fragmentActivity.getPackageName();
                Logger.i(TAG, "initMoore--packagename:" + packagename);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (distributorKey.equals("molstore")) {
            Logger.i(TAG, "initMolstore");
        }
    }

    /**
     * Each tracker is set up in its own try block, so a failure in one does not skip the next.
     * AppsFlyer and Google Analytics start only when their keys are non-empty. The GA hit is an
     * "appstart" event with session control "start", which opens a new session.
     */
    public void onCreate() {
        Logger.i(TAG, "onCreate");
        /*--- init AppsFlyer-----*/
        try {
            String flyerKey = AppUtils.getAppsFlyerKey(fragmentActivity);
            Logger.i(TAG, "flyerKey ---------------------" + flyerKey);
            if (!TextUtils.isEmpty(flyerKey)) {
                Logger.i(TAG, "init AppsFlyer");
                AppsFlyerLib.setAppsFlyerKey(flyerKey);
                String currencyCode = AppUtils.getAppsFlyerCurrency(fragmentActivity);
                AppsFlyerLib.setCurrencyCode(currencyCode);
                boolean useHTTPFalback = AppUtils.getAppsFlyerUseHTTP(fragmentActivity);
                AppsFlyerLib.setUseHTTPFalback(useHTTPFalback);
                AppsFlyerLib.sendTracking(fragmentActivity.getApplicationContext());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        /*--- init GoogleAnalytics-----*/
        try{
            Logger.i(TAG, "GoogleAnalytics");
            String id = AppUtils.getGaID(fragmentActivity);
            if(!TextUtils.isEmpty(id)){
                Tracker mTracker = GoogleAnalytics.getInstance(fragmentActivity.getBaseContext()).getTracker(id);
                mTracker.send(MapBuilder.createEvent("UX", "appstart", null, null).set("&sc", "start").build());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // Initialize the cookie manager.
        CookieSyncManager.createInstance(fragmentActivity.getBaseContext());

        // Runs last, so a saved session is restored after all trackers are configured.
        checkLogin();
    }

    /**
     * Stops the cookie syncing that onResume started and ends the Facebook app-events session.
     */
    public void onPause() {
        Logger.i(TAG, "onPause");
        CookieSyncManager.getInstance().stopSync();
        try {
            AppEventsLogger.deactivateApp(fragmentActivity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reapplies the saved language, restarts cookie sync and opens a Facebook app-events session.
     */
    public void onResume() {
        Logger.i(TAG, "onResume");
        setLocal(Utils.getLang(fragmentActivity));
        // Resume cookie syncing.
        CookieSyncManager.getInstance().startSync();

        try {
            AppEventsLogger.activateApp(fragmentActivity, AppUtils.getFBID(fragmentActivity));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The array holds the conversion ID at index 0 and a flag at index 1. "true" enables
            // usage reporting, "0" disables it, and any other flag changes nothing. A shorter
            // array throws, and the catch below logs it.
            String[] conversion = AppUtils.getConversionID(fragmentActivity);
            if(conversion[1].equals("true")){
                Logger.i(TAG, "Remarketing - Track enable:");
                AdWordsAutomatedUsageReporter.enableAutomatedUsageReporting(fragmentActivity.getApplicationContext(), conversion[0]);
            }
            if(conversion[1].equals("0")){
                Logger.i(TAG, "Remarketing - Track disable:");
                AdWordsAutomatedUsageReporter.disableAutomatedUsageReporting(fragmentActivity.getApplicationContext(),conversion[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * PartyTrack starts only for an app ID above 0, so 0 or a negative ID leaves it off.
     */
    public void onStart() {
        Logger.i(TAG, "onStart");
        setLocal(Utils.getLang(fragmentActivity));

        try {
            int idPartyTrack = AppUtils.getAppIdPartyTrack(fragmentActivity);
            Logger.i(TAG, "initPartytrack");
            if (idPartyTrack > 0) {
                Track.start(fragmentActivity.getBaseContext(), AppUtils.getAppIdPartyTrack(fragmentActivity), AppUtils.getAppKeyPartyTrack(fragmentActivity));
                Track.setDebugMode(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onStop() {
        Logger.i(TAG, "onStop ");
    }

    /**
     * Stops the service and socket, drops the stored cookie values and reset flag, then clears the
     * WebView cookies. All of this is in one try block, so an exception partway through skips the
     * steps after it.
     */
    public void onDestroy() {
        Logger.i(TAG, "onDestroy sdk");
        try {
            stopServiceNotification();
            SharedPreferenceUtils.removeValue(fragmentActivity, "COOKIE_NAME");
            SharedPreferenceUtils.removeValue(fragmentActivity, "COOKIE_VALUE");

            SharedPreferenceUtils.removeValue(fragmentActivity, "SHARED_PREF_RESET_DB");

            Logger.i(TAG, "removeAllCookie");
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeSessionCookie();
            cookieManager.removeAllCookie();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reapplies the saved language after a configuration change, because the new configuration
     * would otherwise bring back the system locale.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        setLocal(Utils.getLang(fragmentActivity));
    }

    /**
     * *
     * <p>
     * _Set language
     *
     * @param lang
     */
    public void setLocal(String lang) {
        // Changes both the JVM default locale and the base context's resources. For example, "vi"
        // makes later getString calls resolve language-specific resources where they exist. A
        // failure is only logged.
        Logger.i(TAG, "setLocal-----" + lang);
        try {
            Locale locale = new Locale(lang);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            fragmentActivity.getBaseContext().getResources()
                    .updateConfiguration(config, fragmentActivity.getBaseContext().getResources().getDisplayMetrics());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * *
     * lưu thông tin người chơi (area, role) rồi gọi saveCharacter
     *
     * @param mAreaId
     * @param mAreaName
     * @param mRoleId
     * @param mRoleName
     */
    public void setUserConfig(String mAreaId, String mAreaName, String mRoleId, String mRoleName) {
        // Stores area and role under the keys "areaid", "roleid", "areaname" and "rolename". It
        // then posts to saveCharacter.json and blocks on get() until the response arrives, so
        // calling it on the UI thread freezes the UI for the length of the request. The response
        // body is only logged.
        Logger.i(TAG, "setUserConfig----mAreaId:" + mAreaId + "---mRoleId--" + mRoleId + "--mAreaName---" + mAreaName + "---mRoleName--" + mRoleName);
        SharedPreferenceUtils.saveStringValue(fragmentActivity, "areaid", mAreaId);
        SharedPreferenceUtils.saveStringValue(fragmentActivity, "roleid", mRoleId);
        SharedPreferenceUtils.saveStringValue(fragmentActivity, "areaname", mAreaName);
        SharedPreferenceUtils.saveStringValue(fragmentActivity, "rolename", mRoleName);

        String urlClient = new StringBuilder().append(Utils.getBaseDomain(fragmentActivity)).append("/Oauthv2/saveCharacter.json").toString();

        try {

            DoPostTask task = new DoPostTask(fragmentActivity);
            MyTaskParams params = new MyTaskParams(urlClient, null);
            task.execute(params);
            ResService jsonResult = task.get();
            Logger.i(TAG, "responseBody:" + jsonResult.getResponseBody());
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * *
     * <p>
     * Check and request access
     */

    public void checkLogin() {
        // Restores a saved session at startup. Without a network it shows the retry dialog. With a
        // stored token, Utils.saveLogin must return exactly "true" before getUserInfo runs; any
        // other string is logged. With no token nothing happens, and the caller must use login.
        Logger.i(TAG, "goto---->checkLogin");
        if (!NetUtils.isNetworkConnected(fragmentActivity)) {
            Logger.i(TAG, "showNoNetworkDialog");
            showNoNetworkDialog();
        } else {
            if (!TextUtils.isEmpty(Utils.getMaccessToken(fragmentActivity))) {
                Logger.i(TAG, "user--->logged-in");
                try {
                    String saved = Utils.saveLogin(fragmentActivity);
                    if (saved.equals("true")) {
                        Logger.i(TAG, "saveLogin--->true");
                        //get user info
                        getUserInfo();
                    } else {
                        Logger.d(TAG, "ERROR: saveLogin----------" + saved);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Logger.i(TAG, "not logged in");
            }
        }
    }

    @SuppressLint("NewApi")
    public boolean login() {
        boolean cross_promotion = false;
        Logger.i(TAG, "goto---->login");
        if (TextUtils.isEmpty(Utils.getMaccessToken(fragmentActivity))) {
            Logger.i(TAG, "goto---->FragmentLogin");
            fragmentLogin = FragmentLogin.getInstance(fragmentActivity, onLoginListener, cross_promotion);
            fragmentLogin.show(fragmentManager, "TAG_FRAGMENT_LOGIN");
            cross_promotion = true;
        } else {
            String saved = Utils.saveLogin(fragmentActivity);
            if (saved.equals("true")) {
                getUserInfo();
            }
        }
        return cross_promotion;
    }

    /**
     * *
     * Fetches the user info and reports a successful login.
     */
    private void getUserInfo() {
        // Fetches the account with the app key and token as query parameters, waiting on get().
        // Success needs HTTP 200, a valid JSON body and a "user" field that is itself JSON text
        // holding "user_name" and a non-empty "account_id".
        Logger.i(TAG, "goto---->getUserInfo");
        if (!NetUtils.isNetworkConnected(fragmentActivity)) {
            Logger.i(TAG, "showNoNetworkDialog");
            showNoNetworkDialog();
        } else {
            String urlClient = new StringBuilder().append(Utils.getBaseDomain(fragmentActivity)).append("/Oauthv2/userInfo.json")
                    .append("?app_key=").append(Utils.getAppKey(fragmentActivity))
                    .append("&access_token=").append(Utils.getMaccessToken(fragmentActivity))
                    .toString();
            try {
                DoGetTask task = new DoGetTask(fragmentActivity);
                String[] params = {urlClient};
                task.execute(params);
                ResService jsonResult = task.get();
                // Any non-200 status shows the no-network dialog even when the device is online. A
                // 200 with an invalid body does nothing.
                if (jsonResult.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    if (Utils.isJSONValid(jsonResult.getResponseBody())) {
                        JSONObject jsonObj = new JSONObject(jsonResult.getResponseBody());
                        String jsonUserInfo = jsonObj.getString("user");
                        if (!TextUtils.isEmpty(jsonUserInfo)) {
                            JSONObject mUserInfo = new JSONObject(jsonUserInfo);
                            Logger.i(TAG, "mUserInfo:" + mUserInfo.toString());
                            final String username = mUserInfo.getString("user_name");
                            final String accID = mUserInfo.getString("account_id");
                            if (!TextUtils.isEmpty(accID)) {
                                // Goes through the wrapped listener, so this restarts the
                                // notification service and the socket before the caller is told.
                                // The greeting is then posted to the UI thread.
                                onLoginListener.onLoginSuccessful(accID, Utils.getMaccessToken(fragmentActivity));
                                fragmentActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Utils.showHelloDialog(fragmentActivity, username);
                                    }
                                });
                            } else {
                                Logger.d(TAG, "jsonUserInfo: user_name null");
                            }
                        } else {
                            Logger.d(TAG, "jsonUserInfo: user null");
                        }
                    }
                } else {
                    Logger.i(TAG, "showNoNetworkDialog--getResponseCode" + jsonResult.getResponseCode());
                    showNoNetworkDialog();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * * Opens the notification dialog when the server reports unread notifications.
     * @param _onLoginListener
     */
    private void checkNotification(FragmentLogin.OnLoginListener _onLoginListener) {
        // Only runs with a stored token. It fetches getNft.json and opens the notification dialog
        // when the count field (key taken from NotificationService.count) is above 0. A count of 0
        // or a body that cannot be parsed leaves the UI unchanged.
        String maccessToken = Utils.getMaccessToken(fragmentActivity);
        Logger.i(TAG, "check Notification--> logged in:" + !TextUtils.isEmpty(maccessToken));
        if (!TextUtils.isEmpty(maccessToken)) {
            if (!NetUtils.isNetworkConnected(fragmentActivity)) {
                Logger.i(TAG, "showNoNetworkDialog");
                showNoNetworkDialog();
            } else {
                String urlClient = new StringBuilder().append(Utils.getBaseDomain(fragmentActivity))
                        .append("/Oauthv2/getNft.json").toString();
                try {
                    DoGetTask task = new DoGetTask(fragmentActivity);
                    String[] params = {urlClient};
                    task.execute(params);
                    ResService jsonResult = task.get();
                    Logger.i(TAG, "notificationNumber--> jsonResult:" + jsonResult.getResponseBody());
                    if (jsonResult.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        if (Utils.isJSONValid(jsonResult.getResponseBody())) {
                            try {
                                JSONObject obj = new JSONObject(jsonResult.getResponseBody());
                                if (obj.getInt(NotificationService.count) > 0) {
                                    Logger.i(TAG, "notification--> open");
                                    notification(_onLoginListener);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        Logger.i(TAG, "showNoNetworkDialog--getResponseCode:" + jsonResult.getResponseCode());
                        showNoNetworkDialog();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Does nothing until a service has been started.
     */
    public void refreshNotificationService() {
        Logger.i(TAG, "refreshNotificationService----");
        if (notificationService != null) {
            notificationService.refreshService();
        }
    }

    /**
     * Registered listeners are queued, and they are attached here to each new service before it
     * starts. The queue is not cleared.
     */
    public static void startServiceNotification() {
        Logger.i(TAG, "startServiceNotification");
        // A new service replaces the reference without stopping the old one, so callers must call
        // stopServiceNotification first, as onLoginSuccessful does.
        notificationService = new NotificationService(fragmentActivity);

        for (int i = 0; i < waitingNotificationListener.size(); i++) {
            notificationService.registerNotificationListener(waitingNotificationListener.get(i));
        }
        notificationService.startService();
    }

    /**
     * Clears the saved session, cookies and Facebook login.
     */
    public void logout() {
        // Removes the stored tokens, user info, expiry, cookie values, modal URL and reset flag.
        // It then clears WebView cookies, logs out of Facebook and stops the service and socket.
        // Each external step has its own try block, so a failure in one does not skip the rest.
        Logger.i(TAG, "logout");
        SharedPreferenceUtils.removeValue(fragmentActivity, "caldaza_access_token");
        SharedPreferenceUtils.removeValue(fragmentActivity, "caldaza_maccess_token");
        SharedPreferenceUtils.removeValue(fragmentActivity, "caldaza_user_info");
        SharedPreferenceUtils.removeValue(fragmentActivity, "caldaza_token_expire");
        SharedPreferenceUtils.removeValue(fragmentActivity, "COOKIE_NAME");
        SharedPreferenceUtils.removeValue(fragmentActivity, "COOKIE_VALUE");
        SharedPreferenceUtils.removeValue(fragmentActivity, "SHARED_PREF_URL_MODAL");

        SharedPreferenceUtils.removeValue(fragmentActivity, "SHARED_PREF_RESET_DB");

        /**
         * xoá cookie
         */
        try {
            Logger.i(TAG, "logout removeAllCookie");
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeSessionCookie();
            cookieManager.removeAllCookie();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Logger.i(TAG, "logout FacebookSdk");
            // The Facebook SDK is initialized first so that LoginManager can be used even if the
            // SDK was not set up in this process.
            FacebookSdk.sdkInitialize(fragmentActivity.getApplicationContext());
            LoginManager.getInstance().logOut();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.i(TAG, "logout stopServiceNotification");
        stopServiceNotification();

    }

    @SuppressLint("NewApi")
    public void dashboard(FragmentLogin.OnLoginListener _onLoginListener, FragmentPayment.OnPayServerSideListener onPayListener) {
        Logger.i(TAG, "dashboard");
        if (!TextUtils.isEmpty(Utils.getMaccessToken(fragmentActivity))) {
            FragmentDashboard.getNewIntance(_onLoginListener, onPayListener).show(fragmentManager, "TAG_FRAGMENT_DASHBOARD");
        } else {
            login();
        }
    }

    /**
     * _ shows the notification dialog, or the login dialog when not logged in
     *
     * @param _onLoginListener
     */
    @SuppressLint("NewApi")
    public void notification(FragmentLogin.OnLoginListener _onLoginListener) {
        // With a token, it refreshes the running service before showing the dialog. Without one,
        // it opens login instead.
        Logger.i(TAG, "notification");
        if (!TextUtils.isEmpty(Utils.getMaccessToken(fragmentActivity))) {
            refreshNotificationService();
            FragmentManager fm = fragmentActivity.getSupportFragmentManager();
            FragmentNotification.newInstance().show(fm, "TAG_FRAGMENT_NOTIFICATION");
        } else {
            Logger.i(TAG, "login----");
            login();
        }
    }

    /**
     * _ use for notification
     */
    public void registerNotificationListener(NotificationService.OnNotificationListener notificationListener) {
        // Unregister-then-register on the live service, and remove-then-add on the queue, leave
        // the listener attached exactly once however many times it is registered. It is queued
        // even when no service exists yet, so startServiceNotification attaches it later.
        if (notificationService != null) {
            notificationService.unregisterNotificationListener(notificationListener);
            notificationService.registerNotificationListener(notificationListener);
        }
        waitingNotificationListener.remove(notificationListener);
        waitingNotificationListener.add(notificationListener);
    }

    /**
     * Detaches only from the current service. The listener stays in the waiting queue, so the next
     * startServiceNotification attaches it again.
     */
    public void unregisterNotificationListener(NotificationService.OnNotificationListener notificationListener) {
        if (notificationService != null) {
            notificationService.unregisterNotificationListener(notificationListener);
        }
    }

    /**
     * Always closes the socket as well, whether or not a service was running.
     */
    public void stopServiceNotification() {
        Logger.i(TAG, "stopServiceNotification");
        if (notificationService != null) {
            Logger.i(TAG, "stopServiceNotification ok");
            notificationService.stopService();
        }
        cancelSocket();
    }

    /**
     * _ function use for payment with an empty state
     *
     * @param _onLoginListener
     * @param onPayListener
     */
    @SuppressLint("NewApi")
    public void payment(FragmentLogin.OnLoginListener _onLoginListener, FragmentPayment.OnPayServerSideListener onPayListener) {
        // Same as the three-argument form with an empty state.
        payment(_onLoginListener, onPayListener, "");
    }

    /**
     * _ function use for payment enduser
     *
     * @param _onLoginListener
     * @param onPayListener
     * @param state
     */
    @SuppressLint("NewApi")
    public void payment(FragmentLogin.OnLoginListener _onLoginListener, FragmentPayment.OnPayServerSideListener onPayListener, String state) {
        // A FragmentPayment is created, set up through getNewIntance with the listener, activity
        // and state, and then shown. Without a token, login() runs instead and no payment opens.
        Logger.i(TAG, "payment");
        if (!TextUtils.isEmpty(Utils.getMaccessToken(fragmentActivity))) {
            FragmentPayment fragmentPayment = new FragmentPayment();
            fragmentPayment.getNewIntance(onPayListener, fragmentActivity, state);
            fragmentPayment.show(fragmentActivity.getSupportFragmentManager(), "TAG_FRAGMENT_PAYMENT");
        } else {
            Logger.i(TAG, "login----");
            login();
        }
    }

    /**
     * Routes results in order: 1001 (cancelled means the Google services prompt was refused, so
     * the activity finishes), 20 for CmdGoogle, the billing request code for CmdPayment, and
     * anything else to every fragment in the support manager. Any exception stops the routing and
     * is only logged.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.i(TAG, "Main--------onActivityResult:requestCode:" + requestCode);
        Logger.i(TAG, "Main--------onActivityResult:resultCode:" + resultCode);
        try {
            if (requestCode == 1001) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    //xử lý khi ko cài đặt dịch vụ google
                    Toast.makeText(fragmentActivity, "Google Play Services must be installed.",
                            Toast.LENGTH_SHORT).show();
                    fragmentActivity.finish();
                }
            } else if (requestCode == 20) {
                CmdGoogle cmdGoogle = new CmdGoogle(fragmentActivity);
                cmdGoogle.handleResult(resultCode);
            } else if (requestCode == Constants.GOOGLE_IN_APP_BILLING_REQUEST_CODE) {
                CmdPayment cmdPayment = new CmdPayment(fragmentActivity);
                cmdPayment.handleResult(requestCode, resultCode, data);
            } else {
                Logger.i(TAG, "Main--------fragment.onActivityResult");
                if (requestCode != 20) {
                    FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
                    List<Fragment> list = fragmentManager.getFragments();

                    int i = 0;
                    while (i < list.size()) {
                        Fragment fragment = list.get(i);
                        String tag = fragment.getTag();
                        Logger.i(TAG, "Main--------fragment.onActivityResult: TAG:" + tag);
                        fragment.onActivityResult(requestCode, resultCode, data);
                        i++;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a value from 0 to 15 to its uppercase hex digit for bytesToHex.
     */
    protected static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Wraps the checked JSONException, which org.json throws for a null key or a non-finite
     * number, in a RuntimeException, so callers need no try block of their own.
     */
    private static void jsonPut(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * * socket send cmd
     */
    public void sendMessage() {
        // Sends {"cmd":"login","data":{"access_token":<token>}} and then starts the ping loop. It
        // is called from onConnect; when the socket is down it only logs.
        if (mIsConnected == true) {
            Logger.e(TAG, "isConnected!---------------------------");
            JSONObject dataObj = new JSONObject();
            jsonPut(dataObj, "access_token", Utils.getMaccessToken(fragmentActivity));
            JSONObject json = new JSONObject();
            jsonPut(json, "cmd", "login");
            jsonPut(json, "data", dataObj);
            Logger.e(TAG, "data send: cmd=login");
            client.send(json.toString());
            pingServer();
        } else {
            Logger.e(TAG, "generateInteval!---------------attempts--" + attempts);
        }

    }

    /*--- keep alive socket 30s---*/
    Runnable myTask = new Runnable() {
        public void run() {
            attempts++;
            pingServer();
        }
    };

    /**
     * Resets attempts to 1, then queues myTask 30 seconds ahead before sending a ping. myTask
     * calls pingServer again, so once started this repeats every 30 seconds until cancelSocket
     * or a disconnect removes the callback. mHandler is created only in createWebSocket, so this
     * must not run before it.
     */
    public void pingServer() {
        try {
            attempts = 1;
            // The next ping is queued before sending, so a send that throws still leaves the loop
            // running.
            mHandler.postDelayed(myTask, 30000);
            JSONObject json = new JSONObject();
            jsonPut(json, "cmd", "ping");
            jsonPut(json, "data", "");
            client.send(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only while connected: it closes the client and removes the pending ping. When the
     * socket is already down it does nothing.
     */
    public void cancelSocket() {
        Logger.e(TAG, "cancelSocket");
        try {
            if (mIsConnected == true) {
                Logger.e(TAG, "disconnect socket");
                client.disconnect();
                Logger.e(TAG, "removeCallbacks");
                mHandler.removeCallbacks(myTask);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Randomized exponential backoff. The ceiling is (2^attempts - 1) * 1000 ms, capped at 30000,
     * and the result is uniform in [0, ceiling). For attempts 1 the ceiling is 1000 ms, for 3 it
     * is 7000 ms, and for 5 it is 31000, which is capped to 30000.
     */
    protected static long generateInteval(double attempts) {
        double maxInterval = (Math.pow(2, attempts) - 1) * 1000;
        if (maxInterval > 30000)
            maxInterval = 30000;
        return (long) (Math.random() * maxInterval);
    }

    /**
     * Writes two uppercase hex digits per byte, high nibble first; for example, {0x0A, (byte)
     * 0xFF} gives "0AFF". An empty array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns a negative byte such as -1 into 255, so the shift and index
            // stay within 0 to 15.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * *
     * new socket
     */
    public void createWebSocket() {
        // Replaces mHandler and client on each call. Handler() binds to the calling thread's
        // Looper, so this must run on a thread that has one. The previous socket is not closed
        // here; onLoginSuccessful closes it first through stopServiceNotification.
        Logger.i(TAG, "createWebSocket");
        mHandler = new Handler();
        List<BasicNameValuePair> extraHeaders = Utils.extraHeaders(fragmentActivity);

        try {
            CookieManager cookieManager = CookieManager.getInstance();
            // Reads the same WebView cookie store that logout and onDestroy clear, so after either
            // one no session cookies are forwarded.
            String cookies = cookieManager.getCookie(Utils.getBaseDomain(fragmentActivity));
            if (!TextUtils.isEmpty(cookies)) {
                // Only cookies whose text contains "CALDAZA" are forwarded. Each is sent as its
                // own "Cookie" header in the form name:value, taken from the part before and after
                // the first "=". A cookie with no "=" throws here, and the catch below stops any
                // further cookies from being added.
                String[] cookieList = cookies.split("[;]");
                for (String cookie : cookieList) {
                    if (cookie.contains("CALDAZA")) {
                        // Only the parts before the first and second "=" are kept. "A=1;
                        // CALDAZA_S=xyz" yields one header, " CALDAZA_S:xyz" (the leading space is
                        // kept), and "CALDAZA=a=b" yields "CALDAZA:a".
                        String[] nameAndValue = cookie.split("[=]");
                        Logger.i(TAG, "add cookie:" + nameAndValue[0]);
                        extraHeaders.add(new BasicNameValuePair("Cookie", new StringBuilder().append(nameAndValue[0]).append(":").append(nameAndValue[1]).toString()));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // onConnect marks the link as up and sends the login command. onDisconnect clears the
        // flag, so sendMessage and cancelSocket act only while connected, and stops the ping.
        client = new WebSocketClient(URI.create(Constants.URL_WEBSOCKET_NTF), new WebSocketClient.Listener() {
            @Override
            public void onConnect() {
                Logger.i(TAG, "connect server.");
                mIsConnected = true;
                sendMessage();
            }

            @Override
            public void onMessage(String message) {
                Logger.d(TAG, String.format("Got string message! %s", message));

                try {
                    JSONObject obj = new JSONObject(message);
                    String cmd = obj.getString("cmd");
                    String data = obj.getString("data");
                    int notificationNumber = new JSONObject(data).getInt("nft");

                    Logger.i(TAG, "cmd-----" + cmd);
                    Logger.i(TAG, "data-----" + data);
                    Logger.i(TAG, "nft-----" + notificationNumber);

                    SharedPreferenceUtils.saveIntValue(fragmentActivity, "notificaton_number", notificationNumber);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onMessage(byte[] data) {
                Logger.d(TAG, String.format("Got binary message! %s", bytesToHex(data)));
            }

            @Override
            public void onDisconnect(int code, String reason) {
                Logger.i(TAG, "disconnect server.");
                mIsConnected = false;
                mHandler.removeCallbacks(myTask);
            }

            @Override
            public void onError(Exception error) {
                Logger.e(TAG, "Error!");

            }
        }, extraHeaders);
        client.connect();
    }


    /**
     * *
     * <p>
     * _ function use for report
     */
    @SuppressLint("NewApi")
    public void report() {
        // Opens the report dialog without checking for a token, and uses the platform fragment
        // manager instead of the support manager used by the other dialogs.
        Logger.i(TAG, "report----");
        FragmentReport fragmentReport = new FragmentReport();
        FragmentReport.getInstance(fragmentActivity, true);
        fragmentReport.show(fragmentActivity.getFragmentManager(), "TAG_FRAGMENT_REPORT");
    }

    /**
     * Exposed to the error page as "TryAgainInterface". tryAgain dismisses the dialog and restarts
     * the app's launch activity with FLAG_ACTIVITY_CLEAR_TOP, which closes the activities above
     * it. A missing launch intent throws, and the exception is only logged.
     */
    class TryAgainJavascriptInterface {
        @JavascriptInterface
        @SuppressLint("NewApi")
        public void tryAgain() {
            Logger.i(TAG, "---->tryAgain");
            try {
                mTryAgainDialog.dismiss();

                Intent i = fragmentActivity.getBaseContext().getPackageManager()
                        .getLaunchIntentForPackage(fragmentActivity.getBaseContext().getPackageName());
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                fragmentActivity.startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Show no network dialog.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void showNoNetworkDialog() {
        // Builds the retry dialog on the UI thread from the asset page mob-page-error.html, with
        // JavaScript enabled and the try-again bridge attached. If the asset cannot be read, the
        // method returns before any dialog is created. Each call makes a new dialog and overwrites
        // mTryAgainDialog.
        fragmentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    WebView webView = new WebView(fragmentActivity);
                    webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                    webView.setHorizontalScrollBarEnabled(false);
                    webView.setVerticalScrollBarEnabled(false);
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.addJavascriptInterface(new TryAgainJavascriptInterface(),
                            "TryAgainInterface");
                    webView.setWebChromeClient(new WebChromeClient());

                    try {
                        InputStream is = fragmentActivity.getAssets().open(
                                "mob-page-error.html");
                        String mPageErrorHtml = IOUtils.toString(is);
                        is.close();

                        // The reload placeholder becomes a javascript: link to tryAgain, and the
                        // button placeholder becomes the class name btnTryAgain.
                        mPageErrorHtml = mPageErrorHtml.replace("[RELOADLINK]",
                                "javascript:tryAgain()");
                        mPageErrorHtml = mPageErrorHtml.replace("[BUTTONSTYLE]", "btnTryAgain");
                        webView.loadDataWithBaseURL(null, mPageErrorHtml, "text/html", "utf-8",
                                null);
                        // Defines a global tryAgain that forwards to the Java bridge, giving the
                        // rewritten reload link something to call.
                        webView.loadUrl("javascript:" + "function tryAgain(){ TryAgainInterface.tryAgain(); }");
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }

                    mTryAgainDialog = new Dialog(fragmentActivity);
                    mTryAgainDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    mTryAgainDialog.setCancelable(true);
                    mTryAgainDialog.setContentView(webView);
                    mTryAgainDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                    mTryAgainDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends a fixed request to mobPaymentStartPayPal (1.23 USD, a fixed description, credit cards
     * accepted), so every call starts the same payment whatever the caller needs.
     */
    public void paypal() {
        String params = "{\"amount\": \"1.23\",\"currency\": \"USD\",\"description\": \"miêu tả về sản phẩm\",\"accept_credit_cards\": \"true\"}";
        JsHandler jsHandler = new JsHandler(fragmentActivity, null);
        jsHandler.mobPaymentStartPayPal(params);
    }
}
