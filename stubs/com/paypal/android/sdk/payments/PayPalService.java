package com.paypal.android.sdk.payments;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/** Stand-in for the PayPal SDK's background service: takes the merchant configuration. */
public class PayPalService extends Service {
    public static final String EXTRA_PAYPAL_CONFIGURATION = "com.paypal.android.sdk.paypalConfiguration";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PayPalConfiguration config = (PayPalConfiguration) intent.getSerializableExtra(EXTRA_PAYPAL_CONFIGURATION);
        Log.i("PayPalService", "configured: " + config.environment + " " + config.merchantName);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
