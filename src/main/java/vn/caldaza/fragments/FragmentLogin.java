/*
 * Shows a full-screen, titleless dialog whose WebView opens the site's "/users" page with extra
 * request headers and stored cookies, and exposes a JsHandler bridge that carries the
 * OnLoginListener so the page's script can report the login outcome. Every piece of state is a
 * static field: getInstance/setData and onAttach fill them, and onCreateView/initGUI build the
 * layout and WebView. LoginWebViewClient appends each started URL to arrayURL, which
 * gotoButtonBack (hardware back or the back image) uses as a history stack. modifyHeader switches
 * the title text and back image depending on which page is showing. setData must run before the
 * fragment is shown, because onCreate and initGUI read what it stores.
 */
package vn.caldaza.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import vn.caldaza.R;
import vn.caldaza.javascript.JsHandler;
import vn.caldaza.utils.Constants;
import vn.caldaza.utils.Logger;
import vn.caldaza.utils.PersistentConfig;
import vn.caldaza.utils.Utils;

@SuppressLint("NewApi")
public class FragmentLogin extends DialogFragment {

	// --------------------------------------------------------------------------
	// Constants
	// --------------------------------------------------------------------------
	private static String TAG = FragmentLogin.class.getSimpleName();

	// --------------------------------------------------------------------------
	// Comp
	// --------------------------------------------------------------------------
	private static boolean isCancelable = false;
	private static JsHandler jsHandler = null;
	private static WebView webView = null;
	private static FragmentActivity activity = null;
	private static OnLoginListener onLoginListener = null;
	/**
	 * Page history in start order; it is reset whenever the base "/users" page starts, and
	 * gotoButtonBack pops entries from its end.
	 */
	private static ArrayList<String> arrayURL = null;
	/**
	 * Created in setData. It pushes cookies before the first load and saves them when the base
	 * page finishes.
	 */
	private static  PersistentConfig persistentConfig = null;
	private static TextView textView = null;
	private static ImageView imageView = null;
	/**
	 * Root view set in onCreateView. modifyHeader, gotoButtonBack and the web client all look up
	 * views through it, so none of them may run before onCreateView.
	 */
	private static View mainLayout = null;
	/**
	 * Gets the single instance of this class.
	 * 
	 * @param onLoginListener
	 * @param cancelable
	 * 
	 * @return static instance
	 */

	public static FragmentLogin getInstance(
			FragmentActivity activity,
			OnLoginListener onLoginListener, boolean cancelable) {
		Logger.i(TAG, "getInstance");
		// setData writes static fields, so the activity, listener and cancel flag from the most
		// recent call apply to every FragmentLogin instance.
		FragmentLogin fragment = new FragmentLogin();
		fragment.setData(activity, onLoginListener, cancelable);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		Logger.i(TAG, "onCreateView");
		mainLayout = inflater.inflate(R.layout.fragment_login, container, false);
		getDialog().getWindow().setFlags(
				LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_FULLSCREEN);

		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Only the release of the back key is handled and consumed. Back then steps through page
		// history instead of reaching the dialog's own handling. Other keys, and the key press,
		// return false.
		getDialog().setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				boolean result = false;
				if (event != null && keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_UP) {
					gotoButtonBack();
					result = true;
				}
				return result;
			}
		});
		return mainLayout;
	}

	/**
	 * Steps back one page. With zero or one recorded URL it reloads the base "/users" page with
	 * headers. Otherwise it loads the second-to-last URL and drops the last two entries, because
	 * loading that page adds it back in onPageStarted. Example: [A, B, C] has size 3, so it loads
	 * B and leaves [A], which becomes [A, B] once B starts.
	 */
	@SuppressLint("NewApi")
	protected void gotoButtonBack() {
		mainLayout.findViewById(R.id.loading_wrapper).setVisibility(View.VISIBLE);
		int size = arrayURL.size();
		Logger.i(TAG, "------gotoButtonBack:" + size);
		String urlBackCurrent = Utils.getBaseDomain(activity) + "/users";

		if (size == 0 || size == 1) {
			Logger.i(TAG, "-size=0|1-----urlBackCurrent:" + urlBackCurrent);
			modifyHeader(urlBackCurrent);
			webView.loadUrl(urlBackCurrent, Utils.addHeader(activity));
		} else if (size > 1) {
			try {
				urlBackCurrent = arrayURL.get(size - 2);
				// The last index is removed first so that index size-2 still points at the same
				// entry; the reverse order would shift it.
				arrayURL.remove(size -1 );
				arrayURL.remove(size -2 );
			} catch (Exception e) {
				e.printStackTrace();
			}
			Logger.i(TAG, "------urlBackCurrent:" + urlBackCurrent);
			modifyHeader(urlBackCurrent);
			// URLs that Utils.isURLMob accepts are loaded with the custom headers; any other URL
			// is loaded plainly.
			if (Utils.isURLMob(urlBackCurrent)) {
				webView.loadUrl(urlBackCurrent, Utils.addHeader(activity));
			} else {
				webView.loadUrl(urlBackCurrent);
			}
			// Hidden again right after the load is requested; the web client's page callbacks show
			// and hide it for the new page.
			mainLayout.findViewById(R.id.loading_wrapper).setVisibility(View.GONE);
		} else {
			dismiss();
		}
	}

	public void setData(FragmentActivity _activity,
			OnLoginListener _onLoginListener, boolean _isCancelable) {
		isCancelable = _isCancelable;
		onLoginListener = _onLoginListener;
		activity = _activity;
		// The PersistentConfig is bound to the activity passed here, not the one later received in
		// onAttach.
		this.persistentConfig = new PersistentConfig(activity);
	}

	// OnCreate
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);		
		// Reads the flag stored by setData, so setData must have been called before the fragment
		// is created.
		setCancelable(isCancelable);		
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initGUI();
	}

	// On attach
	@Override
	public void onAttach(Activity _activity) {
		super.onAttach(_activity);
		// Replaces the stored activity with the host actually attaching, so later calls use the
		// current host.
		activity = (FragmentActivity) _activity;
	}

	// ////////////cac ham ve init//////////////////
	@JavascriptInterface
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void initGUI() {
		Logger.i(TAG, "initGUI");
		// A new view starts a new, empty history.
		arrayURL = new ArrayList<String>();
		
		//header view
		mainLayout.findViewById(R.id.img_close).setOnClickListener(new OnClickListener() {
					 
					@Override
					public void onClick(View arg0) {
						dismiss();
					}
				});
		
		mainLayout.findViewById(R.id.img_back).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				gotoButtonBack();
			}
		});
		
		//loading
		mainLayout.findViewById(R.id.pb_loading).startAnimation(
						AnimationUtils.loadAnimation(activity, R.anim.rotate_spinner));
		
		String baseUrlDomain =Utils.getBaseDomain(activity) + "/users";
		webView = (WebView) mainLayout.findViewById(R.id.webview);
		// The cache is cleared, and LOAD_NO_CACHE is set below, so each page is fetched from the
		// network rather than from stored copies.
		webView.clearCache(true);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setBuiltInZoomControls(false);		
		webSettings.setAllowFileAccess(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setAppCacheMaxSize(8192L);
		webSettings.setRenderPriority(RenderPriority.HIGH);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setUserAgentString(Constants.USERAGENT_DEFAULT);
		webView.setWebChromeClient(new WebChromeClient());
		
		// Page script reaches the bridge as "JsHandler". The bridge holds the listener so the page
		// can report the login result.
		jsHandler = new JsHandler(activity, webView, onLoginListener);
		webView.addJavascriptInterface(jsHandler, "JsHandler");
	  
		// The client is attached before the first load so that the base page is recorded in
		// arrayURL. Cookies are set for the base URL before loadUrl so the first request carries
		// them.
		webView.setWebViewClient(new LoginWebViewClient());
		Map<String, String> listHeader = Utils.addHeader(FragmentLogin.activity);
		persistentConfig.setCookieToURLWebview(baseUrlDomain);		
		webView.loadUrl(baseUrlDomain,listHeader);	
		

	}

	// /////////////////////////cac ham ve UI
	public static void modifyHeader(final String url) {
		// The work is posted to the UI thread so this static method can be called from any thread.
		// It is called from the web client and from gotoButtonBack.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Logger.d(TAG, "modifyHeader----url:" +url);
				// The match is by substring. For the email-login, mobile-register and
				// password-reset pages the title text is hidden and the back image is shown. Any
				// other URL shows the title text and hides back. For example,
				// ".../users/register_mobile" hides the text and shows back, while ".../users"
				// does the opposite.
				boolean showImage=false;
				if (url.contains("users/login_email")) {
					textView = (TextView) mainLayout.findViewById(R.id.txtLogin);
					textView.setVisibility(View.GONE);
					textView.setText(activity.getString(R.string.txtLogin));
					showImage=true;
				
				}else  if (url.contains("users/register_mobile")) {
					textView = (TextView) mainLayout.findViewById(R.id.txtLogin);
					textView.setVisibility(View.GONE);
					showImage=true;
				}else  if (url.contains("users/reset_password_mobile")) {
					textView = (TextView) mainLayout.findViewById(R.id.txtLogin);
					textView.setVisibility(View.GONE);
					showImage=true;
				}else {
					textView = (TextView) mainLayout.findViewById(R.id.txtLogin);
					textView.setVisibility(View.VISIBLE);
					textView.setText(activity.getString(R.string.txtLogin));
					
				}
				if (showImage){
					imageView = (ImageView) mainLayout.findViewById(R.id.img_back);
					imageView.setVisibility(View.VISIBLE);
				}else {
					imageView = (ImageView) mainLayout.findViewById(R.id.img_back);
					imageView.setVisibility(View.GONE);
				}
			
			}
		});
		
	}

	// ////////////class WebViewClient
	private class LoginWebViewClient extends WebViewClient {
		/**
		 * Shows the loading overlay, records the URL in history and updates the header for every
		 * page start.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Logger.i(TAG, "onPageStarted");
			mainLayout.findViewById(R.id.loading_wrapper).setVisibility(View.VISIBLE);
			mainLayout.findViewById(R.id.loading_wrapper).setClickable(false);
			view.setClickable(false);
			// clear arrayURL
			if (url.equals(Utils.getBaseDomain(activity) + "/users")) {
				arrayURL = new ArrayList<String>();
			}
			arrayURL.add(url);
			modifyHeader(url);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			 super.onPageFinished(view, url);
			 Logger.i(TAG, "onPageFinished:" + url);
			 mainLayout.findViewById(R.id.loading_wrapper).setVisibility(View.GONE);
			  // Cookies are saved only when the exact base URL has finished loading.
			  boolean isSaveCookie = false;
			 if(url.equals(Utils.getBaseDomain(activity) + "/users")){
			    isSaveCookie = true;
			 }
			  // On the three sub-pages, once the page finishes it loads the string from
			  // Utils.parseFormHtml("parseFormLogin") with headers, using UTF-8 as the default
			  // text encoding.
			  if(url.contains("users/login_email")
			    || url.contains("users/register_mobile") 
			     ||url.contains("users/reset_password_mobile")    

			     ) {
				   Logger.i(TAG, "login_email--");
				  isSaveCookie = false;
				 view.getSettings().setDefaultTextEncodingName("utf-8");			 
				 view.loadUrl(Utils.parseFormHtml("parseFormLogin"),Utils.addHeader(activity)); 	
			 }
			
			 if(isSaveCookie) persistentConfig.saveCookieFromURLWebview(url);		    
			 
			 view.setClickable(false);			
		}		
	
		/**
		 * Replaces the failed page with the bundled "mob-page-error.html" asset. [BUTTONSTYLE]
		 * becomes "btnTryAgain" and [RELOADLINK] becomes the HTML-encoded failing URL, so
		 * characters in the URL cannot break the markup. If the asset cannot be read, the method
		 * returns and the WebView's own error page stays.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			
			String  html ="";
			 try {
				 InputStream is = activity.getAssets().open("mob-page-error.html");
				 html = IOUtils.toString(is);
				 is.close();
				 html= html.replace("[BUTTONSTYLE]", "btnTryAgain") ;
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			 view.loadDataWithBaseURL(null,html.replace("[RELOADLINK]", TextUtils.htmlEncode(failingUrl)), "text/html", "utf-8", null);		    
			 
		}
		@SuppressLint("NewApi")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Logger.i(TAG, "shouldOverrideUrlLoading:" + url);
			// Every link is handled here and returns true. Site URLs are reloaded explicitly
			// because link navigation does not carry the extra headers map; other URLs are handed
			// to Utils.openOutsideUrl.
			boolean isOverRide = false;
			if (Utils.isURLMob(url)) {
				modifyHeader(url);
				Map<String, String> listHeader =   Utils.addHeader(FragmentLogin.activity);
				view.loadUrl(url,listHeader);
				 isOverRide = true;
			} else {
				 Utils.openOutsideUrl(activity, url);
				 isOverRide = true;
			}
			
			return isOverRide;
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Stops any page load still running once the dialog closes.
		webView.stopLoading();
	}
	
	/**
	 * The Interface OnLoginListener.
	 */
	public interface OnLoginListener {

		/**
		 * On success.
		 * 
		 * @param userId
		 *            the user id
		 * @param accessToken
		 *            the access token
		 */
		public void onLoginSuccessful(final String userId,
				final String accessToken);

		/**
		 * On failure.
		 */
		public void onLoginFailed();
	}
}
