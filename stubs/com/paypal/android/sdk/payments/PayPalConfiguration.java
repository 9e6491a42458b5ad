package com.paypal.android.sdk.payments;

import java.io.Serializable;

/** Stand-in for the PayPal SDK's merchant configuration (the PayPal service can't be had here). */
public class PayPalConfiguration implements Serializable {
    String environment;
    String clientId;
    String merchantName;
    String privacyPolicyUri;
    String userAgreementUri;
    boolean acceptCreditCards;

    public PayPalConfiguration environment(String environment) {
        this.environment = environment;
        return this;
    }

    public PayPalConfiguration clientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public PayPalConfiguration merchantName(String merchantName) {
        this.merchantName = merchantName;
        return this;
    }

    public PayPalConfiguration merchantPrivacyPolicyUri(android.net.Uri uri) {
        this.privacyPolicyUri = String.valueOf(uri);
        return this;
    }

    public PayPalConfiguration merchantUserAgreementUri(android.net.Uri uri) {
        this.userAgreementUri = String.valueOf(uri);
        return this;
    }

    public PayPalConfiguration acceptCreditCards(boolean acceptCreditCards) {
        this.acceptCreditCards = acceptCreditCards;
        return this;
    }
}
