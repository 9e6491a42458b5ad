/*
 * Runs a payment flow inside a full-screen dialog. A WebView opens the server's payments page for
 * the current state, keeps its own back stack of visited URLs, and exposes the JsHandler bridge
 * only on pages that Utils.isURLMob accepts. Payments finish in one of two ways: through PayPal
 * activity results, which post a confirmation receipt, or through Google in-app billing, where the
 * IabHelper setup, inventory, purchase and consume callbacks chain into handleConsume, which posts
 * the purchase receipt. Both server replies go through paymentSuccess, which hands parsed order
 * fields to the OnPayServerSideListener and then removes the processing overlay and this fragment.
 * Every field is static and shared, so getNewIntance or onAttach must set the activity before any
 * static entry point is called.
 */
package vn.caldaza.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.paypal.android.sdk.payments.PayPalAuthorization;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import vn.caldaza.R;
import vn.caldaza.javascript.JsHandler;
import vn.caldaza.service.ResService;
import vn.caldaza.utils.Constants;
import vn.caldaza.utils.DoPostTask;
import vn.caldaza.utils.Logger;
import vn.caldaza.utils.MyTaskParams;
import vn.caldaza.utils.PersistentConfig;
import vn.caldaza.utils.SharedPreferenceUtils;
import vn.caldaza.utils.Utils;
import vn.caldaza.utils.iab.IabHelper;
import vn.caldaza.utils.iab.IabResult;
import vn.caldaza.utils.iab.Inventory;
import vn.caldaza.utils.iab.Purchase;

/**
 * Full-screen, non-cancelable dialog fragment that shows the payment WebView and also serves as
 * the static entry point for Google in-app billing purchases.
 */
@SuppressLint("NewApi")
public class FragmentPayment extends DialogFragment {

	/**
	 * Lets the game report in-game delivery of a paid order. The shared
	 * mOnTransactionInGameListener shows the processing overlay on onProcessing, and on onFinished
	 * it hides the overlay and removes this fragment; it ignores the json argument.
	 */
	public interface OnTransactInGameListener {
		public abstract void onProcessing();

		public abstract void onFinished(String json);
	}

	/**
	 * Receives the result of a payment that the server has checked. paymentSuccess passes the
	 * order's "details" field as price, and it passes a listener the receiver can use to report
	 * in-game processing. onPayFailed is called on IAB setup, inventory, purchase or consume
	 * failures, and when the server status is not "0".
	 */
	public interface OnPayServerSideListener {
		public abstract void onPaySuccessful(String user_id, String order_id,
				String product_id, String price, String time, String state,
				String role_id, String area_id, String isSandbox,
				OnTransactInGameListener mOnTransactInGameListener);

		public abstract void onPayFailed();
	}

	static String TAG = FragmentPayment.class.getSimpleName();
	/**
	 * Root view inflated in onCreateView; the header, spinner and button helpers look up children
	 * through it, so they need the view to exist first.
	 */
	private static View mainLayout;

	/**
	 * Set by getNewIntance and again by onAttach. It is the context for every static helper,
	 * including those run from IAB callbacks.
	 */
	static FragmentActivity activity;
	// JS handler
	private static JsHandler jsHandler;

	/**
	 * Back stack of WebView URLs, filled by onPageStarted and shouldOverrideUrlLoading. A URL
	 * equal to the current top is skipped. initGUI recreates the stack each time the view is
	 * built.
	 */
	private static ArrayList<String> arrayURL;
	private static WebView webView;
	static View processingView;
	private static ImageView imageView;
	private static TextView textView;
	private static PersistentConfig persistentConfig;
	/**
	 * Private and never assigned, so it keeps its default false and onCreate makes the dialog
	 * non-cancelable; the key listener in onCreateView handles back presses instead.
	 */
	private static boolean isCancelable;

	/*
	 * PAYPAL Config
	 */
	private static boolean isPaypalInit = false;
	// Payment event handlers
	private static OnPayServerSideListener onPayListener;
	/**
	 * Appended to "/payments/pay?state=" to build the start URL and the fallback URL; it is empty
	 * until getNewIntance sets it.
	 */
	private static String state = "";

	// Google IAP
	private static IabHelper mIabHelper;
	/**
	 * Becomes true only after IabHelper setup succeeds. Until then, paymentStartIAP queues product
	 * ids instead of launching them.
	 */
	private static boolean isIabHelperInit = false;
	/**
	 * Product ids requested before setup finished; onIabSetupFinished launches a purchase for each
	 * one once setup succeeds.
	 */
	private static ArrayList<String> listPendingPurchases = new ArrayList<String>();

	/**
	 * Passed to the game through onPaySuccessful so the game can drive the processing overlay
	 * while it delivers the order.
	 */
	static OnTransactInGameListener mOnTransactionInGameListener = new OnTransactInGameListener() {

		@Override
		public void onProcessing() {
			showProcessing();
		}

		@Override
		public void onFinished(String json) {
			hideProcessingDialog();
		}
	};

	/**
	 * Stores the activity, the listener and the state in the static fields and returns the same
	 * activity. Call it before the dialog is shown, because initGUI builds the start URL from
	 * state and the IAB callbacks report to onPayListener.
	 */
	public Activity getNewIntance(OnPayServerSideListener payListener,
			FragmentActivity _activity, String _state) {
		FragmentPayment.activity = _activity;
		FragmentPayment.onPayListener = payListener;
		FragmentPayment.state = _state;

		return FragmentPayment.activity;
	}

	/**
	 * Inflates the layout, makes the dialog window full screen with no title, and sends back-key
	 * releases to the in-page back navigation.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainLayout = inflater.inflate(R.layout.fragment_payment, container,
				false);

		getDialog().getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean result = false;

				// Only the release of the back key is consumed. Returning true stops the dialog's
				// default back handling, and all other key events pass through.
				if ((event != null) && (keyCode == KeyEvent.KEYCODE_BACK)
						&& (event.getAction() == KeyEvent.ACTION_UP)) {

					gotoButtonBack();
					result = true;
				}

				return result;
			}
		});
		return mainLayout;
	}

	static final String TAG_FRAGMENT_PAYMENT = "TAG_FRAGMENT_PAYMENT";

	/**
	 * Uses a translucent, untitled theme so the dialog covers the activity without a frame.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE,
				android.R.style.Theme_Translucent_NoTitleBar);
		setCancelable(isCancelable);
	}

	/**
	 * initGUI reads mainLayout, so it has to run after onCreateView has inflated the layout.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initGUI();
	}

	/**
	 * PersistentConfig is created here because initGUI and the WebView client use it to copy
	 * cookies into and out of the WebView.
	 */
	@Override
	public void onAttach(Activity _activity) {
		super.onAttach(_activity);
		FragmentPayment.activity = (FragmentActivity) _activity;
		persistentConfig = new PersistentConfig(_activity);
	}

	/**
	 * Wires the close and back buttons, starts the spinner, and sets up the WebView with
	 * JavaScript and the payment client. With base domain D and state "abc", the first page is
	 * D/payments/pay?state=abc. Its cookies are set before loadUrl so the first request carries
	 * them along with the headers from Utils.addHeader.
	 */
	@JavascriptInterface
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	private void initGUI() {
		arrayURL = new ArrayList<String>();

		// button close
		mainLayout.findViewById(R.id.img_close).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
		// button back
		mainLayout.findViewById(R.id.img_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						gotoButtonBack();
					}
				});

		// set loading animation
		mainLayout.findViewById(R.id.pb_loading).startAnimation(
				AnimationUtils.loadAnimation(activity, R.anim.rotate_spinner));
		// WEBVIEW
		webView = (WebView) mainLayout.findViewById(R.id.webview);

		jsHandler = new JsHandler(activity, webView);
		// Registered under the name "JsHandler", the same name bindJsHandler later adds or removes
		// as pages change.
		webView.addJavascriptInterface(jsHandler, "JsHandler");
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new PaymentWebViewClient());
		String clientUrl = Utils.getBaseDomain(activity) + "/payments/pay"
				+ "?state=" + state;
		persistentConfig.setCookieToURLWebview(clientUrl);
		webView.loadUrl(clientUrl, Utils.addHeader(activity));
	}

	/**
	 * Goes back one page using arrayURL rather than the WebView's own history. It removes both the
	 * current and the previous entry, then loads the previous one, which onPageStarted pushes
	 * again. With stack [A, B, C], B is loaded and the stack drops to [A], then returns to [A, B].
	 * With one entry or none, the dialog is dismissed.
	 */
	@SuppressLint("NewApi")
	private void gotoButtonBack() {
		Logger.i(TAG, "gotoButtonBack:");
		mainLayout.findViewById(R.id.loading_wrapper).setVisibility(
				View.VISIBLE);
		int size = arrayURL.size();
		String urlBack = Utils.getBaseDomain(activity) + "/payments/pay"
				+ "?state=" + state;
		if (size > 1) {
			try {
				urlBack = arrayURL.get(size - 2);
				arrayURL.remove(size - 1);
				arrayURL.remove(size - 2);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Cookies are copied only for URLs on the app's base domain.
			if (urlBack.contains(Utils.getBaseDomain(activity))) {
				persistentConfig.setCookieToURLWebview(urlBack);
			}
			modifyHeader(urlBack);
			bindJsHandler(webView, urlBack);
			webView.loadUrl(urlBack, Utils.addHeader(activity));
			// The spinner is hidden right after loadUrl; onPageStarted and onPageFinished show and
			// hide it around the actual load.
			mainLayout.findViewById(R.id.loading_wrapper).setVisibility(
					View.GONE);
		} else {
			dismiss();
		}
	}

	/**
	 * Gives JsHandler only to URLs that Utils.isURLMob accepts, and removes it from any other
	 * page, including when url is null.
	 */
	private static void bindJsHandler(WebView view, String url) {
		if (url != null && Utils.isURLMob(url)) {
			view.addJavascriptInterface(jsHandler, "JsHandler");
		} else {
			view.removeJavascriptInterface("JsHandler");
		}
	}

	/**
	 * Posts to the UI thread because WebView callbacks also call it. The url is compared exactly
	 * with the start URL: on the start page the back icon is hidden, and for languages other than
	 * "vi" the txtPayment title is shown in its place. For "en" on the start URL, the back icon is
	 * GONE and the title is VISIBLE. The same page with extra query parameters counts as a
	 * different page.
	 */
	public static void modifyHeader(final String url) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				String lang = Utils.getLang(activity);
				String urlBack = Utils.getBaseDomain(activity) + "/payments/pay"
						+ "?state=" + state;
				if (lang.equals("vi")) {
					Logger.d(TAG, "for version VI:" + lang);
					imageView = (ImageView) mainLayout
							.findViewById(R.id.img_back);
					if (url.equals(urlBack)) {
						imageView.setVisibility(View.GONE);
					} else {
						imageView.setVisibility(View.VISIBLE);
					}
				} else {
					Logger.d(TAG, "for version EN:" + lang);
					textView = (TextView) mainLayout
							.findViewById(R.id.txtPayment);
					imageView = (ImageView) mainLayout
							.findViewById(R.id.img_back);
					if (url.equals(urlBack)) {
						imageView.setVisibility(View.GONE);
						textView.setVisibility(View.VISIBLE);
					} else {
						imageView.setVisibility(View.VISIBLE);
						textView.setVisibility(View.GONE);
					}
				}
			}
		});

	}

	/**
	 * Stops any load still in progress, and stops PayPalService when isPaypalInit is true.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		webView.stopLoading();
		Logger.i(TAG, "onDismiss:" + isPaypalInit);
		if (isPaypalInit) {
			Logger.i(TAG, "Stop service: PayPalService");
			activity.stopService(new Intent(activity, PayPalService.class));
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	/**
	 * Inflates a new overlay on each call and adds it to the activity's content root, so it must
	 * be called on the UI thread. processingView is overwritten each time, so hideProcessingDialog
	 * removes only the overlay created last.
	 */
	static void showProcessing() {
		Logger.i(TAG, "showProcessing");
		ViewGroup rootView = (ViewGroup) activity
				.findViewById(android.R.id.content);
		LayoutInflater inflater = LayoutInflater.from(activity);
		processingView = inflater.inflate(R.layout.layout_processing, null);

		// set loading animation
		processingView.findViewById(R.id.pb_loading).startAnimation(
				AnimationUtils.loadAnimation(activity, R.anim.rotate_spinner));
		processingView.startAnimation(AnimationUtils.loadAnimation(activity,
				R.anim.top_in));
		rootView.addView(processingView);
	}

	/**
	 * Removes the overlay on the UI thread, then removes whatever fragment is registered under
	 * TAG_FRAGMENT_PAYMENT, which also closes the payment dialog if it was added with that tag.
	 * Any exception is swallowed.
	 */
	static void hideProcessingDialog() {
		try {
			Logger.i(TAG, "hideProcessingDialog");
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (processingView != null
							&& processingView.getParent() != null) {
						((ViewGroup) processingView.getParent())
								.removeView(processingView);
					}
				}
			}); // close dialogFragment
			Logger.i(TAG, "TAG_FRAGMENT_PAYMENT close");
			FragmentManager fragmentManager = activity
					.getSupportFragmentManager();
			Fragment fremove = fragmentManager
					.findFragmentByTag(TAG_FRAGMENT_PAYMENT);
			if (fremove != null) {
				fragmentManager.beginTransaction().remove(fremove).commit();
			}
		} catch (Exception e) {
		}
	}

	private class PaymentWebViewClient extends WebViewClient {

		/**
		 * Shows the spinner, sets the bridge and header for the new URL, and records it in the
		 * back stack. If the part before "?" does not contain Constants.DOMAIN_NAME, the start URL
		 * is recorded instead, so going back from an outside page returns to the payments page.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			mainLayout.findViewById(R.id.loading_wrapper).setVisibility(
					View.VISIBLE);
			Logger.i(TAG, "onPageStarted:" + url);
			bindJsHandler(view, url);
			// check to modify icon back
			modifyHeader(url);

			String urlPayment = Utils.getBaseDomain(activity) + "/payments/pay"
					+ "?state=" + state;
			// The "?" is escaped because split takes a regex. When the URL has no query,
			// partsUrl[0] is the whole URL.
			String[] partsUrl = url.split("\\?");
			String domainBack = partsUrl[0];
			Logger.i(TAG, "domainBack:" + domainBack);
			urlPayment = url;
			if (!domainBack.contains(Constants.DOMAIN_NAME))
				urlPayment = Utils.getBaseDomain(activity) + "/payments/pay"
						+ "?state=" + state;

			// Only the top entry is checked for duplicates, so visiting A, B, A leaves three
			// entries.
			int size = arrayURL.size();
			if (size == 0) {
				arrayURL.add(urlPayment);
			}
			// check re-exists web url
			else if (size >= 1) {
				String tmp = arrayURL.get(size - 1);
				if (!tmp.equals(urlPayment)) {
					arrayURL.add(urlPayment);
				}
			}
			super.onPageStarted(view, url, favicon);
		}

		/**
		 * On pages that Utils.isURLMob accepts, this saves the page's cookies and loads the string
		 * that Utils.parseFormHtml builds for "parseFormPayment" into the same view. The spinner
		 * is hidden for every page.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			Logger.i(TAG, "onPageFinished:" + url);
			if (Utils.isURLMob(url)) {
				Logger.i(TAG, "parseForm--------:" + url);
				persistentConfig.saveCookieFromURLWebview(url);
				view.getSettings().setDefaultTextEncodingName("utf-8");
				view.loadUrl(Utils.parseFormHtml("parseFormPayment"),
						Utils.addHeader(activity));
			}
			mainLayout.findViewById(R.id.loading_wrapper).setVisibility(
					View.GONE);
		}

		@SuppressLint("NewApi")
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			super.onReceivedSslError(view, handler, error);
		}

		/**
		 * Replaces the failed page with the mob-page-error.html asset, filling its button-style
		 * and reload-link placeholders. The failing URL is HTML-encoded before insertion. If the
		 * asset cannot be read, the method returns and the default error page remains.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			String page;
			try {
				InputStream is = activity.getAssets().open("mob-page-error.html");
				page = IOUtils.toString(is);
				is.close();
				page = page.replace("[BUTTONSTYLE]", "btnTryAgain");
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

			view.loadDataWithBaseURL(null,
					page.replace("[RELOADLINK]", TextUtils.htmlEncode(failingUrl)),
					"text/html", "utf-8", null);
		}

		/**
		 * mailto links open in an external app and the current page reloads. All other URLs are
		 * recorded in the back stack and given the matching bridge. URLs that Utils.isURLMob
		 * accepts are loaded here with cookies and the extra headers, and true is returned so the
		 * WebView does not load them again without those headers. Other URLs return false and load
		 * normally. The duplicate check stops onPageStarted from recording the same URL twice.
		 */
		@SuppressLint("NewApi")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("mailto:")) {
				Logger.i(TAG, "mailto" + url);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
				view.reload();
				return true;
			} else {
				// check to modify icon back
				modifyHeader(url);
				int size = arrayURL.size();
				if (size == 0) {
					arrayURL.add(url);
				}
				// check re-exists web url
				else if (size >= 1) {
					String tmp = arrayURL.get(size - 1);
					if (!tmp.equals(url)) {
						arrayURL.add(url);
					}
				}
				Logger.i(TAG, "-------------------shouldOverrideUrlLoading:"
						+ url);
				bindJsHandler(view, url);
				if (Utils.isURLMob(url)) {
					// set cookie first
					persistentConfig.setCookieToURLWebview(url);

					view.loadUrl(url, Utils.addHeader(activity));
					return true;
				} else {
					return false;
				}
			}
		}
	}

	/**
	 * Handles PayPal results. Request code 1 carries a payment confirmation, which is sent to the
	 * server as JSON indented by four spaces. Codes 2 and 3 carry authorizations that go to
	 * sendAuthorizationToServer. Result code 2 is logged as a configuration problem. Google
	 * billing results come in through handleResult instead.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.i(TAG, "onActivityResult------------requestCode:" + requestCode
				+ "------resultCode:" + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {

			if (resultCode == Activity.RESULT_OK) {
				PaymentConfirmation confirm = data
						.getParcelableExtra("com.paypal.android.sdk.paymentConfirmation");
				if (confirm != null) {
					try {
						sendConfirmToPlfServer(confirm.toJSONObject()
								.toString(4));
						Logger.i(TAG, "PaymentConfirmation info received from PayPal");
					} catch (JSONException e) {
						Logger.e(TAG, "an extremely unlikely failure occurred: " + e.getMessage());
					}
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Logger.i(TAG, "The user canceled.");
			} else if (resultCode == 2) {
				Logger.i(TAG, "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
			}
		} else if (requestCode == 2) {
			if (resultCode == Activity.RESULT_OK) {
				PayPalAuthorization auth = data
						.getParcelableExtra("com.paypal.android.sdk.authorization");
				if (auth != null) {
					try {
						Logger.i("FuturePaymentExample",
								auth.toJSONObject().toString(4));

						String authorization_code = auth
								.getAuthorizationCode();
						Logger.i("FuturePaymentExample", authorization_code);

						Logger.i(TAG, "Future Payment code received from PayPal");

						sendAuthorizationToServer(auth);

					} catch (JSONException e) {
						Logger.e("FuturePaymentExample",
								"an extremely unlikely failure occurred: "
										+ e.getMessage());
					}
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Logger.i("FuturePaymentExample", "The user canceled.");
			} else if (resultCode == 2) {
				Logger.i("FuturePaymentExample",
						"Probably the attempt to previously start the PayPalService had an invalid PayPalConfiguration. Please see the docs.");
			}
		} else if (requestCode == 3) {
			if (resultCode == Activity.RESULT_OK) {
				PayPalAuthorization auth = data
						.getParcelableExtra("com.paypal.android.sdk.authorization");
				if (auth != null) {
					try {
						Logger.i("ProfileSharingExample",
								auth.toJSONObject().toString(4));

						String authorization_code = auth
								.getAuthorizationCode();
						Logger.i("ProfileSharingExample", authorization_code);

						sendAuthorizationToServer(auth);

						Logger.i(TAG, "Profile Sharing code received from PayPal");

					} catch (JSONException e) {
						Logger.e("ProfileSharingExample",
								"an extremely unlikely failure occurred: "
										+ e.getMessage());
					}
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Logger.i("ProfileSharingExample", "The user canceled.");
			} else if (resultCode == 2) {
				Logger.i("ProfileSharingExample",
						"Probably the attempt to previously start the PayPalService had an invalid PayPalConfiguration. Please see the docs.");
			}
		}
	}

	/**
	 * Shows the overlay and posts the receipt together with the area and role ids. task.get()
	 * blocks the calling thread until the post finishes. The server's message is shown as a toast,
	 * and paymentSuccess, which hides the overlay, is reached only when the body is valid JSON.
	 */
	private void sendConfirmToPlfServer(String confirm) {
		Logger.i(TAG, "Verify::sendConfirmToPlfServer:" + confirm);
		showProcessing();

		String urlClient = Utils.getBaseDomain(activity)
				+ Constants.URL_PAYPAL_RETRIEVE_RECEIPT;
		HashMap<String, String> postParameters = new HashMap<String, String>();
		postParameters.put("transaction_receipt", confirm);
		postParameters.put("game_area_id", Utils.getAreaId(activity));
		postParameters.put("game_role_id", Utils.getRoleId(activity));
		DoPostTask task;
		try {
			task = new DoPostTask(activity);
			MyTaskParams params = new MyTaskParams(urlClient, postParameters);
			task.execute(params);
			ResService response = task.get();
			Logger.i(TAG, "response:" + response.getResponseBody());

			if (Utils.isJSONValid(response.getResponseBody())) {
				JSONObject obj = new JSONObject(response.getResponseBody());
				// check status
				String status = null;
				String message = null;
				if (obj.has("message"))
					message = obj.getString("message");
				if (obj.has("status"))
					status = obj.getString("status");

				if (message != null) {
					Utils.toast(activity, message);
				}
				Logger.i(TAG, "status:" + status + "----message:" + message);

				paymentSuccess(response.getResponseBody());
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void sendAuthorizationToServer(PayPalAuthorization authorization) {
		Logger.i(TAG, "sendAuthorizationToServer");
	}

	/*
	 * Google iab
	 */

	public String getGaID() {
		// Stays null if the preference lookup throws, so callers must handle a null id.
		String gaId = null;
		try {
			gaId = SharedPreferenceUtils.getStringValue(activity, "GA_VALUE");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		Logger.i(TAG, "---gaId:" + gaId);
		return gaId;

	}

	/**
	 * Reads the IAB_INFO preference as JSON and uses its "hashkey" value as the key for IabHelper.
	 * The helper is created and set up at most once. If the key is empty, no helper is created and
	 * the next call tries again. A JSON parse failure is printed and skipped.
	 */
	private static void initIAB() {
		Logger.i(TAG, "initIAB");
		try {
			String iabInfo;

			iabInfo = SharedPreferenceUtils.getStringValue(activity, "IAB_INFO");
			JSONObject obj = new JSONObject(iabInfo);
			String hashkey = null;
			if (obj.has("hashkey"))
				hashkey = obj.getString("hashkey");

			if (mIabHelper == null) {

				// Create the helper, passing it our context and the public key
				// to verify signatures with
				if (!Utils.isEmptyString(hashkey)) {
					Logger.i(TAG, "startSetupIAB:" + hashkey);
					mIabHelper = new IabHelper(activity, hashkey);
					mIabHelper.startSetup(mOnIabSetupFinishedListener);
				} else {
					Logger.i(TAG, "No hashkey found, skip setup IAB");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects JSON with a "product_id" key. When setup has finished the purchase launches at once;
	 * otherwise the id is queued for onIabSetupFinished. If no hashkey is stored, setup never
	 * starts and queued ids are not launched.
	 */
	public static void paymentStartIAP(String params) {
		Logger.i(TAG, "paymentStartIAP:" + params);

		initIAB();
		try {
			JSONObject obj = new JSONObject(params);
			String product_id = obj.getString("product_id");
			if (isIabHelperInit) {
				mIabHelper.launchPurchaseFlowWithRetry(activity, product_id,
						Constants.GOOGLE_IN_APP_BILLING_REQUEST_CODE,
						mOnIabPurchaseFinishedListener);
			} else {
				listPendingPurchases.add(product_id);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * On failure, alerts the user and reports onPayFailed. On success, it marks the helper ready,
	 * queries the inventory so leftover purchases get consumed, and launches every queued product
	 * id.
	 */
	private static IabHelper.OnIabSetupFinishedListener mOnIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {

		@Override
		public void onIabSetupFinished(IabResult result) {
			Logger.i(TAG, "onIabSetupFinished");
			if (!result.isSuccess()) {
				// Oh noes, there was a problem.
				Logger.i(TAG, "Problem setting up In-app Billing: " + result);
				Utils.alert(activity,
						"Problem setting up In-app Billing: " + result);

				onPayListener.onPayFailed();
				return;
			} else {
				isIabHelperInit = true;

				// Hooray, IAB is fully set up. Now, let's get an inventory of
				// stuff we own.
				mIabHelper
						.queryInventoryAsync(mQueryInventoryFinishedListener);

				// now call for pending payments
				if (listPendingPurchases.size() > 0) {
					for (String product_id : listPendingPurchases) {
						mIabHelper.launchPurchaseFlowWithRetry(activity,
								product_id,
								Constants.GOOGLE_IN_APP_BILLING_REQUEST_CODE,
								mOnIabPurchaseFinishedListener);
					}
				}

			}
		}
	};

	/**
	 * Consumes every purchase still owned. Each one goes through handleConsume, so purchases left
	 * over from earlier sessions are still sent to the server as receipts.
	 */
	private static IabHelper.QueryInventoryFinishedListener mQueryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			Logger.i(TAG, "onQueryInventoryFinished");
			if (!result.isSuccess()) {
				// Handle failure
				Logger.i(TAG, "Problem setting up In-app Billing: " + result);
				Utils.alert(activity,
						"Problem setting up In-app Billing: " + result);
				onPayListener.onPayFailed();
			} else {
				// consume everything we still own
				List<Purchase> consumeList = inv.getAllPurchases();
				mIabHelper.consumeAsync(consumeList,
						mOnIabConsumeMultiFinishedListener);

			}
		}
	};

	/**
	 * A cancel by the user is ignored without a report. A successful purchase is consumed first,
	 * and the receipt is posted only after consumption succeeds.
	 */
	private static IabHelper.OnIabPurchaseFinishedListener mOnIabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Logger.i(TAG, "onIabPurchaseFinished");
			if (result.isFailure()) {
				if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
					// canceled by the user, nothing to report
				} else {
					Utils.alert(activity, "Error purchasing: " + result);
					Logger.i(TAG, "Error purchasing: " + result);
					onPayListener.onPayFailed();
				}
			} else {
				// purchase was successful
				mIabHelper.consumeAsync(purchase,
						mOnIabConsumeFinishedListener);
			}
		}
	};

	private static IabHelper.OnConsumeFinishedListener mOnIabConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			handleConsume(purchase, result);
		}
	};

	/**
	 * Purchases and results are paired by index, so both lists must have the same order and
	 * length.
	 */
	private static IabHelper.OnConsumeMultiFinishedListener mOnIabConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {

		@Override
		public void onConsumeMultiFinished(List<Purchase> purchases,
				List<IabResult> results) {
			for (int i = 0; i < purchases.size(); i++) {
				handleConsume(purchases.get(i), results.get(i));
			}
		}
	};

	/**
	 * The host activity must forward its onActivityResult here so IabHelper can complete a
	 * purchase flow; before the helper exists, this does nothing.
	 */
	public static void handleResult(int requestCode, int resultCode, Intent data) {
		if (mIabHelper != null) {
			mIabHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * After a successful consume, builds a receipt JSON from the purchase's original JSON, item
	 * type, signature and the stored user info. It posts the receipt as the single
	 * transaction_receipt field to "/payments/googleRetrieveReceipt.json", blocks until the reply
	 * arrives, and passes the reply to paymentSuccess. Any exception is printed and dropped.
	 */
	private static void handleConsume(Purchase purchase, IabResult result) {
		Logger.i(TAG, "onConsumeFinished");
		if (result.isFailure()) {
			if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
				// canceled by the user, nothing to report
			} else {
				Utils.alert(activity, "Error purchasing: " + result);
				Logger.i(TAG, "Error purchasing: " + result);
				onPayListener.onPayFailed();

			}
		} else {
			try {
				String callback = Utils.getBaseDomain(activity)
						+ "/payments/googleRetrieveReceipt.json";
				DoPostTask task = new DoPostTask(activity);
				JSONObject jsonPurchase = new JSONObject();
				jsonPurchase.put("data", purchase.getOriginalJson());
				jsonPurchase.put("itemType", purchase.getItemType());
				jsonPurchase.put("signature", purchase.getSignature());
				jsonPurchase.put("user",
						new JSONObject(Utils.getUserInfo(activity)));
				HashMap<String, String> p = new HashMap<String, String>();
				p.put("transaction_receipt", jsonPurchase.toString());
				Logger.i(TAG, "request: transaction_receipt = "
						+ jsonPurchase.toString());
				MyTaskParams params = new MyTaskParams(callback, p);
				task.execute(params);
				ResService response = task.get();
				Logger.i(TAG, "response: " + response.getResponseBody());
				paymentSuccess(response.getResponseBody());
			} catch (Exception err) {
				err.printStackTrace();
			}

		}
	}

	/**
	 * Parses the server reply and handles it on the UI thread. Status "0" requires user_id,
	 * order_id, order_product, details and time. A missing field throws inside the runnable, and
	 * then no listener is called. state, game_role_id, game_area_id and is_sandbox default to ""
	 * when absent. Any other status calls onPayFailed.
	 */
	public static void paymentSuccess(String params) {
		try {
			final JSONObject order = new JSONObject(params);
			activity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						if (order != null) {
							if (order.getString("status").equals("0")) {
								String userId = order.getString("user_id");
								String orderId = order.getString("order_id");
								String orderProduct = order
										.getString("order_product");
								String orderInfo = order.getString("details");
								String orderTime = order.getString("time");
								String state = "";
								String game_role_id = "";
								String game_area_id = "";
								String is_sandbox = "";

								if (order.has("state")) {
									state = order.getString("state");
									Logger.i(TAG, "state:" + state);
								}
								if (order.has("game_role_id")) {
									game_role_id = order
											.getString("game_role_id");
									Logger.i(TAG, "game_role_id:" + game_role_id);
								}
								if (order.has("game_area_id")) {
									game_area_id = order
											.getString("game_area_id");
									Logger.i(TAG, "game_area_id:" + game_area_id);
								}
								if (order.has("is_sandbox")) {
									is_sandbox = order.getString("is_sandbox");
									Logger.i(TAG, "is_sandbox:" + is_sandbox);
								}

								// The overlay is shown before the order is handed to the game, and
								// the game's onFinished call hides it again.
								mOnTransactionInGameListener.onProcessing();
								onPayListener.onPaySuccessful(userId, orderId,
										orderProduct, orderInfo, orderTime,
										state, game_role_id, game_area_id,
										is_sandbox, mOnTransactionInGameListener);

							} else {
								onPayListener.onPayFailed();
							}

						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// This is reached after the runnable is posted, whatever the status, and also when the
		// reply is not valid JSON.
		hideProcessingDialog();
	}
}
