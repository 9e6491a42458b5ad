package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/** Stand-in for PayPal's confirmation of an approved payment. */
public class PaymentConfirmation implements Parcelable {
    private final String json;

    PaymentConfirmation(PayPalPayment payment) {
        try {
            JSONObject paymentJson = new JSONObject().put("amount", payment.amount.toPlainString())
                    .put("currency_code", payment.currencyCode)
                    .put("short_description", payment.shortDescription)
                    .put("intent", payment.paymentIntent);
            // The id is a random UUID, not one issued by PayPal's server as in the real SDK, so
            // PayPal cannot look it up.
            JSONObject response = new JSONObject().put("state", "approved")
                    .put("id", "PAY-" + UUID.randomUUID());
            json = new JSONObject().put("response", response).put("payment", paymentJson).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private PaymentConfirmation(String json) {
        this.json = json;
    }

    public JSONObject toJSONObject() {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(json);
    }

    public static final Creator<PaymentConfirmation> CREATOR = new Creator<PaymentConfirmation>() {
        @Override
        public PaymentConfirmation createFromParcel(Parcel source) {
            return new PaymentConfirmation(source.readString());
        }

        @Override
        public PaymentConfirmation[] newArray(int size) {
            return new PaymentConfirmation[size];
        }
    };
}
