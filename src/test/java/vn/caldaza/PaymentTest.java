/*
 * Exercises the payment screen and each payment route the page can start: card forms, Appota
 * cards, order results, Google Play billing, PayPal and MOL. Every test opens the screen for a
 * user whose token and user info are already in preferences. It then drives the page through
 * mobAppSDKexecute and checks server requests, dialogs, toasts and the MainActivity and
 * FragmentPayment log lines. Google Play and PayPal are answered by building their screens from
 * the intents the SDK starts and delivering each screen's result back to the activity. The billing
 * service and PaymentActivity report unpaid unless a test switches them to paid before starting.
 */
package vn.caldaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.PurchaseActivity;
import com.bravitia.sobvn.Host;
import com.bravitia.sobvn.WithPlatform;
import com.bravitia.sobvn.MainActivity;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.torratra.lib.MobHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import platform.PlatformServer;
import vn.caldaza.fragments.FragmentPayment;
import vn.caldaza.javascript.JsHandler;
import vn.caldaza.utils.Constants;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends WithPlatform {
    private static final String BASE = Constants.BASE_URL_DOMAIN;
    /** A new process: no billing helper yet, and the store and PayPal answer unpaid. */
    @Before
    public void freshProcess() {
        // The billing helper, its init flag and the pending purchase list are static, so each test
        // resets them. Otherwise a helper set up by an earlier test would be reused.
        ReflectionHelpers.setStaticField(FragmentPayment.class, "mIabHelper", null);
        ReflectionHelpers.setStaticField(FragmentPayment.class, "isIabHelperInit", false);
        ReflectionHelpers.setStaticField(FragmentPayment.class, "listPendingPurchases", new ArrayList<String>());
        InAppBillingService.answerPaid(false);
        PaymentActivity.answerPaid(false);
    }

    /** A user who logged in through the login page earlier, with the payment screen open. */
    private static MainActivity paymentScreen(String name) {
        // The token and user info are written before launch so the SDK starts signed in, and
        // MobHelper.pay() opens the payment screen directly.
        Host.sdkPreferences().edit().putString("caldaza_maccess_token", platform.account(name))
                .putString("caldaza_user_info", "{\"username\":\"" + name + "\",\"account_id\":\"" + platform.accountId(name) + "\"}")
                .commit();
        MainActivity activity = Host.launch().get();
        MobHelper.pay();
        Host.idle();
        return activity;
    }

    private static JsHandler page(MainActivity activity) {
        return Screens.page(Screens.webView(Screens.shown(activity, "TAG_FRAGMENT_PAYMENT")));
    }

    @Test
    public void paymentScreenShowsThePayPageWithBackStackAndPostsTheCardFormThroughParseFormPayment() {
        MainActivity activity = paymentScreen("rita");
        Fragment payment = Screens.shown(activity, "TAG_FRAGMENT_PAYMENT");
        WebView web = Screens.webView(payment);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The payment page is opened at the pay URL with its state parameter.
        assertEquals(BASE + "/payments/pay?state=", shadowOf(web).getLastLoadedUrl());

        client.onPageStarted(web, BASE + "/payments/pay?state=", null);
        // After moving from the pay page to history, the back arrow appears, and clicking it
        // reloads the pay page.
        client.onPageStarted(web, BASE + "/payments/history", null);
        assertEquals(View.VISIBLE, payment.getView().findViewById(R.id.img_back).getVisibility());
        payment.getView().findViewById(R.id.img_back).performClick();
        assertEquals(BASE + "/payments/pay?state=", shadowOf(web).getLastLoadedUrl());

        // As with the login form, the action gives the endpoint and the other pairs become fields.
        // The server's answer, which echoes the serial, is shown in the page.
        page(activity).mobAppSDKexecute("parseFormPayment", "&action=" + BASE + "/payments/thecaonl&card_type=VTT&serial=1234&pin=5678");
        PlatformServer.Request card = Host.last(platform.requests("/payments/thecaonl"));
        assertEquals("1234", card.form.get("serial"));
        assertTrue(Screens.shownData(web).contains("1234"));
    }

    @Test
    public void buyCoinFromThePageOpensPaymentAndAnAppotaCardWithAllFieldsClosesIt() {
        MainActivity activity = paymentScreen("sam");
        // The payment screen is closed first, so its reappearance after mobBuyCoin shows that the
        // dashboard opened it.
        Screens.shown(activity, "TAG_FRAGMENT_PAYMENT").getView().findViewById(R.id.img_close).performClick();
        Host.idle();
        MobHelper.dashboard();
        Host.idle();
        Screens.page(Screens.webView(Screens.shown(activity, "TAG_FRAGMENT_DASHBOARD"))).mobAppSDKexecute("mobBuyCoin", "");
        Host.idle();
        assertNotNull(Screens.shown(activity, "TAG_FRAGMENT_PAYMENT"));

        // With only state and target the screen stays open. Adding description closes it, so all
        // three fields are needed.
        page(activity).mobAppSDKexecute("mobAppotaCard", "{\"state\":\"s\",\"target\":\"t\"}");
        Host.idle();
        assertNotNull(Screens.shown(activity, "TAG_FRAGMENT_PAYMENT"));
        page(activity).mobAppSDKexecute("mobAppotaCard", "{\"state\":\"s\",\"target\":\"t\",\"description\":\"d\"}");
        Host.idle();
        assertNull(Screens.shown(activity, "TAG_FRAGMENT_PAYMENT"));
    }

    /** The game's listener finishes a paid order after 3 s: processing hidden and payment closed again. */
    private static void waitForTheGameToFinishTheOrder() throws Exception {
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Two hideProcessingDialog lines are required, so a single hide does not end the
                // wait.
                return Collections.frequency(Host.logs("FragmentPayment"), "hideProcessingDialog") >= 2;
            }
        });
    }

    /**
     * Builds an order result with fixed ids. Status "0" is treated as paid and "1" as failed by
     * the tests below.
     */
    private static String order(String status) {
        return "{\"status\":\"" + status + "\",\"user_id\":\"100001\",\"order_id\":\"ORD-9\",\"order_product\":\"gem100\","
                + "\"details\":\"100 gems\",\"time\":\"1765500000\"}";
    }

    @Test
    public void paidOrderShowsProcessingTellsTheGameAndClosesThePayment() throws Exception {
        MainActivity activity = paymentScreen("tom");

        page(activity).mobAppSDKexecute("mobPaymentSuccess", order("0"));
        Host.idle();

        // The game's success callback is logged with the user and order ids taken from the order
        // JSON.
        assertTrue(Host.logs("MainActivity").toString().contains("onPaySuccessful : userId=100001;orderId=ORD-9"));
        assertTrue(Host.logs("FragmentPayment").contains("showProcessing"));
        waitForTheGameToFinishTheOrder();
        assertNull(Screens.shown(activity, "TAG_FRAGMENT_PAYMENT"));
        // After the order finishes, the payment screen is closed and the loading view is gone.
        assertNull(activity.findViewById(R.id.pb_loading));
    }

    @Test
    public void orderWithAnotherStatusFailsAndAnUnreadableOneIsIgnored() {
        JsHandler page = page(paymentScreen("uma"));

        // Input that is not JSON reports nothing, not even a failure. A readable order with status
        // "1" reports onPayFailed and never onPaySuccessful.
        page.mobAppSDKexecute("mobPaymentSuccess", "not json");
        Host.idle();
        assertFalse(Host.logs("MainActivity").contains("onPayFailed"));
        page.mobAppSDKexecute("mobPaymentSuccess", order("1"));
        Host.idle();
        assertTrue(Host.logs("MainActivity").contains("onPayFailed"));
        assertFalse(Host.logs("MainActivity").toString().contains("onPaySuccessful"));
    }

    @Test
    public void googlePurchaseWithoutGooglePlayAlertsAndReportsFailure() {
        MainActivity activity = paymentScreen("vic");

        page(activity).mobAppSDKexecute("mobPaymentStartIAP", "{\"product_id\":\"gem100\"}");
        Host.idle();

        // Without the store package, billing setup fails. An alert whose message starts with the
        // setup problem is shown, and the game is told of the failure.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Problem setting up In-app Billing"));
        assertTrue(Host.logs("MainActivity").contains("onPayFailed"));
    }

    /** The device gets Google Play and its billing service. */
    private static void installGooglePlay() {
        // Registers the store package, a service answering the billing bind action, and the binder
        // of a real InAppBillingService. When the SDK binds, it then talks to that service.
        Host.install("com.android.vending");
        ComponentName billing = new ComponentName("com.android.vending", InAppBillingService.class.getName());
        shadowOf(Host.app().getPackageManager()).addServiceIfNotPresent(billing);
        shadowOf(Host.app().getPackageManager()).addIntentFilterForService(billing,
                new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        IBinder binder = Robolectric.buildService(InAppBillingService.class).create().get().onBind(new Intent());
        shadowOf(Host.app()).setComponentNameAndServiceForBindService(billing, binder);
    }

    /** Google Play's purchase screen for the purchase flow started, and its answer delivered as Android does. */
    private static void answerPurchase(MainActivity activity) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // The request code must be the billing one, or the activity would not route the result to
        // the purchase flow.
        assertEquals(Constants.GOOGLE_IN_APP_BILLING_REQUEST_CODE, request.requestCode);
        Intent buy = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        ActivityController<PurchaseActivity> screen = Robolectric.buildActivity(PurchaseActivity.class, buy).create();
        // The result is handed straight to onActivityResult with the code and data that the
        // purchase screen set when created from the saved intent.
        activity.onActivityResult(request.requestCode, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
    }

    @Test
    public void googlePurchaseCancelledReportsNothing() throws Exception {
        installGooglePlay();
        MainActivity activity = paymentScreen("wes");

        page(activity).mobAppSDKexecute("mobPaymentStartIAP", "{\"product_id\":\"gem100\"}");
        Host.idle();
        answerPurchase(activity);
        // The pause gives background billing work time to run. Without it, the "nothing happened"
        // assertions could pass before any late failure or receipt request appeared.
        Thread.sleep(200);
        Host.idle();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(Host.logs("MainActivity").contains("onPayFailed"));
        assertTrue(platform.requests("/payments/googleRetrieveReceipt.json").isEmpty());
    }

    @Test
    public void googlePurchasePaidIsConsumedAndItsReceiptBecomesThePaymentResult() throws Exception {
        installGooglePlay();
        InAppBillingService.answerPaid(true);
        MainActivity activity = paymentScreen("xia");

        page(activity).mobAppSDKexecute("mobPaymentStartIAP", "{\"product_id\":\"gem500\"}");
        Host.idle();
        answerPurchase(activity);
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Host.logs("MainActivity").toString().contains("orderProduct=gem500");
            }
        });

        PlatformServer.Request receipt = Host.last(platform.requests("/payments/googleRetrieveReceipt.json"));
        // The purchase data is embedded in the receipt as a JSON string, so its quotes arrive
        // escaped (\"productId\"). The user object is plain JSON.
        assertTrue(receipt.form.get("transaction_receipt").contains("\\\"productId\\\":\\\"gem500\\\""));
        assertTrue(receipt.form.get("transaction_receipt").contains("\"user\":{\"username\":\"xia\""));
        waitForTheGameToFinishTheOrder();
    }

    @Test
    public void payPalPaymentConfiguresTheServiceAndPostsTheConfirmedReceiptForTheAskedAmount() throws Exception {
        PaymentActivity.answerPaid(true);
        MainActivity activity = paymentScreen("yan");

        page(activity).mobAppSDKexecute("mobPaymentStartPayPal",
                "{\"amount\":1.99,\"currency\":\"USD\",\"description\":\"gem100\",\"accept_credit_cards\":\"true\"}");

        Intent service = shadowOf(Host.app()).getNextStartedService();
        // Other services may have been started before PayPal's, so started intents are skipped
        // until PayPal's own appears.
        while (!service.getComponent().getClassName().equals(PayPalService.class.getName())) {
            service = shadowOf(Host.app()).getNextStartedService();
        }
        assertNotNull(service.getSerializableExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION));
        Intent pay = shadowOf(activity).peekNextStartedActivityForResult().intent;
        // PaymentActivity, built from the SDK's intent with answerPaid(true), sets a paid result.
        // That result is delivered back as if the screen had closed.
        ActivityController<PaymentActivity> screen = Robolectric.buildActivity(PaymentActivity.class, pay).create();
        shadowOf(activity).receiveResult(pay, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
        Host.idle();

        PlatformServer.Request receipt = Host.last(platform.requests(Constants.URL_PAYPAL_RETRIEVE_RECEIPT));
        // The posted receipt must carry the asked description and amount, the amount written as
        // the string "1.99".
        assertTrue(receipt.form.get("transaction_receipt").contains("\"short_description\": \"gem100\""));
        assertTrue(receipt.form.get("transaction_receipt").contains("\"amount\": \"1.99\""));
        assertTrue(Host.logs("MainActivity").toString().contains("orderProduct=gem100"));
        waitForTheGameToFinishTheOrder();
    }

    @Test
    public void molPaymentChecksItsArguments() {
        JsHandler page = page(paymentScreen("abe"));
        String arguments = "\"referenceId\":\"R1\",\"amount\":100,\"currency\":\"MYR\",\"customerId\":\"C1\"";

        // Full arguments with typePay "bank" produce the toast "Error112!", and missing fields
        // with typePay "pin" produce "Error113!".
        page.mobAppSDKexecute("mobPaymentStartMol", "{" + arguments + ",\"typePay\":\"bank\"}");
        Host.idle();
        assertEquals("Error112!", ShadowToast.getTextOfLatestToast());
        page.mobAppSDKexecute("mobPaymentStartMol", "{\"referenceId\":\"R1\",\"typePay\":\"pin\"}");
        Host.idle();
        assertEquals("Error113!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void payPalCancelIsOnlyLogged() {
        MainActivity activity = paymentScreen("zoe");
        // Starts PayPal through the SDK instance held in MobHelper's static field, without going
        // through the page.
        ReflectionHelpers.<vn.caldaza.CaldaZaSDK>getStaticField(MobHelper.class, "caldaZaSDK").paypal();

        Intent pay = shadowOf(activity).peekNextStartedActivityForResult().intent;
        ActivityController<PaymentActivity> screen = Robolectric.buildActivity(PaymentActivity.class, pay).create();
        // With answerPaid(false) from the setup, PaymentActivity reports cancelled, which the test
        // confirms before delivering it.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen.get()).getResultCode());
        shadowOf(activity).receiveResult(pay, Activity.RESULT_CANCELED, null);
        Host.idle();

        // A cancel is only logged. The payment screen stays open and nothing else is expected.
        assertTrue(Host.logs("FragmentPayment").contains("The user canceled."));
        assertNotNull(Screens.shown(activity, "TAG_FRAGMENT_PAYMENT"));
    }
}
