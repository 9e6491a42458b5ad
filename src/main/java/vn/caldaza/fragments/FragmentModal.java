/*
 * Shows a full-screen dialog whose WebView opens a caller-supplied URL with custom headers and
 * stored cookies, and exposes a JsHandler bridge that carries an OnLoginListener.
 * newInstance/setData store the URL, listener and activity in static fields and also save the URL
 * to shared preferences. ModalWebViewClient keeps a URL history in arrayURL, resets it whenever
 * the start URL loads, shows the back image only away from that page, and saves cookies after
 * every page. gotoButtonBack walks that history and, once it is back at the start page, removes
 * the fragment tagged "TAG_FRAGMENT_MODAL".
 */
package vn.caldaza.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.util.ArrayList;

import vn.caldaza.R;
import vn.caldaza.fragments.FragmentLogin.OnLoginListener;
import vn.caldaza.javascript.JsHandler;
import vn.caldaza.utils.Constants;
import vn.caldaza.utils.Logger;
import vn.caldaza.utils.PersistentConfig;
import vn.caldaza.utils.SharedPreferenceUtils;
import vn.caldaza.utils.Utils;

@SuppressLint("NewApi")
public class FragmentModal extends DialogFragment {

	// --------------------------------------------------------------------------
	// Constants
	// --------------------------------------------------------------------------
	private static String TAG = FragmentModal.class.getSimpleName();
	// --------------------------------------------------------------------------
	// Comp
	// --------------------------------------------------------------------------
	private static boolean isCancelable = false;
	private static JsHandler jsHandler = null;
	private static WebView webView = null;
	private static FragmentActivity activity = null;

	private static PersistentConfig persistentConfig = null;

	/**
	 * Page history in start order; it is reset when URL_Modal starts and popped from its end by
	 * gotoButtonBack.
	 */
	private static ArrayList<String> arrayURL = null;
	private static View mainLayout = null;
	private static OnLoginListener onLoginListener =null;
	/**
	 * Start URL, compared with equals against each started URL to detect the root page.
	 */
	private static String URL_Modal =null;
	
	public static FragmentModal newInstance(FragmentActivity _activity,OnLoginListener _onLoginListener,String url) {
		FragmentModal fragmentModal = new FragmentModal();
		// setData writes static fields, so the most recent call's URL, listener and activity apply
		// to every FragmentModal instance.
		setData(_activity, _onLoginListener,url);
		return fragmentModal;
	}
	
	public static void setData(FragmentActivity _activity,OnLoginListener _onLoginListener,String url) {
		URL_Modal = url;
		onLoginListener =_onLoginListener;
		activity =_activity;
		// Saved under "SHARED_PREF_URL_MODAL" in addition to the static field.
		SharedPreferenceUtils.saveStringValue(activity, "SHARED_PREF_URL_MODAL", url);
		persistentConfig = new PersistentConfig(activity);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {

		mainLayout = inflater.inflate(R.layout.fragment_modal, container, false);
		getDialog().getWindow().setFlags(
				LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_FULLSCREEN);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		getDialog().setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				boolean result = false;
				// Only the release of the back key is handled and consumed, which routes back
				// presses to the page history.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					Logger.i(TAG, "KEYCODE_BACK");
					gotoButtonBack();
					result = true;
				}
				return result;
			}

		});
	   

		return mainLayout;

	}
	protected void processButtonBack() {
		dismiss();
		
	}
  

	// OnCreate
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);		
		// isCancelable keeps its initial false in this class, so the dialog is not cancelable.
		// Back presses still reach the key listener above.
		setCancelable(isCancelable);		
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initGUI();
	}

	
	@Override
	public void onDismiss(DialogInterface arg0) {
		super.onDismiss(arg0);
		webView.stopLoading();
	}

	@JavascriptInterface
	 @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	 private void initGUI() {
		 Logger.i(TAG, "URL_Modal--"+ URL_Modal);
		 arrayURL = new ArrayList<String>();		
		 mainLayout.findViewById(R.id.img_close).setOnClickListener(new OnClickListener() {
					 
					@Override
					public void onClick(View arg0) {
						dismiss();
					}
				});
		 mainLayout.findViewById(R.id.img_back).setOnClickListener(new OnClickListener() {
						 
						@Override
						public void onClick(View arg0) {
							Logger.d(TAG, "btn Back");
							gotoButtonBack();
							
						}
					});
		
		 //loading
		 mainLayout.findViewById(R.id.pb_loading).startAnimation(
				 AnimationUtils.loadAnimation(activity, R.anim.rotate_spinner));

		
		 // Unlike the login dialog, this one sets no cache mode and does not clear the cache.
		 webView = (WebView) mainLayout.findViewById(R.id.webview);	
		 WebSettings webSettings = webView.getSettings();
		 webSettings.setJavaScriptEnabled(true);
		 webSettings.setDomStorageEnabled(true);
		 webSettings.setBuiltInZoomControls(false);		
		 webSettings.setAllowFileAccess(true);
		 webSettings.setRenderPriority(RenderPriority.HIGH);
		 
		 webSettings.setLoadsImagesAutomatically(true);
		 webSettings.setUserAgentString(Constants.USERAGENT_DEFAULT);
		 webView.setWebChromeClient(new WebChromeClient());
		 jsHandler = new JsHandler(activity, webView, onLoginListener);		
		 webView.addJavascriptInterface(jsHandler, "JsHandler");
		
		 webView.setWebViewClient(new ModalWebViewClient());
		 
		 // Cookies are set for the start URL before it is loaded, so the first request carries
		 // them.
		 persistentConfig.setCookieToURLWebview(URL_Modal);
		 webView.loadUrl(URL_Modal, Utils.addHeader(activity));
		    
	 }
	 
	@Override
	public void dismiss() {		
		 super.dismiss();
	}
		
	// ////////////class ModalWebViewClient
	private class ModalWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			mainLayout.findViewById(R.id.loading_wrapper).setVisibility(View.VISIBLE);
			// clear arrayURL
			if (url.equals(URL_Modal) ) {
				Logger.i(TAG, "clear arrayURL---");
				arrayURL = new ArrayList<String>();	
				((ImageView)mainLayout.findViewById(R.id.img_back)).setVisibility(View.GONE);
			}else {
				ImageView imageView = (ImageView)mainLayout.findViewById(R.id.img_back);
				imageView.setVisibility(View.VISIBLE);
			}
			arrayURL.add(url);
			
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {		
			 mainLayout.findViewById(R.id.loading_wrapper).setVisibility(View.GONE);			
			 //save cookie
			 persistentConfig.saveCookieFromURLWebview(url);		    
			 super.onPageFinished(view, url);
		}	
		@SuppressLint("NewApi")
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Delegates to the default handling, which cancels the load on an SSL error.
			super.onReceivedSslError(view, handler, error);					
		}
		
		@SuppressLint("NewApi")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			 Logger.i(TAG, "---------shouldOverrideUrlLoading---------" + url);
			 // URLs that Utils.isURLMob rejects open outside the dialog. Accepted URLs get cookies
			 // set and are reloaded with headers. Both paths return true, so the WebView never
			 // navigates on its own.
			 if (!Utils.isURLMob(url)) {
				 Utils.openOutsideUrl(activity, url);
				 return true;
			 }
			 persistentConfig.setCookieToURLWebview(url);
			 view.loadUrl(url, Utils.addHeader(activity));	
			  return true;
		}
	}
	
	
	protected void gotoButtonBack() {
		mainLayout.findViewById(R.id.loading_wrapper).setVisibility(View.VISIBLE);
		int size = arrayURL.size();
		String urlBackCurrent ="/games/dashboard";		
		// Example: history [S, P, Q] loads P and leaves [S], and P's start then makes it [S, P]. P
		// is not the start URL, so the back image stays visible.
		if (size > 1) {
			try {
				 urlBackCurrent =   arrayURL.get(size - 2);
				 // The last index is removed first so that index size-2 stays valid.
				 arrayURL.remove(size -1 );
				 arrayURL.remove(size -2 );
			} catch (Exception e) {
				e.printStackTrace();
			}		
			if (Utils.isURLMob(urlBackCurrent)) {
				persistentConfig.setCookieToURLWebview(urlBackCurrent);
				webView.loadUrl(urlBackCurrent, Utils.addHeader(activity));
			} else {
				webView.loadUrl(urlBackCurrent);
			}
			mainLayout.findViewById(R.id.loading_wrapper).setVisibility(View.GONE);
		} else if (size == 1) {
			// With only one entry, it checks whether that entry is the start page. If it is, the
			// fragment is removed by its tag; if not, the dialog is dismissed.
			String urlDB = arrayURL.get(0);
            if(urlDB.equals(URL_Modal)){
            	Logger.i(TAG, "urlDB---" + urlDB);
            	FragmentManager fragmentManager = activity.getSupportFragmentManager();
            	Fragment fremove = fragmentManager.findFragmentByTag("TAG_FRAGMENT_MODAL");            	
        		if (fremove != null) {
        			Logger.i(TAG, "close Modal---");
        			fragmentManager.beginTransaction().remove(fremove).commit();						
        		}
            }else {
            	dismiss();
			}
        } else  {
			// An empty history dismisses the dialog.
			dismiss();
		}
	}

}
