/*
 * Runs a Facebook login that asks for the email permission as soon as the dialog's view is built.
 * It then posts the access token to the base domain's "/users/updateFromFacebook" path and shows
 * the returned HTML in a full-screen WebView. The activity, WebView, listener, config and
 * navigation flags are static, so every instance shares them. setData and setActivity must run
 * before the dialog is shown, and onActivityResult must feed the login result to callbackManager
 * for the callback registered in onCreate to fire.
 */
package vn.caldaza.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.io.IOUtils;

import vn.caldaza.R;
import vn.caldaza.javascript.JsHandler;
import vn.caldaza.service.ResService;
import vn.caldaza.utils.AppUtils;
import vn.caldaza.utils.Constants;
import vn.caldaza.utils.DoPostTask;
import vn.caldaza.utils.Logger;
import vn.caldaza.utils.MyTaskParams;
import vn.caldaza.utils.PersistentConfig;
import vn.caldaza.utils.SharedPreferenceUtils;
import vn.caldaza.utils.Utils;

@SuppressLint("NewApi")
public class FragmentUpdateFB extends DialogFragment {

	/**
	 * Set by onAttach and setActivity; onCreate, the login callbacks and the WebView client all
	 * read it.
	 */
	private static FragmentActivity activity;
	private static WebView webView;
	private static String TAG = FragmentUpdateFB.class.getSimpleName();
	/**
	 * Per-instance; it must exist before updateView starts the login, and onActivityResult hands
	 * results to it.
	 */
	CallbackManager callbackManager;
	private static JsHandler _jsHandler;
	private static View mainLayout;
	private static boolean checkedLoadData = false;
	private static boolean updatedView = false;
	/**
	 * Decides what the next back press does: true dismisses the dialog, false reloads url_modal.
	 * onPageFinished and gotoButtonBack set it.
	 */
	private static boolean backDB = false;
	/**
	 * Read from shared preferences in each onCreateView; it is both the back target and the page
	 * on which the back icon is hidden.
	 */
	private static String url_modal = null;
	private static FragmentLogin.OnLoginListener onLoginListener;
	/**
	 * Created only in setActivity, which gotoButtonBack and shouldOverrideUrlLoading rely on.
	 */
	private static PersistentConfig persistentConfig;
	private static boolean isCancelable;
	
	 @SuppressLint("NewApi")
@Override
	 public void onCreate(Bundle savedInstanceState) {
		Logger.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE,
				android.R.style.Theme_Translucent_NoTitleBar);
		// Reads the static flag, so setData must run before onCreate; without it the value stays
		// false and the dialog cannot be cancelled.
		setCancelable(isCancelable);
		// Logs a Base64 SHA digest of each signing certificate of the app. The lookup exceptions
		// are swallowed, so a failure here does not stop the fragment.
		try {
			String packagename = getActivity().getPackageName();
			PackageInfo info = getActivity().getPackageManager().getPackageInfo(packagename, PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
			MessageDigest md = MessageDigest.getInstance("SHA");
			md.update(signature.toByteArray());
			Logger.i("::::KeyHash---packagename:" +packagename + ":", Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
			} catch (PackageManager.NameNotFoundException e) {

			} catch (NoSuchAlgorithmException e) {

			}
		// The activity field here comes from onAttach, which the framework calls before onCreate.
		FacebookSdk.sdkInitialize(activity.getApplicationContext());
		FacebookSdk.setApplicationId(AppUtils.getFBID(activity));
		
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager,
		 new FacebookCallback<LoginResult>() {
								 
				     @Override
				     public void onSuccess(LoginResult loginResult) {
				    	// The token string goes to initGUI, which needs mainLayout, so it relies
				    	// on onCreateView having run before the login returns.
				    	AccessToken accessToken = loginResult.getAccessToken();
						Logger.i(TAG, "LoginManager::onSuccess");
						Logger.i(TAG, "LoginManager::getToken");
						initGUI(accessToken.getToken());
				     }
				     @Override
				     public void onCancel() {
				    	 Logger.i(TAG, "LoginManager::onCancel");
				    	 // Removal by tag only finds this dialog if it was shown with the
				    	 // "TAG_FRAGMENT_UPDATE_FB" tag; otherwise a cancelled login leaves the
				    	 // dialog open.
				    	 FragmentManager fm = activity.getSupportFragmentManager();
			    		Fragment fremove = fm.findFragmentByTag("TAG_FRAGMENT_UPDATE_FB");
			    		if (fremove != null) {
			    			Logger.i(TAG, "TAG_FRAGMENT_UPDATE_FB remove");
			    			fm.beginTransaction().remove(fremove).commit();
			    		}
			    		
				     }
				     @Override
				     public void onError(FacebookException exception) {
				    	 Logger.i(TAG, "LoginManager::onError");
				    	 // Same as a cancelled login: the dialog is removed by its tag.
				    	 FragmentManager fm = activity.getSupportFragmentManager();
			    		Fragment fremove = fm.findFragmentByTag("TAG_FRAGMENT_UPDATE_FB");
			    		if (fremove != null) {
			    			Logger.i(TAG, "TAG_FRAGMENT_UPDATE_FB remove");
			    			fm.beginTransaction().remove(fremove).commit();
			    		}
				     }
			    });
			 }

    @SuppressLint("SimpleDateFormat")
	@Override
 	public View onCreateView(LayoutInflater inflater, ViewGroup container,
 			Bundle savedInstanceState) {

 		mainLayout = inflater.inflate(R.layout.fragment_modal, container,
 				false);

 		getDialog().getWindow().setFlags(
 				WindowManager.LayoutParams.FLAG_FULLSCREEN,
 				WindowManager.LayoutParams.FLAG_FULLSCREEN);

 		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

 		// Routes the hardware back key through gotoButtonBack instead of the dialog's own cancel.
 		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
 			@Override
 			public boolean onKey(DialogInterface dialog, int keyCode,
 					KeyEvent event) {

 				// Only the ACTION_UP event counts, so one press makes one call rather than one for
 				// key-down and one for key-up. Returning true consumes it, so the dialog does not
 				// also close itself.
 				if ((event != null) && (keyCode == KeyEvent.KEYCODE_BACK)
 						&& (event.getAction() == KeyEvent.ACTION_UP)) {
 					gotoButtonBack();
 					return true;
 				}

 				return false;
 			}
 		});
 		
 		mainLayout.findViewById(R.id.loading_wrapper).setVisibility(View.VISIBLE);
 		mainLayout.findViewById(R.id.img_close).setOnClickListener(
 				new View.OnClickListener() {
 					@Override
 					public void onClick(View v) {
 						dismiss();
 					}
 				});
 		
 		mainLayout.findViewById(R.id.loading_wrapper).setVisibility(
				View.VISIBLE);
		// The spinner keeps rotating until onPageFinished hides its wrapper.
		mainLayout.findViewById(R.id.pb_loading).startAnimation(
				AnimationUtils.loadAnimation(activity, R.anim.rotate_spinner));

 		mainLayout.findViewById(R.id.img_back).setOnClickListener(
 				new View.OnClickListener() {
 					@Override
 					public void onClick(View v) {
 						Logger.d(TAG, "btn Back ----------");
 						gotoButtonBack();
 					}
 				});
 		
 		// Each new view resets the back state and rereads url_modal before updateView starts the
 		// Facebook login.
 		updatedView = false;
		 url_modal = SharedPreferenceUtils.getStringValue(activity, "SHARED_PREF_URL_MODAL");
		 backDB = false;
		 updateView();
		 
		return mainLayout;

 	}
    
    @SuppressLint("NewApi")
	protected void gotoButtonBack() {
		Logger.i(TAG, "---------backDB---------" + backDB);
		mainLayout.findViewById(R.id.loading_wrapper).setVisibility(
				View.VISIBLE);
		// webView stays null until a login has succeeded, so an early back press closes the
		// dialog. For example, on any other page the first back press loads url_modal and sets
		// backDB, and the second press dismisses.
		if (backDB || webView == null) {
			Logger.i(TAG, "---------dismiss---------");
			dismiss();
		} else {
			backDB = true;
			SharedPreferenceUtils.saveStringValue(activity, "UPDATEGUESTINDEX", "UPDATEGUESTINDEX");
			Logger.i(TAG, "gotoButtonBack-------" + url_modal);
			// Cookies are set for url_modal before loading it, and the headers from
			// Utils.addHeader go with the request.
			persistentConfig.setCookieToURLWebview(url_modal);
			
			webView.loadUrl(url_modal, Utils.addHeader(activity));
			mainLayout.findViewById(R.id.loading_wrapper).setVisibility(
					View.GONE);
		}
	}
    private void updateView() {
		Logger.i(TAG, "updateView:: logInWithReadPermissions");
		// Passing this fragment makes the login result come back through this fragment's
		// onActivityResult.
		LoginManager.getInstance().logInWithReadPermissions(this, 
			Arrays.asList("email"));
    }

    /**
     * Builds a new fragment, but setData writes static fields, so the listener and cancelable flag
     * apply to every instance.
     */
    public FragmentUpdateFB getInstance(
			final FragmentLogin.OnLoginListener _onLoginListener, boolean b_isCancelable) {
		FragmentUpdateFB fragmentFB = new FragmentUpdateFB();
		fragmentFB.setData(b_isCancelable, _onLoginListener);
		return fragmentFB;
	}

	public void setData(boolean _isCancelable, final FragmentLogin.OnLoginListener _onLoginListener) {
		isCancelable = _isCancelable;
		onLoginListener = _onLoginListener;
	}
	/**
	 * Must be called before the dialog is used. onAttach sets activity but never creates
	 * persistentConfig.
	 */
	public void setActivity(FragmentActivity _activity) {
		activity = _activity;
		persistentConfig = new PersistentConfig(activity);
	}
	 @Override
	 public void onStart() {
		 super.onStart();
		 // Reset on every start; in this class the flag is only read for logging.
		 checkedLoadData = false;
	 }
	 
	 @Override
	 public void onStop() {
		 super.onStop();
		 Logger.i(TAG, "onStop");
	 }
	 @Override
	 public void onViewCreated(View view, Bundle savedInstanceState) {
		 super.onViewCreated(view, savedInstanceState);
	 }
	 @Override
	    public void onAttach(Activity _activity) {
	        super.onAttach(_activity);
	        activity = (FragmentActivity) _activity;
	    }
	 @Override
		public void onDismiss(DialogInterface dialog) {
		Logger.i(TAG, "onDismiss");
		super.onDismiss(dialog);
	 }
	 
	 @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data)
	    {
		 	Logger.i(TAG,"onActivityResult------------requestCode:"+requestCode+"------resultCode:"+resultCode);
	        super.onActivityResult(requestCode, resultCode, data);
	        // Without this forwarding the LoginManager callback in onCreate would never run.
	        callbackManager.onActivityResult(requestCode, resultCode, data);
	    }
	 @Override
	 public void onSaveInstanceState(Bundle outState) {
	     super.onSaveInstanceState(outState);
	 }
	 
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@JavascriptInterface
	private void initGUI(String accessToken) {
		Logger.i(TAG, "initGUI");
		webView = (WebView) mainLayout.findViewById(R.id.webview);
		webView.clearCache(true);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setAllowFileAccess(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setDatabaseEnabled(true);
		// 8 * 1024 = 8192 bytes for the app cache limit, while LOAD_NO_CACHE below keeps page
		// loads from using the cache.
		webSettings.setAppCacheMaxSize(8 * 1024);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setUserAgentString(Constants.USERAGENT_DEFAULT);
		webView.requestFocus(View.FOCUS_UP);
		webView.setWebChromeClient(new WebChromeClient());

		// The handler gets the login listener, so page JavaScript can call it under the name
		// "JsHandler" registered below.
		_jsHandler = new JsHandler(activity, webView, onLoginListener);

		webView.addJavascriptInterface(_jsHandler, "JsHandler");
		webView.setWebViewClient(new WebViewClientUpdateFB());
		Logger.i(TAG, "send data to plf");
		String urlClient = Utils.getBaseDomain(activity) + "/users/updateFromFacebook";

		HashMap<String, String> postParameters = new HashMap<String, String>();
		postParameters.put("token", accessToken);
		try {
			// task.get() waits for the POST to finish. If it is interrupted or fails, the
			// exception is only printed and nothing is loaded into the WebView.
			DoPostTask task = new DoPostTask(activity);
			MyTaskParams params = new MyTaskParams(urlClient, postParameters);
			task.execute(params);
			
			ResService response = task.get();
			if(response.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// On HTTP 200 the response body is rendered with urlClient as its base, so
				// relative links in it resolve against the update endpoint.
				webView.loadDataWithBaseURL(urlClient, response.getResponseBody(),"text/html", "UTF-8", null);		
			} else {
				Logger.i(TAG, "show error");
        		String mPageErrorHtml = "";
                try {
                	InputStream is = activity.getAssets().open("mob-page-error.html");
                	mPageErrorHtml = IOUtils.toString(is);
                	is.close();
                	// Fills the error template's placeholders; here the reload link is left empty,
                	// while onReceivedError inserts the failing URL.
                	mPageErrorHtml = mPageErrorHtml.replace("[BUTTONSTYLE]","btnTryAgain");
                	mPageErrorHtml = mPageErrorHtml.replace("[RELOADLINK]", "");
                	webView.loadDataWithBaseURL(null, mPageErrorHtml, "text/html", "utf-8", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        	}

		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Keeps navigation inside the dialog and updates the back icon, the spinner and backDB for
	 * each page.
	 */
	private class WebViewClientUpdateFB extends WebViewClient {
				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					Logger.i(TAG, "onPageStarted:" + url);
					// On each page start, any fragments tagged "TAG_FRAGMENT_LOGIN" or
					// "TAG_FRAGMENT_MODAL" are removed.
					FragmentManager fm = activity.getSupportFragmentManager();
		    		Fragment fremove = fm.findFragmentByTag("TAG_FRAGMENT_LOGIN");
		    		if (fremove != null) {
		    			Logger.i(TAG, "TAG_FRAGMENT_LOGIN fmremove");
		    			fm.beginTransaction().remove(fremove).commit();
		    		}
		    		fremove = fm.findFragmentByTag("TAG_FRAGMENT_MODAL");
		    		if (fremove != null) {
		    			fm.beginTransaction().remove(fremove).commit();
		    		}
		    		// The back icon is hidden on url_modal or the update endpoint and shown on any
		    		// other page.
		    		if (url.equals(url_modal) || url.endsWith("/users/updateFromFacebook")) {
						ImageView imageView = (ImageView)mainLayout.findViewById(R.id.img_back);
						imageView.setVisibility(View.GONE);
					} else {
						ImageView imageView = (ImageView)mainLayout.findViewById(R.id.img_back);
						imageView.setVisibility(View.VISIBLE);
					}
					mainLayout.findViewById(R.id.loading_wrapper).setVisibility(View.VISIBLE);
					super.onPageStarted(view, url, favicon);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					Logger.i(TAG, "onPageFinished:" +  url + "---backDB----" + backDB + "-url_modal-"+url_modal);
					// Finishing on url_modal makes the next back press dismiss; finishing on any
					// other page makes it return to url_modal.
					if (url.equals(url_modal)) {
						backDB = true;
					} else {
						backDB = false;
					}
					Logger.i(TAG, "checkedLoadData:" +  checkedLoadData + "---backDB----" + backDB);
					
					// For URLs accepted by Utils.isURLMob, loads the string Utils.parseFormHtml
					// builds for "parseFormUpdateFB", with utf-8 as the text encoding.
					if (Utils.isURLMob(url)) {
						view.getSettings().setDefaultTextEncodingName("utf-8");
						view.loadUrl(Utils.parseFormHtml("parseFormUpdateFB"), Utils.addHeader(activity));
					} 
					mainLayout.findViewById(R.id.loading_wrapper).setVisibility(View.GONE);
				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description, failingUrl);
					Logger.i(TAG, "onReceivedError:" + description);
					String mPageErrorHtml;
					try {
						// If the error template cannot be read, the method returns and leaves the
						// WebView's own error page in place.
						InputStream is = activity.getAssets().open("mob-page-error.html");
						mPageErrorHtml = IOUtils.toString(is);
						is.close();
						mPageErrorHtml = mPageErrorHtml.replace("[BUTTONSTYLE]",
								"btnTryAgain");
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
					// The failing URL is HTML-escaped before it goes into the template; for
					// example "a&b" becomes "a&amp;b".
					mPageErrorHtml = mPageErrorHtml.replace("[RELOADLINK]",
							TextUtils.htmlEncode(failingUrl));
					view.loadDataWithBaseURL(null, mPageErrorHtml,
							"text/html", "utf-8", null);
				}
				@SuppressLint("NewApi")
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// URLs accepted by Utils.isURLMob load in this WebView with cookies and
					// headers; any other URL goes to Utils.openOutsideUrl. Returning true in both
					// cases means the WebView never navigates on its own.
					if (Utils.isURLMob(url)) {
						Map<String, String> listHeader = Utils.addHeader(activity);
						persistentConfig.setCookieToURLWebview(url);
						view.loadUrl(url, listHeader);
						return true;
					}
					Utils.openOutsideUrl(activity, url);
					return true;
				}
			}
}
