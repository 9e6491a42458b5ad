package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Google Play's billing service (Google Play can't be had here); it belongs to the
 * store, package com.android.vending, so a test that gives the device a store binds it. It sells
 * only "inapp" items through PurchaseActivity, keeps what was bought until it is consumed, and
 * answers unpaid: the purchase screen cancels unless a test's own call to answerPaid(true) says
 * the buyer pays.
 */
public class InAppBillingService extends Service {
    static final int RESULT_OK = 0;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ITEM_ALREADY_OWNED = 7;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    /** Purchases owned, by sku: purchase data JSON; and the sku of each purchase token. */
    static final Map<String, String> owned = new LinkedHashMap<String, String>();
    static final Map<String, String> tokens = new HashMap<String, String>();
    static boolean paid = false;

    public static void answerPaid(boolean answer) {
        paid = answer;
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Subscriptions are reported unavailable here, unlike Google Play, which supports
            // them.
            return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            Bundle bundle = new Bundle();
            if (owned.containsKey(sku)) {
                bundle.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
                return bundle;
            }
            Intent intent = new Intent(InAppBillingService.this, PurchaseActivity.class)
                    .putExtra("packageName", packageName).putExtra("sku", sku)
                    .putExtra("developerPayload", developerPayload);
            bundle.putInt("RESPONSE_CODE", RESULT_OK);
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT));
            return bundle;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", RESULT_OK);
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned.keySet()));
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned.values()));
            // Signatures are empty, and type and continuation token are ignored; Google Play signs
            // each purchase.
            ArrayList<String> signatures = new ArrayList<String>();
            for (int i = 0; i < owned.size(); i++) {
                signatures.add("");
            }
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return bundle;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            String sku = tokens.remove(purchaseToken);
            return sku != null && owned.remove(sku) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
