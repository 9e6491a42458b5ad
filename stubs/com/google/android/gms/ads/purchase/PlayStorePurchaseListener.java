package com.google.android.gms.ads.purchase;

/** Stand-in for the listener of in-app purchases made from an ad. */
public interface PlayStorePurchaseListener {
    boolean isValidPurchase(String productId);

    void onInAppPurchaseFinished(InAppPurchaseResult result);
}
