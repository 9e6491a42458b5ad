/*
 * Shows a full-screen dialog whose WebView loads the notifications page on the app's base domain,
 * sending the headers from Utils and the cookies held by PersistentConfig. onAttach stores the
 * activity and config, onCreateView inflates the layout and wires the back key, and onViewCreated
 * calls initGUI, which sets up the WebView and starts the load. NotificationWebViewClient shows or
 * hides the loading overlay and back button for each page and saves cookies when a page finishes.
 * It keeps in-app URLs inside the WebView and hands others to Utils.openOutsideUrl. All state is
 * in static fields shared by every instance, so initGUI and the client depend on onAttach having
 * run.
 */
package vn.caldaza.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.util.Map;

import vn.caldaza.CrossPromotion;
import vn.caldaza.R;
import vn.caldaza.javascript.JsHandler;
import vn.caldaza.utils.Constants;
import vn.caldaza.utils.Logger;
import vn.caldaza.utils.PersistentConfig;
import vn.caldaza.utils.Utils;

@SuppressLint("NewApi")
public class FragmentNotification extends DialogFragment {

	private static String TAG = FragmentNotification.class.getSimpleName();
	/**
	 * These views and helpers are static, so creating another instance replaces the ones the
	 * earlier instance's listeners and client read.
	 */
	private static FragmentActivity activity;
	private static View mainLayout;
	private static PersistentConfig persistentConfig;
	private static WebView webView;
	private static JsHandler jsHandler;
	private static ImageView imageView;
	private static boolean isCancelable;
	private static boolean crossPromotionShow = false;
	protected static CrossPromotion crossPromotion;

	public FragmentNotification() {
	}

	public static FragmentNotification newInstance() {
		return new FragmentNotification();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mainLayout = inflater.inflate(R.layout.fragment_notification,
				container, false);
		// requestWindowFeature must run before the window's content is set, which is why both
		// window calls are made here and not after the view is returned.
		getDialog().getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean isKeyevent = false;
				// Only ACTION_UP is handled, so one press triggers processButtonBack once instead
				// of on both down and up; returning true consumes the key so the dialog is not
				// closed by it.
				if (event != null && (keyCode == KeyEvent.KEYCODE_BACK)
						&& event.getAction() == KeyEvent.ACTION_UP) {
					Logger.i(TAG, "KEYCODE_BACK");
					processButtonBack();
					isKeyevent = true;
				}
				return isKeyevent;
			}
		});
		crossPromotionShow = false;

		return mainLayout;
	}

	/**
	 * Runs initGUI again, which rebinds the listeners and reloads the notifications index from the
	 * start instead of stepping back in WebView history; subclasses may override it.
	 */
	protected void processButtonBack() {
		/* Handle button back event */
		initGUI();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
		setCancelable(isCancelable);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initGUI();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Uses the static webView set in initGUI, so it relies on the view having been created.
		webView.stopLoading();
	}

	@Override
	public void onAttach(Activity _activity) {
		super.onAttach(_activity);
		activity = (FragmentActivity) _activity;
		// initGUI and the WebViewClient use this config to write and read cookies, so it must
		// exist before onViewCreated, which the fragment lifecycle ensures.
		persistentConfig = new PersistentConfig(_activity);
	}

	@JavascriptInterface
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void initGUI() {
		mainLayout.findViewById(R.id.img_close).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						dismiss();
					}
				});

		mainLayout.findViewById(R.id.img_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						processButtonBack();
					}
				});

		imageView = (ImageView) mainLayout.findViewById(R.id.img_back);
		// The index page is where loading starts, so the back button begins hidden; onPageStarted
		// shows it again for any other URL.
		imageView.setVisibility(View.GONE);
		mainLayout.findViewById(R.id.pb_loading).startAnimation(
				AnimationUtils.loadAnimation(activity, R.anim.rotate_spinner));
		webView = (WebView) mainLayout.findViewById(R.id.webview);

		WebSettings webSettings = webView.getSettings();
		/* Load setting webview */
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setAllowFileAccess(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setDatabaseEnabled(true);
		// 8 * 1024 * 1024 = 8388608 bytes of application cache, stored in the activity's cache
		// directory.
		webSettings.setAppCacheMaxSize(8 * 1024 * 1024);
		webSettings.setAppCachePath(activity.getCacheDir().getAbsolutePath());
		webSettings.setRenderPriority(RenderPriority.HIGH);

		// LOAD_NO_CACHE makes each page load come from the network instead of the HTTP cache.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setUserAgentString(Constants.USERAGENT_DEFAULT);
		webView.setWebChromeClient(new WebChromeClient());

		/* Set Addjavascript */
		jsHandler = new JsHandler(activity, webView);
		// Pages can call the JavaScript-annotated methods of jsHandler through a global object
		// named JsHandler.
		webView.addJavascriptInterface(jsHandler, "JsHandler");

		webView.setWebViewClient(new NotificationWebViewClient());

		String clientUrl = new StringBuilder().append(
				Utils.getBaseDomain(activity)).append("/notifications/index")
				.toString();
		Map<String, String> listHeader = Utils.addHeader(activity);

		// save webkit cookie
		persistentConfig.setCookieToURLWebview(clientUrl);
		webView.loadUrl(clientUrl, listHeader);

	}

	/**
	 * WebViewClient overriden
	 * 
	 */

	private class NotificationWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Logger.i(TAG, "onPageStarted:" + url);
			mainLayout.findViewById(R.id.loading_wrapper).setVisibility(
					View.VISIBLE);
			imageView = (ImageView) mainLayout.findViewById(R.id.img_back);
			// The match is an exact string comparison, so the index URL with a query string or a
			// trailing slash still shows the back button.
			if (url.equals(new StringBuilder().append(
					Utils.getBaseDomain(activity)).append("/notifications/index")
					.toString())) {
				imageView.setVisibility(View.GONE);
			} else {
				imageView.setVisibility(View.VISIBLE);
			}
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Logger.i(TAG, "onPageFinished:" + url);
			mainLayout.findViewById(R.id.loading_wrapper).setVisibility(
					View.GONE);
			// Saves the cookies the page set, pairing with setCookieToURLWebview before each load
			// so the session carries across pages.
			persistentConfig.saveCookieFromURLWebview(url);
			super.onPageFinished(view, url);
		}

		@SuppressLint("NewApi")
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			super.onReceivedSslError(view, handler, error);
		}

		@SuppressLint("NewApi")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// URLs that fail isURLMob open outside the app. Others are loaded again with the
			// custom headers, so every in-app navigation carries them. Both branches return true,
			// so the WebView never loads a URL by itself.
			if (!Utils.isURLMob(url)) {
				Utils.openOutsideUrl(activity, url);
				return true;
			}
			// save webkit cookie
			persistentConfig.setCookieToURLWebview(url);
			view.loadUrl(url, Utils.addHeader(activity));
			return true;
		}

	}
}
