/*
 * Bridges JavaScript in a WebView to native dialogs, form posts, preferences and PayPal checkout.
 * The page calls mobAppSDKexecute with a command name and a parameter string, and the method maps
 * the name onto the switchCommandJS enum and dispatches to a private handler here or to one of the
 * Cmd helper objects. Form commands split a URL-encoded string into a map, post it with DoPostTask
 * and block on the result, then post a Runnable to the UI thread that loads the returned HTML into
 * the same WebView. The activity, WebView, FragmentManager and PersistentConfig are static, so all
 * instances share whatever the most recent constructor stored, while the listeners and actionURL
 * belong to each instance.
 */
package vn.caldaza.javascript;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

import vn.caldaza.R;
import vn.caldaza.fragments.FragmentFB;
import vn.caldaza.fragments.FragmentLogin;
import vn.caldaza.fragments.FragmentModal;
import vn.caldaza.fragments.FragmentPayment;
import vn.caldaza.fragments.FragmentUpdateFB;
import vn.caldaza.service.ResService;
import vn.caldaza.utils.AppUtils;
import vn.caldaza.utils.Constants;
import vn.caldaza.utils.DeviceUtils;
import vn.caldaza.utils.DoPostTask;
import vn.caldaza.utils.Logger;
import vn.caldaza.utils.MyTaskParams;
import vn.caldaza.utils.PersistentConfig;
import vn.caldaza.utils.SharedPreferenceUtils;
import vn.caldaza.utils.Utils;

public class JsHandler {
    /**
     * Shared by all instances and overwritten by each constructor, so every handler and Runnable
     * loads pages into whichever WebView was passed last.
     */
    private static WebView webView;
    private static FragmentManager fragmentManager;
    private static String TAG = JsHandler.class.getSimpleName();
    /**
     * Static like the WebView and replaced by each constructor; it supplies the context for
     * preferences, toasts, posts, fragment lookups and runOnUiThread.
     */
    static FragmentActivity activity;
    /**
     * Holds the overlay inflated by showProcessing so hideProcessingDialog can detach it from its
     * parent later; it stays null until showProcessing runs.
     */
    static View processingView;
    /**
     * Target of the last form post, written by parseFormLogin, parseFormDashboard and
     * parseFormPayment and read by the Runnable that loads that post's reply. It keeps its
     * previous value, initially empty, when a form string carries no action field.
     */
    String actionURL = "";
    /**
     * Set true by mobLoginSuccess and never set back to false in this class; being static, it
     * reports a login seen through any instance.
     */
    private static boolean isLoginSuccess = false;

    /**
     * Stays null with the two-argument constructor; mobLoginSuccess calls it, and the login, modal
     * and update fragments receive it.
     */
    FragmentLogin.OnLoginListener onLoginListener;
    FragmentPayment.OnPayServerSideListener onPayListener;
    /**
     * Replaced by each constructor; LoginGuestTask calls setCookieToURLWebview on it for the guest
     * URL before loading the guest reply.
     */
    private static PersistentConfig persistentConfig;

    /**
     * These three strings are the typePay values mobPaymentStartMol routes on; any other value
     * shows the Error112 toast.
     */
    private static String typePay_pin = "pin";
    private static String typePay_wallet = "wallet";
    private static String typePay_easy2pay = "easy2pay";

    /**
     * Stores the activity and WebView in the static fields and takes the FragmentManager from that
     * activity. Both listeners stay null, so commands that pass them on hand out null.
     */
    @SuppressLint("NewApi")
    public JsHandler(FragmentActivity _activity, WebView _webView) {
        JsHandler.activity = _activity;
        JsHandler.webView = _webView;
        JsHandler.fragmentManager = activity.getSupportFragmentManager();
        persistentConfig = new PersistentConfig(activity);
    }

    /**
     * Like the basic constructor but also keeps the login listener, which mobLoginSuccess calls
     * after storing the session.
     */
    @SuppressLint("NewApi")
    public JsHandler(FragmentActivity _activity, WebView _webView,
                     FragmentLogin.OnLoginListener onLoginListener) {
        JsHandler.activity = _activity;
        JsHandler.webView = _webView;
        this.onLoginListener = onLoginListener;
        JsHandler.fragmentManager = activity.getSupportFragmentManager();
        persistentConfig = new PersistentConfig(activity);
    }

    /**
     * Keeps both listeners; only with this form does mobBuyCoin give FragmentPayment a non-null
     * pay listener.
     */
    @SuppressLint("NewApi")
    public JsHandler(FragmentActivity _activity, WebView _webView,
                     FragmentLogin.OnLoginListener onLoginListener,
                     FragmentPayment.OnPayServerSideListener onPayListener) {
        JsHandler.activity = _activity;
        JsHandler.webView = _webView;
        this.onLoginListener = onLoginListener;
        this.onPayListener = onPayListener;
        JsHandler.fragmentManager = activity.getSupportFragmentManager();
        persistentConfig = new PersistentConfig(activity);
    }

    /**
     * Reads the static flag, so the answer reflects mobLoginSuccess calls made through any
     * JsHandler, not only this one.
     */
    public boolean isCheckLogin(){
        return JsHandler.isLoginSuccess;
    }

    /**
     * Entry point exposed to page JavaScript. The WebView calls it on a background thread, which
     * is why handlers can block on DoPostTask.get() and must post view work with runOnUiThread.
     * The command must match an enum constant name exactly, including case.
     */
    @JavascriptInterface
    public void mobAppSDKexecute(String command, String params) {
        Logger.i(TAG, "command:" + command + "--params--" + params);
        Logger.i("params", params);

        // valueOf throws IllegalArgumentException for an unknown command and NullPointerException
        // for null, so such a call fails at this logging line, before any helper is built or any
        // handler runs.
        Logger.i(TAG,"--switchCommandJS--"+switchCommandJS.valueOf(command));
        // A fresh set of command helpers is built on every call, each given the current static
        // activity, and they are discarded when the call returns.
        CmdAppota cmdAppota = new CmdAppota(activity);
        CmdFB cmdFB = new CmdFB(activity);
        CmdGoogle cmdGoogle = new CmdGoogle(activity);
        CmdDashboard cmdDashboard = new CmdDashboard(activity);
        CmdPayment cmdPayment = new CmdPayment(activity);

        // Each case passes params through unchanged; mobAppInvite is the one case that also passes
        // the activity to its helper.
        switch (switchCommandJS.valueOf(command)){
            case mobLoginSuccess:
                mobLoginSuccess(params);
                break;
            case mobLoginStartFb:
                mobLoginStartFb(params);
                break;
            case mobFacebookForUpdate:
                mobFacebookForUpdate(params);
                break;
            case mobLoginGuest:
                mobLoginGuest(params);
                break;
            case mobOpenNews:
                mobOpenNews(params);
                break;
            case mobBuyCoin:
                mobBuyCoin(params);
                break;

            //FACEBOOK
            case mobOpenFanPage:
                cmdFB.mobOpenFanPage(params);
                break;
            case mobOpenGroup:
                cmdFB.mobOpenGroup(params);
                break;

            case mobOpenContact:
                cmdDashboard.mobOpenContact(params);
                break;
            case parseFormFB:
                parseFormFB(params);
                break;
            case mobPaymentStartIAP:
                cmdPayment.mobPaymentStartIAP(params);
                break;
            case mobPaymentSuccess:
                cmdPayment.mobPaymentSuccess(params);
                break;
            case mobOpenBrowser:
                cmdDashboard.mobOpenBrowser(params);
                break;
            case mobOpenModal:
                mobOpenModal(params);
                break;
            case parseFormPayment:
                parseFormPayment(params);
                break;
            case parseFormDashboard:
                parseFormDashboard(params);
                break;
            case parseFormLogin:
                parseFormLogin(params);
                break;
            case parseFormUpdateFB:
                parseFormUpdateFB(params);
                break;


            ///----------FACEBOOK-------------//
            case mobRequestFB:
                cmdFB.mobRequestFB(params);
                break;
            case mobAppInvite:
                cmdFB.updateView(params,activity);
                break;
            case mobGroupFB:
                cmdFB.mobGroupFB(params);
                break;


            case mobSendEmail:
                cmdDashboard.mobSendEmail(params);
                break;
            case mobSendSMS:
                cmdDashboard.mobSendSMS(params);
                break;


            ////----------APPOTA-----------////
            case mobAppotaSMS:
                cmdAppota.mobAppotaSMS(params);
                break;
            case mobAppotaBank:
                cmdAppota.mobAppotaBank(params);
                break;
            case mobAppotaCard:
                cmdAppota.mobAppotaCard(params);
                break;
            case mobAppotaApple:
                cmdAppota.mobAppotaApple(params);
                break;
            case mobAppotaPaypal:
                cmdAppota.mobAppotaPaypal(params);
                break;


                //// TWITTER
            case mobLoginStartTw:
                mobLoginStartTw(params);
                break;
            //FB
            case mobFacebookShare:
                cmdFB.mobFacebookShare(params);
                break;

            case mobGPlusShare:
                cmdGoogle.mobGPlusShare(params);
                break;
            case mobFacebookMessage:
                cmdFB.mobFacebookMessage(params);
                break;
            case mobPaymentStartPayPal:
                mobPaymentStartPayPal(params);
                break;
            case mobPaymentStartMol:
                mobPaymentStartMol(params);
                break;
        }
    }

    /**
     * Parses a JSON object whose fields are all optional, then needs typePay, referenceId,
     * currency and customerId before choosing a handler by typePay. For example typePay wallet
     * with referenceId r1, currency USD and customerId c1 reaches onWalletPay with amount 0 and a
     * null description, while the same object without customerId shows Error113 instead.
     */
    public void mobPaymentStartMol(String params) {
        Logger.i(TAG, "mobPaymentStartMol::params:" + params);
        JSONObject obj;
        try {
            obj = new JSONObject(params);
            String referenceId = null;
            int amount  = 0;
            String currencyCode  = null;
            String description= null;
            String customerId = null;
            String typePay= null;

            if (obj.has("referenceId")) {
                referenceId = obj.getString("referenceId");
            }

            if (obj.has("amount")) {
                // getInt throws JSONException for a value that cannot be read as an int, which
                // ends the method in the catch below with nothing shown to the user.
                amount = obj.getInt("amount");
            }

            if (obj.has("currency")) {
                currencyCode = obj.getString("currency");
            }

            if (obj.has("description")) {
                description = obj.getString("description");
            }

            if (obj.has("customerId")) {
                customerId = obj.getString("customerId");
            }
            if (obj.has("typePay")) {
                typePay = obj.getString("typePay");
            }
            if (typePay!=null && referenceId!=null && currencyCode!= null && customerId!=null){
                // The pin branch is the only one that receives no amount.
                if (typePay.equals(typePay_pin)){
                    onPinPay(referenceId,currencyCode,description,customerId);
                }else if (typePay.equals(typePay_wallet)){
                    onWalletPay(referenceId, amount,currencyCode,description,customerId);
                }else if (typePay.equals(typePay_easy2pay)){
                    onEasy2Pay(referenceId, amount,currencyCode,description,customerId);
                }else{
                    Utils.toast(activity, "Error112!");
                }
            }else{
                Utils.toast(activity, "Error113!");
            }

        } catch (JSONException e) {
            // Malformed params JSON is only logged; no toast appears.
            e.printStackTrace();
        }
    }

    private void onEasy2Pay(String referenceId, int amount,
                            String currencyCode, String description, String customerId) {

    }

    private void onWalletPay(String referenceId, int amount,
                             String currencyCode, String description, String customerId) {

    }

    private void onPinPay(String referenceId, String currencyCode,
                          String description, String customerId) {

    }

    /**
     * Copies every Bundle entry into a JSON object and posts it as transaction_receipt, with the
     * area and role IDs, to the receipt path on Utils.getBaseDomain. The processing overlay stays
     * up while it blocks on the reply, and any message field in the reply is toasted.
     */
    private void sendConfirmToPlfServer(Bundle resultdata) {
        Log.i(TAG, "Verify::sendConfirmToPlfServer:" + resultdata.toString());

        showProcessing();
        JSONObject json = new JSONObject();
        Set<String> keys = resultdata.keySet();
        for (String key : keys) {
            try {
                // A value that JSONObject.put rejects is logged and skipped while the remaining
                // keys are still copied.
                json.put(key, resultdata.get(key));
            } catch (JSONException e) {
                // Json exception
                e.printStackTrace();
            }
        }

        String confirm = json.toString();
        Log.i("showInfo11", "json.toString:" + json.toString());
        String urlClient = new StringBuilder().append(
                Utils.getBaseDomain(activity))
                .append(Constants.URL_MOL_RETRIEVE_RECEIPT).toString();

        HashMap<String, String> postParameters = new HashMap<String, String>();
        postParameters.put("transaction_receipt", confirm);
        postParameters.put("game_area_id", Utils.getAreaId(activity));
        postParameters.put("game_role_id", Utils.getRoleId(activity));
        DoPostTask task;
        ResService response = null;
        MyTaskParams params = null;
        String status, message;
        status = message = null;
        try {
            task = new DoPostTask(activity);
            params = new MyTaskParams(urlClient, postParameters);
            task.execute(params);
            // get() blocks the calling thread until DoPostTask finishes, so the overlay covers the
            // whole request.
            response = task.get();
            Log.i(TAG, "response:" + response.getResponseBody());

            message = null;

            // A reply body that is not valid JSON gets no toast; status is read only for the log
            // line.
            if (Utils.isJSONValid(response.getResponseBody())) {
                JSONObject obj = new JSONObject(response.getResponseBody());
                if (obj.has("message")) {
                    message = obj.getString("message");
                }
                if (obj.has("status")) {
                    status = obj.getString("status");
                }
                if (message != null) {
                    Utils.toast(activity, message);
                }

                Log.i(TAG, "status:" + status + "----message:" + message);
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Also reached after any of the three caught exceptions, so the overlay and the payment
        // dialog are removed even when the post fails.
        hideProcessingDialog();

    }

    private void showInfo(String con) {
        new AlertDialog.Builder(activity).setTitle("Payment Result")
                .setMessage(con).setPositiveButton("OK", null)
                .show();
    }

    /**
     * Starts PayPalService with the stored configuration through initPaypal before opening
     * PaymentActivity for a sale. All four fields are required; a missing one throws JSONException
     * and no payment screen opens, though the service start has already been attempted.
     */
    public void mobPaymentStartPayPal(String params) {
        initPaypal();
        Logger.i(TAG, "mobPaymentStartPayPal::params:" + params);

        JSONObject obj;
        try {
            obj = new JSONObject(params);

            double amount = obj.getDouble("amount");
            String currency = obj.getString("currency");
            String description = obj.getString("description");
            boolean accept_credit_cards = obj
                    .getBoolean("accept_credit_cards");

            Logger.i(TAG, "mobPaymentStartPayPal-amount:" + amount);
            Logger.i(TAG, "mobPaymentStartPayPal-currency" + currency);
            Logger.i(TAG, "mobPaymentStartPayPal-description" + description);
            Logger.i(TAG, "mobPaymentStartPayPal-accept_credit_cards"
                    + accept_credit_cards);

            // BigDecimal.valueOf uses the double's shortest decimal string, so an amount of 9.99
            // becomes exactly 9.99 rather than the long binary expansion new BigDecimal(double)
            // would give.
            PayPalPayment thingToBuy = new PayPalPayment(
                    BigDecimal.valueOf(amount),
                    currency, description,
                    PayPalPayment.PAYMENT_INTENT_SALE);

            Intent intent = new Intent(activity, PaymentActivity.class);
            intent.putExtra(PaymentActivity.EXTRA_PAYMENT, thingToBuy);
            // Request code 1 identifies this payment when the result returns to the activity's
            // onActivityResult.
            activity.startActivityForResult(intent, 1);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Reads the PayPal settings JSON saved under PAYPAL_INFO and starts PayPalService with a live
     * configuration built from it. Any exception is logged and swallowed, so a missing or
     * unreadable configuration simply leaves the service not started.
     */
    private void initPaypal() {
        Logger.i(TAG, "initPaypal");
        try {
            String paypalInfo = SharedPreferenceUtils.getStringValue(activity, "PAYPAL_INFO");
            try {
                // When the stored value is empty, AppUtils.onCreateApplication is called and the
                // key read again; the inner try keeps a failure there from skipping the validity
                // check below.
                if (TextUtils.isEmpty(paypalInfo)) {
                    Logger.i(TAG, "initPaypal:::call onCreateApplication");
                    AppUtils.onCreateApplication(activity.getApplicationContext());
                    paypalInfo = SharedPreferenceUtils.getStringValue(activity, "PAYPAL_INFO");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (Utils.isJSONValid(paypalInfo)) {
                JSONObject obj = new JSONObject(paypalInfo);
                String client_id_production = null;
                String privacy_url = null;
                String user_agreement_url = null;
                String merchant_name = null;
                boolean accept_credit_cards = false;

                // Every field is optional here; absent ones stay null, or false for
                // accept_credit_cards, and are passed into the configuration as they are.
                if (obj.has("client_id_production")) {
                    client_id_production = obj.getString("client_id_production");
                }

                if (obj.has("privacy_url")) {
                    privacy_url = obj.getString("privacy_url");
                }

                if (obj.has("user_agreement_url")) {
                    user_agreement_url = obj.getString("user_agreement_url");
                }
                if (obj.has("accept_credit_cards")) {

                    accept_credit_cards = obj
                            .getBoolean("accept_credit_cards");
                }

                String client_id_sandbox = null;
                if (obj.has("client_id_sandbox")) {
                    client_id_sandbox = obj.getString("client_id_sandbox");
                }
                if (obj.has("merchant_name")) {
                    merchant_name = obj.getString("merchant_name");
                }

                // Only the production client ID and the fixed live environment go into the
                // configuration.
                String client_id = client_id_production;
                String CONFIG_ENVIRONMENT;
                CONFIG_ENVIRONMENT = "live";
                Logger.i(TAG, "initPaypal- CONFIG_ENVIRONMENT: " + CONFIG_ENVIRONMENT.toString());

                // Without client_id_production no configuration is built and no service is
                // started.
                if (client_id != null) {
                    PayPalConfiguration config = new PayPalConfiguration()
                            .environment(CONFIG_ENVIRONMENT)
                            .clientId(client_id)
                            .merchantName(merchant_name)
                            .merchantPrivacyPolicyUri(Uri.parse(privacy_url))
                            .merchantUserAgreementUri(
                                    Uri.parse(user_agreement_url))
                            .acceptCreditCards(accept_credit_cards);

                    Intent intent = new Intent(activity,
                            PayPalService.class);

                    intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION,
                            config);
                    activity.startService(intent);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void mobLoginStartTw(String params) {
        Logger.i(TAG, "mobLoginStartTw:" + params);
    }

    /**
     * True only when url starts with BASE_URL_DOMAIN at a boundary: the url equals the base, the
     * base ends in a slash, or the next character is a slash, question mark or hash. With a
     * 10-character base, base plus /users checks index 10, finds a slash and passes, while base
     * plus abc finds a and fails. A null url, or a null or empty base, gives false.
     */
    private static boolean isBaseDomainUrl(String url) {
        String base = Constants.BASE_URL_DOMAIN;
        if (url == null || base == null || base.length() == 0 || !url.startsWith(base)) {
            return false;
        }
        if (url.length() == base.length() || base.endsWith("/")) {
            return true;
        }
        char next = url.charAt(base.length());
        return next == '/' || next == '?' || next == '#';
    }

    private static String domainActionUrl(String path) {
        return "http://" + Constants.DOMAIN_NAME
                + (path.startsWith("/") ? path : "/" + path);
    }

    /**
     * Turns a URL-encoded form string into POST fields, picks the target from its action field,
     * posts it, and loads the reply HTML into the WebView with actionURL as base.
     * SHARED_PREF_RESET_DB is set to TRUE first, before any parsing or network work.
     */
    private void parseFormLogin(String listparam) {
        SharedPreferenceUtils.saveStringValue(activity,"SHARED_PREF_RESET_DB","TRUE");
        Logger.i(TAG, "parseFormLogin:" + listparam);
        HashMap<String, String> postParameters = new HashMap<String, String>();
        // Each pair is split on the equals sign and gets a value only when exactly two pieces
        // result: a=b gives b, while a, a= and a=b=c all give an empty value. A later duplicate
        // name replaces the earlier one in the map, and an empty input yields one entry with an
        // empty name and value.
        String[] lstparams = listparam.split("&");
        for (String param : lstparams) {
            String name = param.split("=")[0];
            String value = "";

            if (param.split("=").length == 2) {
                value = Uri.decode(param.split("=")[1]);
            }
            // A base-domain URL is used as is, an empty value falls back to /users/login_email on
            // BASE_URL_DOMAIN, and anything else is treated as a path on DOMAIN_NAME.
            if (name.equals("action")) {
                if (isBaseDomainUrl(value)) {
                    Log.i(TAG, "action -> domain");
                    actionURL = value;
                } else {
                    if (Utils.isEmptyString(value)) {
                        Log.i(TAG, "action -> empty");
                        actionURL = new StringBuilder()
                                .append(Constants.BASE_URL_DOMAIN)
                                .append("/users/login_email").toString();
                    } else {
                        Log.i(TAG, "action -> no domain");
                        actionURL = domainActionUrl(value);
                    }

                }

            }
            // method and action are left out of the posted fields; method is only logged.
            if (name.equals("method") || name.equals("action")) {
                Log.i(TAG, name);
            } else {
                postParameters.put(name, value);
            }
        }

        DoPostTask task;
        ResService response;
        MyTaskParams params;
        try {
            task = new DoPostTask(activity);
            params = new MyTaskParams(actionURL, postParameters);
            task.execute(params);
            // Blocks the bridge thread until the post completes; the page is replaced only after
            // the reply arrives.
            response = task.get();
            // The WebView must be touched on the UI thread, so loading is posted there; the
            // Runnable reads actionURL when it runs, not when it is created.
            activity.runOnUiThread(new LoginShotTask(response
                    .getResponseBody()));
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same parsing and posting as parseFormLogin without the preference write; an empty action
     * falls back to /problems/report, and ReportShotTask loads the reply with actionURL as base.
     */
    private void parseFormDashboard(String listparam) {
        Logger.i(TAG, "parseFormDashboard:" + listparam);
        HashMap<String, String> postParameters = new HashMap<String, String>();
        String[] lstparams = listparam.split("&");
        for (String param : lstparams) {
            String name = param.split("=")[0];
            String value = "";

            if (param.split("=").length == 2) {
                value = Uri.decode(param.split("=")[1]);
            }
            if (name.equals("action")) {
                if (isBaseDomainUrl(value)) {
                    Log.i(TAG, "action -> domain");
                    actionURL = value;
                } else {
                    if (Utils.isEmptyString(value)) {
                        Log.i(TAG, "action -> empty");
                        actionURL = new StringBuilder()
                                .append(Constants.BASE_URL_DOMAIN)
                                .append("/problems/report").toString();
                    } else {
                        Log.i(TAG, "action -> no domain");
                        actionURL = domainActionUrl(value);
                    }

                }

            }
            if (name.equals("method") || name.equals("action")) {
                Log.i(TAG, name);
            } else {
                postParameters.put(name, value);
            }

        }

        DoPostTask task;
        ResService response;
        MyTaskParams params;
        try {
            task = new DoPostTask(activity);
            params = new MyTaskParams(actionURL, postParameters);
            task.execute(params);
            response = task.get();
            activity.runOnUiThread(new ReportShotTask(response
                    .getResponseBody()));
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

    }

    /**
     * Posts the form fields to the fixed /users/updateFromFacebook path on Utils.getBaseDomain,
     * ignoring any action value and leaving actionURL untouched; FacebookUpdateShotTask then loads
     * the reply with that same path as base.
     */
    private void parseFormUpdateFB(String listparam) {
        String urlClient = new StringBuilder().append(
                Utils.getBaseDomain(activity)).append(
                "/users/updateFromFacebook").toString();
        HashMap<String, String> postParameters = new HashMap<String, String>();
        String[] lstparams = listparam.split("&");
        for (String param : lstparams) {
            String name = param.split("=")[0];
            String value = "";
            // Same split rule as the other form parsers: only an exact name=value pair gets a
            // decoded value.
            if (param.split("=").length == 2)
                value = Uri.decode(param.split("=")[1]);
            if (name.equals("method") || name.equals("action")) {
                Log.i(TAG, name);
            } else {
                postParameters.put(name, value);
            }
        }

        DoPostTask task;
        ResService response;
        MyTaskParams params;
        try {
            task = new DoPostTask(activity);
            params = new MyTaskParams(urlClient, postParameters);
            task.execute(params);
            response = task.get();
            activity.runOnUiThread(new FacebookUpdateShotTask(response
                    .getResponseBody()));
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

    }

    /**
     * Toggles the dialog stored under TAG_FRAGMENT_UPDATE_FB using the UPDATEGUESTINDEX
     * preference. With no dialog present it writes NULL to that key and shows one. With a dialog
     * present it removes it, and unless the stored value is the literal UPDATEGUESTINDEX it shows
     * a fresh one on the UI thread, so after a first call has stored NULL a second call replaces
     * the dialog rather than only closing it.
     */
    @SuppressLint("NewApi")
    private void mobFacebookForUpdate(String params) {

        Fragment fremove = fragmentManager
                .findFragmentByTag("TAG_FRAGMENT_UPDATE_FB");
        String check = SharedPreferenceUtils.getStringValue(activity, "UPDATEGUESTINDEX");
        if (fremove != null) {
            Logger.i(TAG, "remove:" + check);
            fragmentManager.beginTransaction().remove(fremove).commit();
            if (!check.equals("UPDATEGUESTINDEX")) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // fremove is still the fragment found earlier, so this commits a second
                        // remove of that same fragment before the new dialog is shown.
                        if (fremove!=null){
                            Logger.i(TAG,"fremove ----->");
                            fragmentManager.beginTransaction().remove(fremove).commit();
                        }
                        Logger.i(TAG, "webView reload:" + check);
                        FragmentUpdateFB fragmentFB = new FragmentUpdateFB();
                        fragmentFB.setActivity(activity);
                        fragmentFB.getInstance(onLoginListener, false).show(
                                fragmentManager,
                                "TAG_FRAGMENT_UPDATE_FB");
                    }
                });
            }
        } else {
            Logger.i(TAG, "open");
            SharedPreferenceUtils.saveStringValue(activity, "UPDATEGUESTINDEX", "NULL");
            FragmentUpdateFB fragmentFB = new FragmentUpdateFB();
            fragmentFB.setActivity(activity);
            fragmentFB.getInstance(onLoginListener, false).show(
                    fragmentManager, "TAG_FRAGMENT_UPDATE_FB");
        }

    }

    /**
     * Reads the required url field and shows FragmentModal for it under TAG_FRAGMENT_MODAL; a
     * missing url or malformed JSON is logged and no modal opens. mobLoginSuccess removes this tag
     * again after a login.
     */
    @SuppressLint("NewApi")
    private void mobOpenModal(final String params) {
        Logger.i("--mobOpenModal--", params);
        try {
            JSONObject obj = new JSONObject(params);
            String url_modal = obj.getString("url");
            FragmentModal fragmentModal = FragmentModal.newInstance(activity, onLoginListener,
                    url_modal);

            fragmentModal.show(fragmentManager, "TAG_FRAGMENT_MODAL");

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Ignores params and, on the UI thread, loads /categories/index from Utils.getBaseDomain with
     * the extra headers from Utils.addHeader.
     */
    @SuppressLint("NewApi")
    private void mobOpenNews(String params) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(
                        new StringBuilder()
                                .append(Utils.getBaseDomain(activity))
                                .append("/categories/index").toString(),
                        Utils.addHeader(activity));
            }
        });

    }

    /**
     * Posts the device ID and a checksum of that ID joined with a fixed suffix, then hands the
     * reply HTML to LoginGuestTask on the UI thread; params is not read.
     */
    private void mobLoginGuest(final String params) {
        Logger.i(TAG, "mobLoginGuest:");

        String mac_address = DeviceUtils.getUniqueDeviceID(activity);
        String key = DeviceUtils.getSHACheckSum(mac_address + "abc");
        String urlClient = new StringBuilder().append(
                Utils.getBaseDomain(activity)).append(
                "/users/reveiceMacAddress").toString();

        HashMap<String, String> postParameters = new HashMap<String, String>();
        postParameters.put("mac_address", mac_address);
        postParameters.put("key", key);

        DoPostTask task;
        ResService response;
        MyTaskParams myparams;
        try {
            task = new DoPostTask(activity);
            myparams = new MyTaskParams(urlClient, postParameters);
            task.execute(myparams);
            response = task.get();
            activity.runOnUiThread(new LoginGuestTask(response
                    .getResponseBody()));
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes any fragment already under TAG_FRAGMENT_LOGIN_FB, then shows a new FragmentFB under
     * that tag with the login listener; params is not read.
     */
    @SuppressLint("NewApi")
    private void mobLoginStartFb(final String params) {
        Fragment fremove = fragmentManager
                .findFragmentByTag("TAG_FRAGMENT_LOGIN_FB");
        if (fremove != null) {
            Logger.i(TAG, "TAG_FRAGMENT_LOGIN_FB remove----");
            fragmentManager.beginTransaction().remove(fremove).commit();
        }
        FragmentFB fragmentFB = new FragmentFB();
        fragmentFB.setActivity(activity);
        fragmentFB.getInstance(onLoginListener, false).show(fragmentManager,
                "TAG_FRAGMENT_LOGIN_FB");

    }

    /**
     * Shows FragmentPayment under TAG_FRAGMENT_PAYMENT with the pay listener, which is non-null
     * only through the four-argument constructor; hideProcessingDialog removes this same tag.
     */
    @SuppressLint("NewApi")
    private void mobBuyCoin(String params) {
        FragmentPayment fragmentPayment = new FragmentPayment();
        fragmentPayment.getNewIntance(onPayListener, activity, "");

        fragmentPayment.show(fragmentManager, "TAG_FRAGMENT_PAYMENT");

    }

    /**
     * Same flow as parseFormDashboard, with /payments/thecaonl as the empty-action fallback and
     * PaymentShotTask loading the reply.
     */
    private void parseFormPayment(String listparam) {
        HashMap<String, String> postParameters = new HashMap<String, String>();
        String[] lstparams = listparam.split("&");
        for (String param : lstparams) {
            String name = param.split("=")[0];
            String value = "";

            if (param.split("=").length == 2) {
                value = Uri.decode(param.split("=")[1]);
            }
            if (name.equals("action")) {
                if (isBaseDomainUrl(value)) {
                    Log.i(TAG, "action -> domain");
                    actionURL = value;
                } else {
                    if (Utils.isEmptyString(value)) {
                        Log.i(TAG, "action -> empty");
                        actionURL = new StringBuilder()
                                .append(Constants.BASE_URL_DOMAIN)
                                .append("/payments/thecaonl").toString();
                    } else {
                        Log.i(TAG, "action -> no domain");
                        actionURL = domainActionUrl(value);
                    }

                }

            }
            if (name.equals("method") || name.equals("action")) {
                Log.i(TAG, name);
            } else {
                postParameters.put(name, value);
            }

        }

        DoPostTask task;
        ResService response;
        MyTaskParams params;
        try {
            task = new DoPostTask(activity);
            params = new MyTaskParams(actionURL, postParameters);
            task.execute(params);
            response = task.get();
            activity.runOnUiThread(new PaymentShotTask(response
                    .getResponseBody()));
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

    }

    /**
     * Posts the fields to the fixed /users/facebook_register path, ignoring action and leaving
     * actionURL untouched; FacebookRegisterShotTask loads the reply with that path as base.
     */
    private void parseFormFB(String listparam) {
        String urlClient = new StringBuilder().append(
                Utils.getBaseDomain(activity)).append(
                "/users/facebook_register").toString();
        HashMap<String, String> postParameters = new HashMap<String, String>();
        String[] lstparams = listparam.split("&");
        for (String param : lstparams) {
            String name = param.split("=")[0];
            String value = "";
            if (param.split("=").length == 2)
                value = Uri.decode(param.split("=")[1]);
            if (name.equals("method") || name.equals("action")) {
                Log.i(TAG, name);
            } else {
                postParameters.put(name, value);
            }
        }

        DoPostTask task;
        ResService response;
        MyTaskParams params;
        try {
            task = new DoPostTask(activity);
            params = new MyTaskParams(urlClient, postParameters);
            task.execute(params);
            response = task.get();
            activity.runOnUiThread(new FacebookRegisterShotTask(response
                    .getResponseBody()));
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the four login-related dialogs by tag, stores the session from params and notifies
     * the listener, then greets the user and saves the login on the UI thread. params must hold
     * User as a JSON string containing username and account_id, plus maccess_token and
     * token_expire.
     */
    @SuppressLint("NewApi")
    private void mobLoginSuccess(final String params) {

        // Set before any parsing, so the flag stays true even if the JSON below is rejected.
        isLoginSuccess = true;
        try {
            Fragment fremove = fragmentManager
                    .findFragmentByTag("TAG_FRAGMENT_LOGIN");
            if (fremove != null) {
                Logger.i(TAG, "TAG_FRAGMENT_LOGIN remove----");
                fragmentManager.beginTransaction().remove(fremove).commit();
            }
            fremove = fragmentManager
                    .findFragmentByTag("TAG_FRAGMENT_LOGIN_FB");
            if (fremove != null) {
                Logger.i(TAG, "TAG_FRAGMENT_LOGIN_FB remove----");
                fragmentManager.beginTransaction().remove(fremove).commit();
            }
            fremove = fragmentManager
                    .findFragmentByTag("TAG_FRAGMENT_UPDATE_FB");
            if (fremove != null) {
                Logger.i(TAG, "TAG_FRAGMENT_UPDATE_FB remove----");
                fragmentManager.beginTransaction().remove(fremove).commit();
            }
            fremove = fragmentManager
                    .findFragmentByTag("TAG_FRAGMENT_MODAL");
            if (fremove != null) {
                Logger.i(TAG, "TAG_FRAGMENT_MODAL remove----");
                fragmentManager.beginTransaction().remove(fremove).commit();
            }

            Logger.i(TAG, "mobLoginSuccess-----------" + params);
            JSONObject obj = new JSONObject(params);

            // The writes happen one at a time: if maccess_token is missing, the user info is
            // already saved but the token and expiry are not, and the JSONException then skips the
            // listener and the greeting.
            SharedPreferenceUtils.saveStringValue(activity,
                    "caldaza_user_info", obj.getString("User"));
            SharedPreferenceUtils.saveStringValue(activity, "caldaza_maccess_token", obj.getString("maccess_token"));
            SharedPreferenceUtils.saveStringValue(activity, "caldaza_token_expire", obj.getString("token_expire"));

            String jsonUserInfo = obj.getString("User");
            JSONObject mUserInfo;
            mUserInfo = new JSONObject(jsonUserInfo);
            final String username = mUserInfo.getString("username");

            String accID = mUserInfo.getString("account_id");

            // Needs a non-null onLoginListener, which only the three- and four-argument
            // constructors provide; the token passed is read back through Utils.getMaccessToken
            // after the save above.
            onLoginListener.onLoginSuccessful(accID, Utils.getMaccessToken(activity));

            Logger.i(TAG, "say hello-----------" + username + "---accID:"
                    + accID);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.i(TAG, "showHelloDialog------");
                    Utils.showHelloDialog(activity, username);
                    Logger.i(TAG, "saveLogin----");
                    // saveLogin reports success as the string true; any other result is only
                    // logged.
                    String saved = Utils.saveLogin(activity);
                    Logger.i(TAG, "saveLogin---result:" + saved);

                    if (!saved.equals("true")) {
                        Logger.d(TAG, "ERROR: saveLogin----------" + saved);
                    }

                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Detaches the processing overlay on the UI thread and, directly on the calling thread,
     * removes the TAG_FRAGMENT_PAYMENT dialog if one is present.
     */
    @SuppressLint("NewApi")
    private static void hideProcessingDialog() {
        Logger.i(TAG, "hideProcessingDialog");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (processingView != null) {
                    ((ViewGroup) processingView.getParent())
                            .removeView(processingView);
                }
            }
        });

        Logger.i(TAG, "TAG_FRAGMENT_PAYMENT close");
        // This local looks the manager up again from the static activity and shadows the static
        // field of the same name.
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        Fragment fremove = fragmentManager
                .findFragmentByTag("TAG_FRAGMENT_PAYMENT");
        if (fremove != null) {
            fragmentManager.beginTransaction().remove(fremove).commit();
        }

    }

    /**
     * Inflates the processing layout, starts the rotate_spinner animation on its progress view and
     * top_in on the whole overlay, and adds it over the activity's content view. Each call
     * inflates a new overlay and replaces the processingView reference that hideProcessingDialog
     * removes.
     */
    private static void showProcessing() {
        Logger.i(TAG, "showProcessing");
        ViewGroup rootView = (ViewGroup) activity
                .findViewById(android.R.id.content);
        LayoutInflater inflater = LayoutInflater.from(activity);
        processingView = inflater.inflate(R.layout.layout_processing, null);
        View pb_loading = processingView
                .findViewById(R.id.pb_loading);
        pb_loading.startAnimation(AnimationUtils.loadAnimation(activity,
                R.anim.rotate_spinner));
        processingView.startAnimation(AnimationUtils.loadAnimation(activity,
                R.anim.top_in));

        rootView.addView(processingView);
    }

    /**
     * Command names the page may send; mobAppSDKexecute resolves the string with valueOf, so each
     * constant name is the exact spelling the page must use.
     */
    private enum switchCommandJS {
        mobLoginSuccess,
        mobUpdatedSuccess,
        mobLoginStartFb,
        mobFacebookForUpdate,
        mobLoginGuest,
        mobOpenNews,
        mobBuyCoin,
        mobOpenFanPage,
        mobOpenGroup,
        mobOpenContact,
        parseFormFB,
        mobPaymentStartIAP,
        mobPaymentSuccess,
        mobOpenBrowser,
        mobOpenModal,
        parseFormPayment,
        parseFormDashboard,
        parseFormLogin,
        parseFormUpdateFB,
        mobRequestFB,
        mobAppInvite,
        mobGroupFB,
        mobSendEmail,
        mobSendSMS,
        mobAppotaSMS,
        mobAppotaBank,
        mobAppotaCard,
        mobAppotaApple,
        mobAppotaPaypal,
        mobLoginStartTw,
        mobFacebookShare,
        mobGPlusShare,
        mobFacebookMessage,
        mobPaymentStartPayPal,
        mobPaymentStartMol
    }

    /**
     * Carries one reply body to the UI thread and loads it as HTML with actionURL as base, so
     * relative links and form actions in the reply resolve against the posted URL. As an inner
     * class it reads actionURL from the JsHandler that created it; any exception is logged.
     */
    class ReportShotTask implements Runnable {
        String response;

        ReportShotTask(String s) {
            this.response = s;
        }

        @Override
        public void run() {
            try {
                webView.loadDataWithBaseURL(actionURL,
                        response, "text/html", "utf-8", null);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same loading as ReportShotTask, queued by parseFormLogin.
     */
    class LoginShotTask implements Runnable {
        String response;

        LoginShotTask(String s) {
            this.response = s;
        }

        @Override
        public void run() {
            try {
                webView.loadDataWithBaseURL(actionURL, response,
                        "text/html", "utf-8", null);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same loading as ReportShotTask, queued by parseFormPayment.
     */
    class PaymentShotTask implements Runnable {
        String response;

        PaymentShotTask(String s) {
            this.response = s;
        }

        @Override
        public void run() {
            try {
                webView.loadDataWithBaseURL(actionURL, response,
                        "text/html", "utf-8", null);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the registration reply with the fixed /users/facebook_register path as base,
     * independent of actionURL.
     */
    class FacebookRegisterShotTask implements Runnable {
        String response;

        FacebookRegisterShotTask(String s) {
            this.response = s;
        }

        @Override
        public void run() {
            try {
                webView.loadDataWithBaseURL(new StringBuilder().append(
                        Utils.getBaseDomain(activity)).append(
                        "/users/facebook_register").toString(), response,
                        "text/html", "UTF-8", null);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets SHARED_PREF_RESET_DB to TRUE, the same flag parseFormLogin sets before posting, and
     * only then loads the update reply.
     */
    class FacebookUpdateShotTask implements Runnable {
        String response;

        FacebookUpdateShotTask(String s) {
            this.response = s;
        }

        @Override
        public void run() {
            try {
                SharedPreferenceUtils.saveStringValue(activity, "SHARED_PREF_RESET_DB", "TRUE");
                Logger.i(TAG, "response----:" + response);
                webView.loadDataWithBaseURL(new StringBuilder().append(
                        Utils.getBaseDomain(activity)).append(
                        "/users/updateFromFacebook").toString(), response,
                        "text/html", "UTF-8", null);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Calls setCookieToURLWebview for the guest URL before loading the reply, so the cookie step
     * runs first; both steps build the same URL from Utils.getBaseDomain.
     */
    class LoginGuestTask implements Runnable {
        String response;

        LoginGuestTask(String s) {
            this.response = s;
        }

        @Override
        public void run() {
            try {
                persistentConfig.setCookieToURLWebview(new StringBuilder()
                        .append(Utils.getBaseDomain(activity))
                        .append("/users/reveiceMacAddress").toString());

                webView.loadDataWithBaseURL(new StringBuilder().append(
                                Utils.getBaseDomain(activity))
                                .append("/users/reveiceMacAddress").toString(),
                        response, "text/html", "utf-8", null);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
