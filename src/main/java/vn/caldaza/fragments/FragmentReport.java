/*
 * Shows the platform's report page in a full-screen dialog that holds a WebView, with close and
 * back buttons and a spinner while pages load. getInstance and setData put the activity, the
 * cancel flag and a PersistentConfig in static fields, and onCreate, initGUI and the web client
 * read them later, so setData must run before the dialog is shown. initGUI loads the report URL
 * with the stored cookies and the SDK headers. ReportWebViewClient keeps links for which
 * Utils.isURLMob holds inside the WebView and sends other links out. After each such page
 * finishes, it saves that page's cookies and loads the URL that Utils.parseFormHtml builds.
 */
package vn.caldaza.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import vn.caldaza.R;
import vn.caldaza.javascript.JsHandler;
import vn.caldaza.utils.Constants;
import vn.caldaza.utils.Logger;
import vn.caldaza.utils.PersistentConfig;
import vn.caldaza.utils.Utils;

/**
 * The platform's problem report page; its form posts through JsHandler's parseFormDashboard.
 */
@SuppressLint("NewApi")
public class FragmentReport extends DialogFragment {

	private static String TAG = FragmentReport.class.getSimpleName();
	/**
	 * These fields are static, so every FragmentReport shares them, and a second getInstance call
	 * replaces them for any dialog that is already open.
	 */
	private static FragmentActivity activity;
	private static View mainLayout;
	private static WebView webView;
	private static JsHandler jsHandler;
	private static PersistentConfig persistentConfig;
	/**
	 * Only onCreate reads this, so a later setData call affects only the dialogs created after it.
	 */
	private static boolean isCancelable;

	public static FragmentReport getInstance(Activity _activity, boolean _isCancelable) {
		FragmentReport fragment = new FragmentReport();
		// The new fragment has no state of its own; it depends entirely on the static fields that
		// this call sets.
		setData(_activity, _isCancelable);
		return fragment;
	}

	public static void setData(Activity _activity, boolean _isCancelable) {
		activity = (FragmentActivity) _activity;
		isCancelable = _isCancelable;
		persistentConfig = new PersistentConfig(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
		setCancelable(isCancelable);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainLayout = inflater.inflate(R.layout.fragment_modal, container, false);
		// Full screen and no title, to go with the translucent no-title style set in onCreate.
		getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Only the release of Back is handled, so one press calls gotoButtonBack once.
				// Returning true keeps the dialog from running its own Back handling for that
				// event.
				if (event != null && keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					gotoButtonBack();
					return true;
				}
				return false;
			}
		});
		return mainLayout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initGUI();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Stops any page that is still loading once the dialog has gone.
		webView.stopLoading();
	}

	/**
	 * The URL is rebuilt from Utils.getBaseDomain on each call. gotoButtonBack and onPageStarted
	 * compare the current page against it by exact string match.
	 */
	private static String reportUrl() {
		return new StringBuilder().append(Utils.getBaseDomain(activity)).append("/problems/report").toString();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initGUI() {
		Logger.i(TAG, "initGUI");
		mainLayout.findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		mainLayout.findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoButtonBack();
			}
		});
		mainLayout.findViewById(R.id.pb_loading).startAnimation(
				AnimationUtils.loadAnimation(activity, R.anim.rotate_spinner));

		webView = (WebView) mainLayout.findViewById(R.id.webview);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		// No cache, so every load goes to the network.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setUserAgentString(Constants.USERAGENT_DEFAULT);
		webView.setWebChromeClient(new WebChromeClient());
		jsHandler = new JsHandler(activity, webView);
		// Page scripts reach jsHandler under the name "JsHandler". This needs the JavaScript
		// setting enabled above.
		webView.addJavascriptInterface(jsHandler, "JsHandler");
		webView.setWebViewClient(new ReportWebViewClient());

		// Cookies are set for the URL before it loads, so the first request carries them.
		persistentConfig.setCookieToURLWebview(reportUrl());
		webView.loadUrl(reportUrl(), Utils.addHeader(activity));
	}

	// the report page itself closes; any page after it goes back to the report page
	protected void gotoButtonBack() {
		// getUrl returns the page currently shown. A URL that differs only by its query or a
		// trailing slash counts as another page, so Back reloads the report page instead of
		// closing.
		if (reportUrl().equals(webView.getUrl())) {
			dismiss();
		} else {
			webView.loadUrl(reportUrl(), Utils.addHeader(activity));
		}
	}

	private class ReportWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			mainLayout.findViewById(R.id.loading_wrapper).setVisibility(View.VISIBLE);
			// The back button shows only when the page is not the report page, which matches what
			// gotoButtonBack does.
			mainLayout.findViewById(R.id.img_back).setVisibility(url.equals(reportUrl()) ? View.GONE : View.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			mainLayout.findViewById(R.id.loading_wrapper).setVisibility(View.GONE);
			// Only pages for which Utils.isURLMob holds have their cookies saved and the form
			// script loaded into the same view.
			if (Utils.isURLMob(url)) {
				persistentConfig.saveCookieFromURLWebview(url);
				view.loadUrl(Utils.parseFormHtml("parseFormDashboard"), Utils.addHeader(activity));
			}
			super.onPageFinished(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Outside links are handed to Utils.openOutsideUrl. Platform links are loaded here
			// with their cookies and the SDK headers, so both branches return true and the WebView
			// never loads the URL by itself.
			if (!Utils.isURLMob(url)) {
				Utils.openOutsideUrl(activity, url);
				return true;
			}
			persistentConfig.setCookieToURLWebview(url);
			view.loadUrl(url, Utils.addHeader(activity));
			return true;
		}
	}
}
