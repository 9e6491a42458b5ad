/*
 * startSetup must report success before any other call, because every binder call goes through the
 * service field, which is null until the connection arrives and again after a disconnect. A
 * purchase takes two steps: launchPurchaseFlowWithRetry keeps the request code and listener and
 * opens Google Play's screen, and the activity must then pass its result to handleActivityResult,
 * which delivers it exactly once. queryInventoryAsync and consumeAsync make their binder calls on
 * a new thread each and post the outcome through a handler on the main looper. Setup results come
 * from the service connection callback, and failures when starting a purchase reach the listener
 * directly from the calling method.
 */
package vn.caldaza.utils.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

import vn.caldaza.utils.Logger;

/**
 * Google Play in-app billing (API 3, "inapp" items) through Google Play's billing service: setup,
 * purchase flow for result, owned purchases and consumption. Results reach the listeners on the
 * main thread. Purchase signatures go to the platform with the receipt and are checked there.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    /**
     * Google Play's own response codes that this class checks for; 0 means success.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    /**
     * This helper's own codes are negative, so they never clash with Google Play's non-negative
     * codes.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_MISSING_TOKEN = -1007;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    private final Context context;
    /**
     * Bound to the main looper, so results from the worker threads reach their listeners on the
     * main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Every binder call below goes through this field. It is set in onServiceConnected and cleared
     * in onServiceDisconnected.
     */
    private IInAppBillingService service;
    /**
     * Holds the pending purchase. handleActivityResult accepts only this request code, and only
     * while the listener is set.
     */
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context keeps the service binding independent of any single activity.
        context = ctx.getApplicationContext();
    }

    /**
     * Binds Google Play's billing service; a device without it, or without "inapp" billing API 3,
     * fails the setup.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // Checking for the billing service before binding makes a device without Google Play's
        // service fail at once, instead of waiting for a connection that never comes.
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty()) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
            return;
        }
        context.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                try {
                    // Google Play's code is passed on unchanged, so any value other than 0 is a
                    // failed setup.
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    listener.onIabSetupFinished(new IabResult(response,
                            response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 not supported."));
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up."));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Opens Google Play's purchase screen for result; an item still owned from an earlier purchase
     * is consumed first and the purchase tried once more.
     */
    public void launchPurchaseFlowWithRetry(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener) {
        try {
            // Example: response 7 means the item is still owned from a purchase that was never
            // consumed. consumeOwned consumes it and the buy intent is requested once more. If
            // consuming fails, the 7 reaches the listener as the failure.
            Bundle buyIntentBundle = getBuyIntent(sku);
            int response = getResponseCode(buyIntentBundle);
            if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED && consumeOwned(sku)) {
                buyIntentBundle = getBuyIntent(sku);
                response = getResponseCode(buyIntentBundle);
            }
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
                return;
            }
            // BUY_INTENT holds the PendingIntent that opens Google Play's purchase screen.
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // These are stored before the screen opens, so handleActivityResult can match the
            // result when it comes back.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            // A new empty Intent and zero flags mean nothing is added to the fill-in intent.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow."), null);
        }
    }

    /**
     * Takes the purchase screen's result; false when it is not the result of the purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // The listener is cleared before delivery, so a repeated result with the same code returns
        // false and is not delivered twice.
        purchaseListener = null;
        // With no data intent the response counts as OK but there is no purchase data. Unless the
        // user canceled, such a result ends as IABHELPER_BAD_RESPONSE.
        int response = data == null ? BILLING_RESPONSE_RESULT_OK : getResponseCode(data.getExtras());
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        Logger.i(TAG, "purchase result:" + resultCode + " response:" + response);
        // The checks run in order: a user cancel first, then Google Play's code, then missing
        // data, and only after that parsing.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
        } else if (purchaseData == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "No purchase data in the result."), null);
        } else {
            try {
                Purchase purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"));
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        }
        return true;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The listener gets this inventory even on failure, holding whatever pages were
                // read before the error.
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    result = queryPurchases(inventory);
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult finalResult = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    public void consumeAsync(Purchase purchase, final OnConsumeFinishedListener listener) {
        consumeAsync(Collections.singletonList(purchase), null, listener);
    }

    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
        consumeAsync(purchases, listener, null);
    }

    /**
     * Exactly one of the two listeners is non-null. The single-purchase form passes a list of one,
     * so get(0) reads its purchase and its result.
     */
    private void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener multiListener,
            final OnConsumeFinishedListener singleListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<IabResult> results = new ArrayList<IabResult>();
                for (Purchase purchase : purchases) {
                    // consume catches its own RemoteException, so each purchase gets its own
                    // result in list order and one failure does not stop the rest.
                    results.add(consume(purchase));
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (singleListener != null) {
                            singleListener.onConsumeFinished(purchases.get(0), results.get(0));
                        } else {
                            multiListener.onConsumeMultiFinished(purchases, results);
                        }
                    }
                });
            }
        }).start();
    }

    private Bundle getBuyIntent(String sku) throws RemoteException {
        // The last argument is the developer payload, and none is added.
        return service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, "");
    }

    /**
     * Google Play returns owned purchases in pages. The loop sends back INAPP_CONTINUATION_TOKEN
     * until no token is returned. A page with a code other than OK ends the loop with that code,
     * and the pages already read stay in the inventory.
     */
    private IabResult queryPurchases(Inventory inventory) throws RemoteException, JSONException {
        String continueToken = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The data list and the signature list are matched by index, one signature for each
            // purchase.
            for (int i = 0; i < dataList.size(); i++) {
                inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, dataList.get(i), signatureList.get(i)));
            }
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continueToken != null);
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Only the first owned purchase with that sku is consumed. The result is false when the sku is
     * not owned, when consuming fails, or when the purchase data can't be parsed.
     */
    private boolean consumeOwned(String sku) throws RemoteException {
        Inventory inventory = new Inventory();
        try {
            queryPurchases(inventory);
        } catch (JSONException e) {
            return false;
        }
        for (Purchase purchase : inventory.getAllPurchases()) {
            if (sku.equals(purchase.getSku())) {
                return consume(purchase).isSuccess();
            }
        }
        return false;
    }

    private IabResult consume(Purchase purchase) {
        String token = purchase.getToken();
        // Purchase stores a missing purchaseToken as an empty string, so an empty token is
        // rejected here before any binder call is made.
        if (token == null || token.length() == 0) {
            return new IabResult(IABHELPER_MISSING_TOKEN, "No token for sku " + purchase.getSku());
        }
        try {
            int response = service.consumePurchase(API_VERSION, context.getPackageName(), token);
            return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                    ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
        }
    }

    private static int getResponseCode(Bundle bundle) {
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        // Any Number type is read as an int. A missing bundle or a missing code counts as 0 (OK).
        return code instanceof Number ? ((Number) code).intValue() : BILLING_RESPONSE_RESULT_OK;
    }
}
