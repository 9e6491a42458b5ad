package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Stand-in for Google Play's purchase screen: the buyer cancels (result code 1), unless
 * InAppBillingService.answerPaid(true) was called, when the item is bought and owned until
 * consumed. Purchases carry no signature, as there is no store key here.
 */
public class PurchaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        if (!InAppBillingService.paid) {
            setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
            finish();
            return;
        }
        String sku = request.getStringExtra("sku");
        String token = UUID.randomUUID().toString();
        try {
            String purchase = new JSONObject().put("orderId", "GPA." + token)
                    .put("packageName", request.getStringExtra("packageName")).put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", request.getStringExtra("developerPayload"))
                    .put("purchaseToken", token).toString();
            InAppBillingService.owned.put(sku, purchase);
            InAppBillingService.tokens.put(token, sku);
            // The signature is empty here; Google Play signs the purchase data.
            setResult(RESULT_OK, new Intent().putExtra("RESPONSE_CODE", InAppBillingService.RESULT_OK)
                    .putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", ""));
        } catch (JSONException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
