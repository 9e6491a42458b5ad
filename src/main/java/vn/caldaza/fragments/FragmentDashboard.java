/*
 * Shows a full-screen dialog whose WebView loads the base domain's "/games/dashboard" page with
 * extra headers and cookies, and keeps its own back history as a list of URLs. onAttach stores the
 * activity and config, onCreate registers a connectivity receiver, onViewCreated calls initGUI to
 * set up the WebView, and onDismiss stops loading and unregisters the receiver. The WebView client
 * records each started URL, keeps URLs accepted by Utils.isURLMob inside the WebView, hands the
 * rest to Utils.openOutsideUrl, and swaps failed pages for a local error page. Views, listeners
 * and history sit in static fields, so the static helpers act on the most recently created
 * dashboard and need onCreateView and initGUI to have run first.
 */
package vn.caldaza.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.NetworkInfo;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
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
import vn.caldaza.utils.NetUtils;
import vn.caldaza.utils.PersistentConfig;
import vn.caldaza.utils.Utils;

public class FragmentDashboard extends DialogFragment{
    private static final String TAG = FragmentDashboard.class.getSimpleName();
    /**
     * These fields are static and shared by every instance, so each new instance overwrites them
     * and the static helpers below read whatever was set last.
     */
    private static FragmentActivity activity;
    private static View mainLayout;
    private static WebView webView;
    private static PersistentConfig persistentConfig;
    private static FragmentLogin.OnLoginListener onLoginListener;
    private static FragmentPayment.OnPayServerSideListener onPayListener;
    private static JsHandler jsHandler;
    /**
     * Back history: URLs are appended in onPageStarted and shouldOverrideUrlLoading, skipping one
     * equal to the last entry, and gotoButtonBack consumes them.
     */
    private static ArrayList<String> arrayURL;
    private static boolean isCancelable = false;
	private static TextView textView;
	private static ImageView imageView;
    private static IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
    /**
     * Only a null NetworkInfo from NetUtils shows the disconnected layout; any non-null info hides
     * it, whatever its connected state.
     */
    private static BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo networkInfo = NetUtils.getNetworkInfo(context);
           
            if (networkInfo == null) {
                mainLayout.findViewById(R.id.layout_disconnected).setVisibility(View.VISIBLE);
            } else {
                mainLayout.findViewById(R.id.layout_disconnected).setVisibility(View.GONE);
            }
        }
    };

    /**
     * The listeners are kept through setData and later handed to JsHandler in initGUI.
     */
    public static FragmentDashboard getNewIntance(FragmentLogin.OnLoginListener onLoginListener, FragmentPayment.OnPayServerSideListener onPayListener) {
        FragmentDashboard fragmentDashboard = new FragmentDashboard();
        fragmentDashboard.setData(onLoginListener, onPayListener);
        return fragmentDashboard;
    }

    private void setData(FragmentLogin.OnLoginListener _onLoginListener, FragmentPayment.OnPayServerSideListener _onPayListener) {
        // Assigning through this still writes the static fields, so every instance sees these
        // listeners.
        this.onLoginListener = _onLoginListener;
        this.onPayListener = _onPayListener;
    }

    @Override
    public void onAttach(Activity _activity) {
        super.onAttach(_activity);
        // The host must be a FragmentActivity, or this cast throws ClassCastException.
        activity = (FragmentActivity) _activity;
        persistentConfig = new PersistentConfig(_activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainLayout = inflater.inflate(R.layout.fragment_dashboard, container, false);
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back is acted on only at key release, so one press runs gotoButtonBack once;
                // returning true consumes the key, so the dialog is not cancelled by it, while
                // other keys return false and keep their default handling.
                if ((event != null) && (keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    gotoButtonBack();
                } else {
                    return false;
                }

                return true;
            }
        });

        return mainLayout;
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must run before the dialog is created, which is why it sits in onCreate and not
        // in onCreateView.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // isCancelable is false, so the dialog closes only through dismiss, reached from img_close
        // or from gotoButtonBack when the history is empty.
        setCancelable(isCancelable);
        // Registered against the activity; onDismiss unregisters it, and its try/catch absorbs the
        // exception thrown when the receiver is not registered.
        activity.registerReceiver(broadcastReceiver, intentFilter);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initGUI(false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Stops any page still loading before the dialog goes away.
        webView.stopLoading();
        if (broadcastReceiver != null) {
            try {
                activity.unregisterReceiver(broadcastReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Builds the screen: resets the history, wires the close and back buttons, configures the
     * WebView, exposes JsHandler to page scripts and loads the dashboard URL with headers and
     * cookies.
     */
    @JavascriptInterface
    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    private void initGUI(boolean isUpdateUI) {
        Logger.i(TAG, "initGUI");
        arrayURL = new ArrayList<String>();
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
        mainLayout.findViewById(R.id.pb_loading).startAnimation(AnimationUtils.loadAnimation(activity, R.anim.rotate_spinner));

        webView = (WebView) mainLayout.findViewById(R.id.webview);
        // Together with LOAD_NO_CACHE below, this makes each page come from the network rather
        // than a cached copy.
        webView.clearCache(true);
        // init settings
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // The limit is 8 * 1024 = 8192 bytes.
        webSettings.setAppCacheMaxSize(8 * 1024);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setUserAgentString(Constants.USERAGENT_DEFAULT);
        // add function call js
        webView.setWebChromeClient(new WebChromeClient());

        // Page scripts reach this object under the name "JsHandler"; it is given the WebView and
        // both listeners.
        jsHandler = new JsHandler(activity, webView, onLoginListener, onPayListener);
        webView.addJavascriptInterface(jsHandler, "JsHandler");

        // init webview client
        webView.setWebViewClient(new DashboardWebViewClient());

        // For a base domain D this gives "D/games/dashboard"; gotoButtonBack uses the same URL as
        // its fallback, and modifyHeader keys on its "games/dashboard" part.
        String clientUrl = new StringBuilder(String.valueOf(Utils.getBaseDomain(activity))).append("/games/dashboard").toString();
        Map<String, String> listHeader = Utils.addHeader(activity);
        // Cookies are set for the URL before loadUrl so the first request already carries them.
        persistentConfig.setCookieToURLWebview(clientUrl);
        webView.loadUrl(clientUrl, listHeader);
    }
    private class DashboardWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            mainLayout.findViewById(R.id.loading_wrapper).setVisibility(View.VISIBLE);
            Logger.i(TAG, "onPageStarted---" + url);
            // Only consecutive duplicates are skipped: starts of A, B, A give [A, B, A]. URLs
            // already added by shouldOverrideUrlLoading match the last entry here and are not
            // added twice.
            int size = arrayURL.size();
            if (size == 0) {
                arrayURL.add(url);
            } else if (size >= 1) {
                String tmp = arrayURL.get(size - 1);
                if (!tmp.equals(url)) {
                        arrayURL.add(url);
                }
            }
            // Updates the header for the new URL on the UI thread.
            modifyHeader(url);
        }
        
        @Override
        @SuppressLint("NewApi")
        public void onPageFinished(WebView view, String url) {
            Logger.i(TAG, "onPageFinished:" + url);
            mainLayout.findViewById(R.id.loading_wrapper).setVisibility(View.GONE);
            // For URLs accepted by isURLMob, once the page finishes, the string from
            // Utils.parseFormHtml("parseFormDashboard") is loaded with the same headers.
            if (Utils.isURLMob(url)) {
                view.getSettings().setDefaultTextEncodingName("utf-8");
                view.loadUrl(Utils.parseFormHtml("parseFormDashboard"), Utils.addHeader(activity));
            }
            super.onPageFinished(view, url);
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            String s;
            try {
                // If the asset is missing or unreadable the method returns, leaving the WebView's
                // own error display.
                InputStream is = activity.getAssets().open("mob-page-error.html");
                s = IOUtils.toString(is);
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            // Fills the template's placeholders; the failing URL is HTML-escaped, and a null one
            // becomes an empty string.
            s = s.replace("[BUTTONSTYLE]", "btnTryAgain");
            s = s.replace("[RELOADLINK]", failingUrl == null ? "" : TextUtils.htmlEncode(failingUrl));
            // show the local error page
            view.loadDataWithBaseURL(null, s, "text/html", "utf-8", null);
        }

        @Override
        @SuppressLint("NewApi")
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The default WebViewClient handling cancels the load on an SSL error.
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        @SuppressLint("NewApi")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.i(TAG, "shouldOverrideUrlLoading:" + url);
            // Returning true in both branches means the WebView never loads a URL on its own:
            // accepted URLs are reloaded here with headers and cookies, the rest go to
            // Utils.openOutsideUrl.
            if (Utils.isURLMob(url)) {
                modifyHeader(url);

                int size = arrayURL.size();
                if (size == 0) {
                    arrayURL.add(url);
                } else if (size >= 1) {
                    String tmp = arrayURL.get(size - 1);
                    if (!tmp.equals(url)) {
                        arrayURL.add(url);
                    }
                }
                Map<String, String> listHeader = Utils.addHeader(activity);
                persistentConfig.setCookieToURLWebview(url);
                view.loadUrl(url, listHeader);
                return true;
            }
            Utils.openOutsideUrl(activity, url);
            return true;
        }
    }

    @SuppressLint("NewApi")
    protected void gotoButtonBack() {
        mainLayout.findViewById(R.id.loading_wrapper).setVisibility(View.VISIBLE);
        int size = arrayURL.size();
        String urlBackCurrent = new StringBuilder(String.valueOf(Utils.getBaseDomain(activity))).append("/games/dashboard").toString();
        if (size > 0) {
            try {
                if (size == 1) {
                    arrayURL.remove(0);
                } else {
                    urlBackCurrent = arrayURL.get(size - 2);
                    // The last index is removed first, so size - 2 still points at the right
                    // entry.
                    arrayURL.remove(size - 1);
                    arrayURL.remove(size - 2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Logger.i(TAG, "------urlBackCurrent:" +urlBackCurrent);
            persistentConfig.setCookieToURLWebview(urlBackCurrent);
            modifyHeader(urlBackCurrent);
            webView.loadUrl(urlBackCurrent, Utils.addHeader(activity));
            // The spinner is hidden as soon as the load is issued; onPageStarted shows it again
            // when the page begins.
            mainLayout.findViewById(R.id.loading_wrapper).setVisibility(View.GONE);
        } else {
            dismiss();
        }
    }

	/**
	 * Posts to the UI thread so callers on any thread can use it. With lang "vi", a dashboard URL
	 * shows txtNews with its text and hides the back button, and other URLs hide txtNews and show
	 * back. Other languages only toggle the back button the same way, leaving txtNews as it was.
	 */
	public static void modifyHeader(final String url) {
		if (activity == null) {
			Logger.d(TAG, "activity----nulllll");
		}
		try {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String lang = Utils.getLang(activity);
					Logger.d(TAG, "modifyHeader----lang:" + lang);
					if (lang.equals("vi")) {
						boolean showbtnBack = true;
						if (url.contains("games/dashboard")) {
							textView = (TextView) mainLayout.findViewById(R.id.txtNews);
							textView.setVisibility(View.VISIBLE);
                            // set text for textview
                            textView.setText(activity.getString(R.string.txtNews));
                            showbtnBack = false;
                        } else {
                            textView = (TextView) mainLayout.findViewById(R.id.txtNews);
                            textView.setVisibility(View.GONE);
                        }
                        if(showbtnBack){
                        	imageView = (ImageView) mainLayout.findViewById(R.id.img_back);
                        	imageView.setVisibility(View.VISIBLE);
                        }else{
                        	imageView = (ImageView) mainLayout.findViewById(R.id.img_back);
                        	imageView.setVisibility(View.GONE);
                        }
                    } else {
                    	if (url.contains("games/dashboard")) {
                    		imageView = (ImageView) mainLayout.findViewById(R.id.img_back);
                        	imageView.setVisibility(View.GONE);
                        }else{
                        	imageView = (ImageView) mainLayout.findViewById(R.id.img_back);
                        	imageView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
    /**
     * Shows the spinner on the last created dashboard layout.
     */
    public static void enableLoading() {
        Logger.i(TAG, "enableLoading");
        mainLayout.findViewById(R.id.loading_wrapper).setVisibility(View.VISIBLE);
    }

    /**
     * Hides the spinner on the last created dashboard layout.
     */
    public static void disableLoading() {
        Logger.i(TAG, "disableLoading");
        mainLayout.findViewById(R.id.loading_wrapper).setVisibility(View.GONE);
    }

    /**
     * Reloads the current page; onPageStarted does not add it to the history again while it
     * matches the last entry.
     */
    public static void onRefresh() {
    	Logger.i(TAG, "onRefresh DB");
    	webView.reload();
    }
    @Override
    public void dismiss() {
        Logger.i(TAG, "dismiss");
        super.dismiss();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.i(TAG, "onActivityResult------------requestCode:" + requestCode + "------resultCode:" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 64206 is passed on, and only when a fragment tagged
        // TAG_FRAGMENT_REQUEST_FB exists; every other code stops at the super call.
        if (requestCode == 64206) {
            Logger.i(TAG, "Main--------requestCode == 64206 FB");

            Fragment frmFB = activity.getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_REQUEST_FB");
            if (frmFB != null) {
                Logger.i(TAG, "resultCode:" + resultCode);
                frmFB.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

}
