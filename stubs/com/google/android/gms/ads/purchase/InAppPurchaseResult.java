package com.google.android.gms.ads.purchase;

import android.content.Intent;

/** Stand-in for the result of an in-app purchase made from an ad. */
public interface InAppPurchaseResult {
    int getResultCode();

    String getProductId();

    Intent getPurchaseData();

    void finishPurchase();
}
