/*
 * Runs a Facebook login inside a full-screen dialog, sends the resulting access token to the app's
 * server, and shows the HTML the server returns in a WebView with a JavaScript bridge. onAttach
 * stores the host activity and a PersistentConfig, onCreate initialises the SDK and registers the
 * login callback, and onCreateView starts the login. The SDK's answer reaches onActivityResult,
 * which hands it to the callback manager, whose onSuccess calls initGUI. Later navigation is
 * steered by WebViewClientFB, modifyHeader and gotoButtonBack. The activity, layout, WebView and
 * listener are static fields, so every instance of this class shares them.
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
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Base64;
import android.text.TextUtils;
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
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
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
import vn.caldaza.utils.Utils;

/**
 * The host must be a FragmentActivity, because onAttach casts to it and the login, header and back
 * logic all use the support fragment manager.
 */
@SuppressLint("NewApi")
public class FragmentFB extends DialogFragment {
	// Init
	private static String TAG = "CALDAZA::" + FragmentFB.class.getSimpleName();
	/**
	 * Set by onAttach, or earlier by setActivity, and read by the static modifyHeader and by every
	 * callback; onCreate relies on it already being set when it initialises the SDK.
	 */
	private static FragmentActivity activity; // Context
	/**
	 * Stored by setData and later given to the JsHandler in initGUI, so setData must be called
	 * before the login succeeds.
	 */
	private static FragmentLogin.OnLoginListener onLoginListener;
	private static PersistentConfig persistentConfig;

	private static View mainLayout;
	private static WebView webView;
	private static JsHandler jsHandler;
	/**
	 * Read in onCreate, so a value passed to setData only applies to fragments created after that
	 * call.
	 */
	private static boolean isCancelable = false;
	CallbackManager callbackManager;
	/**
	 * Null until initGUI runs; onPageFinished compares finished URLs against it to decide whether
	 * to save cookies.
	 */
	private static String urlRreveiceAccessToken = null;
	
	@Override
	@SuppressLint("NewApi")
	public void onCreate(final Bundle savedInstanceState) {
		Logger.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// set the display should add the elements of the title - no Title bar
		// Don't add Title
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
		// A false value keeps the dialog open on outside touches; the back key is still handled by
		// the key listener set in onCreateView.
		setCancelable(isCancelable);
		// Logs, for each signing certificate, the Base64 text of its SHA digest; both checked
		// exceptions are swallowed, so a failure here does not stop onCreate.
		try {
			String packagename = getActivity().getPackageName();
			PackageInfo info = getActivity().getPackageManager().getPackageInfo(packagename, PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Logger.i("::::KeyHash---packagename:" + packagename + ":", Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException e2) {
		} catch (NoSuchAlgorithmException e2) {
		}
		
		// Needs the activity stored by onAttach; the app id comes from AppUtils instead of the
		// manifest.
		FacebookSdk.sdkInitialize(activity.getApplicationContext());
		FacebookSdk.setApplicationId(AppUtils.getFBID(activity));

		// callback
		callbackManager = CallbackManager.Factory.create();
		// registration callback manager facebook
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

			// Called after onActivityResult forwards the login result to the callback manager; the
			// token string is all that initGUI needs.
			@Override
			public void onSuccess(final LoginResult loginResult) {
				final AccessToken accessToken = loginResult.getAccessToken();
				Logger.i(TAG, "LoginManager::onSuccess");
				Logger.i(TAG, "LoginManager::getToken");
				initGUI(accessToken.getToken());
			}

			// Cancel and error both just close the login fragment and do not tell the listener.
			@Override
			public void onCancel() {
				Logger.i(TAG, "LoginManager::onCancel");
				removeFragment();
			}

			@Override
			public void onError(final FacebookException exception) {
				Logger.i(TAG, "LoginManager::onError");
				removeFragment();
			}

			// Only removes a fragment that the caller added under the tag "TAG_FRAGMENT_LOGIN_FB";
			// if none is found it does nothing.
			private void removeFragment() {
				FragmentManager fm = activity.getSupportFragmentManager();
				Fragment fremove = fm.findFragmentByTag("TAG_FRAGMENT_LOGIN_FB");
				if (fremove != null) {
					Logger.i(TAG, "TAG_FRAGMENT_LOGIN_FB remove");
					fm.beginTransaction().remove(fremove).commit();
				}
			}
		});
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// set fragment custom UI
		mainLayout = inflater.inflate(R.layout.fragment_login_fb, container, false);
		// Together with the no-title feature and the translucent no-title style, this makes the
		// dialog cover the whole screen.
		getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// dialog full screen and disable Title
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		// set on Key Press listener by dialog
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			// Both key down and key up events reach this listener, so checking ACTION_UP makes one
			// back press run gotoButtonBack once; returning false lets the dialog handle all other
			// keys.
			@Override
			public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
				if (event != null) {
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) { // Back key pressed
						gotoButtonBack();
						return true;
					}
				}
				return false;
			}
		});
		// call close button
		mainLayout.findViewById(R.id.loading_wrapper).setVisibility(View.VISIBLE);
		// The close button dismisses the dialog directly, while the back button goes to the
		// server's users page.
		mainLayout.findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				dismiss();
			}
		});
		// call Back button
		mainLayout.findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Logger.d(TAG, "btn Back");
				gotoButtonBack();
			}
		});
		mainLayout.findViewById(R.id.loading_wrapper).setVisibility(View.VISIBLE);
		// The spinner keeps turning until the first onPageFinished hides loading_wrapper.
		mainLayout.findViewById(R.id.pb_loading).startAnimation(AnimationUtils.loadAnimation(activity, R.anim.rotate_spinner));

		// Login starts as soon as the view exists; its result comes back later through
		// onActivityResult.
		updateView();
		return mainLayout;
	}

	private void updateView() {
		Logger.i(TAG, "updateView" + ":: logInWithReadPermissions");
		// Passing this fragment sends the login activity's result back to this fragment's
		// onActivityResult; only the "email" read permission is requested.
		LoginManager.getInstance().logInWithReadPermissions(FragmentFB.this, Arrays.asList("email"));
	}

	/**
	 * The new fragment's data is written to static fields, so each call replaces the cancelable
	 * flag and listener for all instances.
	 */
	public FragmentFB getInstance(FragmentLogin.OnLoginListener _onLoginListener, boolean _isCancelable) {
		Logger.i(TAG, "getInstance");
		FragmentFB login = new FragmentFB();
		login.setData(_isCancelable, _onLoginListener);
		return login;
	}

	public void setData(final boolean _isCancelable, final FragmentLogin.OnLoginListener _onLoginListener) {
		isCancelable = _isCancelable;
		onLoginListener = _onLoginListener;
	}
	
	/**
	 * onAttach overwrites this value with the attaching activity.
	 */
	public void setActivity(FragmentActivity _activity) {
		Logger.i(TAG, "setActivity");
		activity = _activity;
	}

	@Override
	public void onStart() {
		Logger.i(TAG, "onStart");
		super.onStart();
	}

	@Override
	public void onStop() {
		Logger.i(TAG, "onStop");
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Logger.i(TAG, "onViewCreated");
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onAttach(final Activity _activity) {
		super.onAttach(_activity);
		// Throws ClassCastException if the host activity is not a FragmentActivity; the
		// PersistentConfig made here is used by the WebView client and by gotoButtonBack.
		activity = (FragmentActivity) _activity;
		persistentConfig = new PersistentConfig(activity);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.i(TAG, "onActivityResult------------requestCode:" + requestCode + "------resultCode:" + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forwarding the FacebookCallback registered in onCreate is never called and
		// the dialog stays on the spinner.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
		
	/**
	 * Posts the token and blocks the calling thread on task.get() until the server answers. It
	 * then configures the WebView and loads the answer's body as HTML. If the wait is interrupted
	 * or the task fails, response stays the freshly created ResService.
	 */
	@JavascriptInterface
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void initGUI(String accessToken) {
		urlRreveiceAccessToken = Utils.getBaseDomain(activity) + "/users/reveiceAccessToken";
		Logger.i(TAG, "initGUI");
		Logger.i(TAG, "urlRreveiceAccessToken:" + urlRreveiceAccessToken);
		ResService response = new ResService();
		try {
			 HashMap<String, String> postParameters = new HashMap<String, String>();
			 postParameters.put("access_token", accessToken);
             DoPostTask task = new DoPostTask(activity);
             MyTaskParams params = new MyTaskParams(urlRreveiceAccessToken, postParameters);
             task.execute(new MyTaskParams[] { params });
             // get() waits for the AsyncTask to finish, so the WebView is only set up after the
             // server has replied.
             response = task.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		webView = (WebView) mainLayout.findViewById(R.id.webview);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setAllowFileAccess(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setDatabaseEnabled(true);
		// 8 * 1024 is 8192 bytes.
		webSettings.setAppCacheMaxSize(8 * 1024);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// LOAD_NO_CACHE makes every page come from the network, even though app cache and database
		// storage are switched on.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setLoadsImagesAutomatically(true);
		
		webSettings.setUserAgentString(Constants.USERAGENT_DEFAULT);

		webView.setWebChromeClient(new WebChromeClient());
		jsHandler = new JsHandler(activity, webView, onLoginListener);
		// add javascript Interface to this webview
		webView.addJavascriptInterface(jsHandler, "JsHandler");
		webView.setWebViewClient(new WebViewClientFB());
		// The endpoint URL is the base URL, so relative links and resources in the returned HTML
		// resolve against the server.
		webView.loadDataWithBaseURL(urlRreveiceAccessToken, response.getResponseBody(), "text/html", "UTF-8", null);
	}

	/**
	 * Keeps navigation inside the base domain's /users pages, carries cookies and headers, and
	 * updates the header and loading state for each page.
	 */
	private class WebViewClientFB extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, final String url, Bitmap favicon) {
			// Every page start closes any fragment tagged "TAG_FRAGMENT_LOGIN", so an earlier
			// login screen goes away once web content is showing.
			FragmentManager fm = activity.getSupportFragmentManager();
			Fragment fremove = fm.findFragmentByTag("TAG_FRAGMENT_LOGIN");
			if (fremove != null) {
				fm.beginTransaction().remove(fremove).commit();
			}
			modifyHeader(url);
			mainLayout.findViewById(R.id.loading_wrapper).setVisibility(View.VISIBLE);
			
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(final WebView view, final String url) {
			super.onPageFinished(view, url);
			Logger.i(TAG, "onPageFinished:" + url + "---" + urlRreveiceAccessToken);

			// Cookies are saved for every finished page except the token endpoint.
			if (!url.equals(urlRreveiceAccessToken)) {
				persistentConfig.saveCookieFromURLWebview(url);
			}

			// On pages that Utils.isURLMob accepts, a script from
			// Utils.parseFormHtml("parseFormFB") is loaded into the current page with the app's
			// headers.
			if (Utils.isURLMob(url)) {
				// Force UTF-8 text encoding before injecting the form script
				view.getSettings().setDefaultTextEncodingName("utf-8");
				view.loadUrl(Utils.parseFormHtml("parseFormFB"), Utils.addHeader(activity));
			}
			
			// Any page finish hides the loading overlay, whether or not a script was injected.
			mainLayout.findViewById(R.id.loading_wrapper).setVisibility(View.GONE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Logger.i(TAG, "onReceivedError:" + description);

			// Builds the error page from the asset template; if the asset cannot be read, the
			// method returns and leaves the WebView's content as it is.
			String data;
			try {
				InputStream is = activity.getAssets().open("mob-page-error.html");
				data = IOUtils.toString(is);
				is.close();
				data = data.replace("[BUTTONSTYLE]", "btnTryAgain");
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

			// The failing URL is HTML-encoded before it replaces [RELOADLINK], so characters such
			// as quotes cannot break the page's markup.
			view.loadDataWithBaseURL(null, data.replace("[RELOADLINK]", TextUtils.htmlEncode(failingUrl)), "text/html", "utf-8", null);
		}

		@SuppressLint("NewApi")
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			Logger.i(TAG, "url shouldOverrideUrlLoading:" + url + "----" + urlRreveiceAccessToken);
			modifyHeader(url);
			if (isBaseDomainUsersUrl(url)) {
				persistentConfig.setCookieToURLWebview(url);
				view.loadUrl(url, Utils.addHeader(activity));
			}
			return true;
		}
	}

	/* Method Define */

	private static boolean isBaseDomainUsersUrl(final String url) {
		if (url == null) {
			return false;
		}
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		String host = uri.getHost();
		String path = uri.getPath();
		if (host == null || path == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
			return false;
		}
		String base = Constants.BASE_URL_DOMAIN;
		int sep = base.indexOf("://");
		if (sep >= 0) {
			base = base.substring(sep + 3);
		}
		// uri.getPort() is -1 when the URL has no port, and then only the host is compared.
		String hostPort = (uri.getPort() != -1 ? host + ":" + uri.getPort() : host).toLowerCase();
		base = base.toLowerCase();
		String basePath = base.indexOf('/') >= 0 ? base.substring(base.indexOf('/')) : "";
		base = base.substring(0, base.length() - basePath.length());
		boolean hostMatches = hostPort.equals(base) || hostPort.endsWith("." + base);
		return hostMatches && path.startsWith(basePath + "/users");
	}

	/**
	 * Runs on the UI thread because it is called from WebView client callbacks. The back button is
	 * shown on the token page and on facebook_register pages; every other page shows the login
	 * title and hides back.
	 */
	public static void modifyHeader(final String url) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Logger.i(TAG, "url:" + url);
				if (url.equals(Utils.getBaseDomain(activity) + "/users/reveiceAccessToken") || url.contains("users/facebook_register")) {
					mainLayout.findViewById(R.id.img_back).setVisibility(View.VISIBLE);
				}else{
					TextView textView = ((TextView) mainLayout.findViewById(R.id.txtLogin));
					textView.setVisibility(View.VISIBLE);
					textView.setText(activity.getString(R.string.txtLogin));
					mainLayout.findViewById(R.id.img_back).setVisibility(View.GONE);
				}
			}
		});
	}

	@SuppressLint("NewApi")
	protected void gotoButtonBack() {
		if (webView == null) {
			dismiss();
			return;
		}
		mainLayout.findViewById(R.id.loading_wrapper).setVisibility(View.VISIBLE);
		String clientUrl = Utils.getBaseDomain(activity) + "/users";
		persistentConfig.setCookieToURLWebview(clientUrl);
		modifyHeader(clientUrl);
		webView.loadUrl(clientUrl, Utils.addHeader(activity));
		// loadUrl returns before the page loads, so the overlay is hidden at once; onPageStarted
		// shows it again while the page loads.
		mainLayout.findViewById(R.id.loading_wrapper).setVisibility(View.GONE);
	}
}
