/*
 * Forwards payment commands and activity results unchanged to static methods of FragmentPayment,
 * so the payment state lives there; the constructor only records the activity in a static field.
 */
package vn.caldaza.javascript;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import vn.caldaza.fragments.FragmentPayment;

public class CmdPayment {
	private static FragmentActivity activity;

	private static String TAG = CmdPayment.class.getSimpleName();

	public CmdPayment(FragmentActivity _activity) {
		activity = _activity;
	}

	public void mobPaymentStartIAP(String params) {
		FragmentPayment.paymentStartIAP(params);
	}

	public void mobPaymentSuccess(String params) {
		FragmentPayment.paymentSuccess(params);
	}
	
	 public void handleResult( int requestCode,int resultCode,Intent data) {
		 FragmentPayment.handleResult(requestCode, resultCode, data);
	   }
	
}
