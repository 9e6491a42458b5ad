/*
 * Static helpers for an Android client of a server platform. They read configuration from string
 * resources and shared preferences, build the device, app and player request headers, and show
 * toasts, alerts and a short greeting banner. setDomain writes the two domain preferences that
 * getDomain and getBaseDomain read back, and both fall back to Constants when a value is blank.
 * parseFormHtml builds a javascript: URL that sends a WebView page's form data to a JsHandler
 * bridge. saveLogin waits for a server call, then may register push messaging and refresh the
 * dashboard.
 */
package vn.caldaza.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import vn.caldaza.R;
import vn.caldaza.fragments.FragmentDashboard;
import vn.caldaza.gcm.ServerUtilities;
import vn.caldaza.service.ResService;

public class Utils {

	private static final String TAG = "Utils";
	
	public static boolean isURLMob(String url) {
		boolean result = false;
		String domain = getDomainName(url);
		Logger.i("domain plf:", domain);
		String host = domain.toLowerCase(Locale.US);
		if(isHostOrSubdomain(host, "sdkhost.example") || isHostOrSubdomain(host, "vps.devhost.example")) {
			result = true;
		}
		return result;
	}
	
	/**
	 * The dot added before domain makes the suffix test stop at a label boundary, so a host such
	 * as "xsdkhost.example" does not count as a subdomain of "sdkhost.example".
	 */
	private static boolean isHostOrSubdomain(String host, String domain) {
		return host.equals(domain) || host.endsWith("." + domain);
	}

	// a page outside the platform opens in the browser, never in a WebView that carries JsHandler
	public static void openOutsideUrl(Activity activity, String url) {
		// The system picks whichever app handles ACTION_VIEW for this URI. If no app can, the
		// exception is only printed and the call does nothing.
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public static String getLang(Context applicationContext) {
		// "vi" is returned only when reading the lang_default resource throws. Otherwise the
		// resource value wins, and showHelloDialog compares it against "vi".
		String lang = "vi";
		try {
			lang = applicationContext.getResources().getString(R.string.lang_default);
		} catch (Exception e) {
			return lang;
		}
		Logger.i(TAG, "getLang:" + lang);
		return lang;
	}
	
	public static final String getDistributorKey(Context c) {
		// Stays empty when the resource lookup throws. The value is sent as the
		// caldaza-distributor header.
		String distributorKey = "";
		try {
			distributorKey = c.getResources().getString(R.string.distributor_key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Logger.i(TAG, "getDistributorKey:" + distributorKey);
		return distributorKey;
	}
	
	public static String getAppKey(Context c) {
		// The stored "app_key" preference is read first, but the app_key resource replaces it
		// whenever that lookup succeeds. The preference value is returned only when the resource
		// read throws.
		String appkey = SharedPreferenceUtils.getStringValue(c,
				"app_key");
		try {
			appkey = c.getResources().getString(R.string.app_key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Logger.i(TAG, "getAppKey:" + appkey);
		return appkey;
	}

	public static String getDomainName(String url){
	    String s = "";
		java.net.URL u;
		try {
			u = new java.net.URL(url);
		} catch (Exception e) {
			return s;
		}
	    s = u.getHost();
	    return s;
	}
	
	// convert from dp to pixel
	public int dpToPx(Context c, int dp) {
	    // Multiplies by the display density and rounds to the nearest pixel. Example: 3 dp at
	    // density 1.5 is 4.5, which rounds to 5 px.
	    float density = c.getApplicationContext().getResources().getDisplayMetrics().density;
	    return Math.round(dp * density);
	}
	
	public static boolean isJSONValid(String test) {
		// Null, empty and whitespace-only text return false before any parsing.
		if(Utils.isEmptyString(test)) {
		    return false;
		} else {
			boolean isJsonValid = false;
	        try {  
	            // Only a top-level JSON object passes. Text such as "[1]" or "true" makes the
	            // JSONObject constructor throw, so the result is false.
	            new JSONObject(test);  
	            isJsonValid = true;
	        } catch (JSONException ex) {  
	        	isJsonValid = false;
	        }
	        
	        return isJsonValid;
		}
	}
	
	public static String convertStreamToString(InputStream is) {
	    // The reader decodes the stream with the platform default charset.
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    try {
	        while ((line = reader.readLine()) != null) {
	            // "\n" is appended after every line, so line endings become "\n" and a final
	            // newline is always added. Example: "a\r\nb" gives "a\nb\n". If readLine throws,
	            // the text read so far is still returned.
	            sb.append(line + "\n");
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        try {
	            // The stream passed in is closed here, so callers must not use it afterwards.
	            is.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	    return sb.toString();
	}
	
	public static void toast(final Activity a, final String message){  
        // The toast is posted to the UI thread, so this can be called from a background thread.
        a.runOnUiThread(new Runnable() {  
            @Override  
            public void run() {
                Toast.makeText(a, message, Toast.LENGTH_LONG).show();  
            }  
        });  
    } 
	
	public static void alert(final Activity a, final String message){  
		// The dialog is also built on the UI thread. Its single OK button only dismisses it.
		a.runOnUiThread(new Runnable() {  
			@Override  
			public void run() {
				new AlertDialog.Builder(a).setMessage(message)
				    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				        	dialog.dismiss();
				        }
				    })
				    .create().show();
			}  
		});  
	}
	
	public static boolean isLogin(Context c){
		String userInfo = SharedPreferenceUtils.getStringValue(c,"caldaza_user_info");
		Logger.i("isLogin", userInfo);
		// A whitespace-only user info string counts as logged out, because isEmptyString trims it
		// first.
		return !isEmptyString(userInfo);
	}
	
	public static String getDomain(Context c){
		String domainname = SharedPreferenceUtils.getStringValue(c,
				"caldaza_domain");
		Logger.i("getDomain:", domainname);
		// A blank stored domain, for example before setDomain has ever run, falls back to
		// Constants.DOMAIN_NAME.
		if (isEmptyString(domainname)) {
			domainname = Constants.DOMAIN_NAME;
		}
		return domainname;
	}
	
	public static String getBaseDomain(Context c){
		String basedomainname = SharedPreferenceUtils.getStringValue(c,
				"caldaza_base_url_domain");
		// Falls back to Constants.BASE_URL_DOMAIN in the same way. saveLogin builds its request
		// URL from this value.
		if (isEmptyString(basedomainname)) {
			basedomainname = Constants.BASE_URL_DOMAIN;
		}
		return basedomainname;
	}
	
	public static void setDomain(Context c, String name){
		String domain_name,base_url_domain;
		if(name.equals("dev")){
			domain_name = "vps.devhost.example";
			base_url_domain = "http://" + domain_name + "/plfbase";
		}else if(name.equals("a_smobgame")){
			domain_name = "a.sdkhost.example";
			base_url_domain = "http://" + domain_name + "/plf";
		}else if(name.equals("smobgame")){
			domain_name = "sdkhost.example";
			base_url_domain = "http://" + domain_name + "/plf";
		}else if(name.equals("local")){
			domain_name = "192.168.1.2:8088";
			base_url_domain = "http://" + domain_name + "/platform";
		}else{
			domain_name = "a.sdkhost.example";
			base_url_domain = "http://" + domain_name + "/plf";
		}
		Logger.i("setAppKeyGame", "domain_name:" + domain_name);
		Logger.i("setAppKeyGame", "base_url_domain:" + base_url_domain);
		// Both keys are written on every call, so the domain and base URL always come from the
		// same branch.
		SharedPreferenceUtils.saveStringValue(c,"caldaza_domain",domain_name);
		SharedPreferenceUtils.saveStringValue(c,"caldaza_base_url_domain",base_url_domain);
	}
	
	public static String getSdkVersion(Context applicationContext) {
		// An empty string is returned when the version_sdk resource cannot be read.
		String sdkVersion = "";
		try {
			sdkVersion = applicationContext.getResources().getString(R.string.version_sdk);
		} catch (Exception e) {
			return sdkVersion;
		}
		Logger.i(TAG, "getSdkVersion:" + sdkVersion);
		return sdkVersion;
	}
	
	public static String getClientName(Context applicationContext) {
		// An empty string is returned when the code_name_sdk resource cannot be read.
		String clientName = "";
		try {
			clientName = applicationContext.getResources().getString(R.string.code_name_sdk);
		} catch (Exception e) {
			return clientName;
		}
		Logger.i(TAG, "getClientName:" + clientName);
		return clientName;
	}
	
	public static String getGameVersion(Context c){
		// Stays null when there is no package manager or the package lookup fails. That null then
		// becomes the caldaza-app-version header value.
		String versionName = null;       
        PackageManager packageManager = c.getPackageManager();
        if (packageManager != null) {
          try {
                PackageInfo packageInfo = packageManager.getPackageInfo(c.getPackageName(), 0);
                versionName = packageInfo.versionName;
               }
          catch (PackageManager.NameNotFoundException e) {}
        }
        Logger.i("versionName", versionName);
        return versionName;
	}
	
	public static String getAccessToken(Context c){
		// This and the getters below are single preference reads under fixed keys. What an absent
		// key yields depends on SharedPreferenceUtils.getStringValue.
		return SharedPreferenceUtils.getStringValue(c,"caldaza_access_token");
	}
	
	public static String getUserInfo(Context c){
		return SharedPreferenceUtils.getStringValue(c,"caldaza_user_info");
	}
	
	public static String getMaccessToken(Context c){
		return SharedPreferenceUtils.getStringValue(c,"caldaza_maccess_token");
	}
	public static String getTokenExpire(Context c){
		return SharedPreferenceUtils.getStringValue(c,"caldaza_token_expire");
	}
	
	/**
	 * The area and role values are sent in the caldaza-area-* and caldaza-role-* headers built
	 * below.
	 */
	public static String getAreaId(Context c){
		return SharedPreferenceUtils.getStringValue(c,"areaid");
	}
	public static String getRoleId(Context c){
		return SharedPreferenceUtils.getStringValue(c,"roleid");
	}
	public static String getAreaName(Context c){
		return SharedPreferenceUtils.getStringValue(c,"areaname");
	}
	public static String getRoleName(Context c){
		return SharedPreferenceUtils.getStringValue(c,"rolename");
	}
	
	public static String getCookieString(Context c){
		String cookie_name = SharedPreferenceUtils.getStringValue(c, "COOKIE_NAME");
		String cookie_value = SharedPreferenceUtils.getStringValue(c, "COOKIE_VALUE");
		Logger.d(TAG, "getCookieString----:" + cookie_name);
		// Joins the stored name and value with "=". Example: name "sid" and value "abc" give
		// "sid=abc".
		return cookie_name + "=" + cookie_value;
	}
	
	public static String getDistributorID(Context c){
		return SharedPreferenceUtils.getStringValue(c,"SHARED_PREF_DISTRIBUTOR");
	}
	
	public static List<BasicNameValuePair> extraHeaders(Context context) {
		// Wrapping Arrays.asList in an ArrayList gives a list callers can extend, and the fifteen
		// pairs keep this order. The caldaza-token header carries getMaccessToken, not
		// getAccessToken, and caldaza-scale is fixed at "2". Keep the names and values in step
		// with addHeader.
		return new ArrayList<BasicNameValuePair>(Arrays.asList(new BasicNameValuePair("caldaza-os", DeviceUtils.getOSInfo()),
				new BasicNameValuePair("caldaza-resolution", DeviceUtils.getResolution(context)),
				new BasicNameValuePair("caldaza-sdk-version", DeviceUtils.getSDKVersion()),
				new BasicNameValuePair("caldaza-appkey", getAppKey(context)),
				new BasicNameValuePair("caldaza-app-version", getGameVersion(context)),
				new BasicNameValuePair("caldaza-network", NetUtils.getNetwork(context)),
				new BasicNameValuePair("caldaza-device", DeviceUtils.getDevice()),
				new BasicNameValuePair("caldaza-token", getMaccessToken(context)),
				new BasicNameValuePair("distributor-id", getDistributorID(context)),
				new BasicNameValuePair("caldaza-role-id", getRoleId(context)),
				new BasicNameValuePair("caldaza-area-id", getAreaId(context)),
				new BasicNameValuePair("caldaza-role-name", getRoleName(context)),
				new BasicNameValuePair("caldaza-area-name", getAreaName(context)),
				new BasicNameValuePair("caldaza-distributor", getDistributorKey(context)),
				new BasicNameValuePair("caldaza-scale", "2")));
	}

	public static Map<String, String> addHeader(Context context) {
		// Builds the same fifteen headers as extraHeaders, but as a HashMap with no defined
		// iteration order. HashMap accepts null values such as a missing app version.
		Map<String, String> headers = new HashMap<String,String>();
		headers.put("caldaza-os", DeviceUtils.getOSInfo());
		headers.put("caldaza-resolution", DeviceUtils.getResolution(context));
		headers.put("caldaza-sdk-version", DeviceUtils.getSDKVersion());
		headers.put("caldaza-appkey", getAppKey(context));
		headers.put("caldaza-app-version", getGameVersion(context));
		headers.put("caldaza-network", NetUtils.getNetwork(context));
		headers.put("caldaza-device", DeviceUtils.getDevice());
		headers.put("caldaza-token", getMaccessToken(context));
		headers.put("distributor-id", getDistributorID(context));
		headers.put("caldaza-role-id", getRoleId(context));
		headers.put("caldaza-area-id", getAreaId(context));
		headers.put("caldaza-role-name", getRoleName(context));
		headers.put("caldaza-area-name", getAreaName(context));
		headers.put("caldaza-distributor", getDistributorKey(context));
		headers.put("caldaza-scale","2");
				
		return headers;
	}
	
	public static String parseFormHtml(String executeName) {
		Logger.i(TAG, "parseFormHtml:" + executeName);
		// executeName is pasted unescaped into JavaScript, both as the listener name prefix and
		// inside a quoted string. It must therefore be a valid identifier fragment with no quotes.
		// Example: "login" defines loginEventListener and calls mobAppSDKexecute('login', data).
		// The pieces are joined without line breaks, so each statement must end with a semicolon
		// or a brace.
		StringBuffer js = new StringBuffer("");
		js.append("function " + executeName + "EventListener(event) {                                \t\t\t");
		js.append("    console.log('EventListener');                                               \t\t\t");
		js.append("    var form = this;                                                            \t\t\t");
		// A click on a button input passes the button as this, so its owning form is used.
		js.append("    if (this.tagName.toLowerCase() != 'form')                                   \t\t\t");
		js.append("        form = this.form;                                                       \t\t\t");
		js.append("    var data = '';                                                              \t\t\t");
		js.append("    if (!form.method)  form.method = 'get';                                     \t\t\t");
		// The data starts with "&action=" plus the encoded action. Then one "&name=value" pair is
		// added for every textarea, select and input, except submit, reset and button inputs.
		// Example: action "/pay" and input user=ab give "&action=%2Fpay&user=ab". Field names are
		// not encoded.
		js.append("    data += '&action=' + encodeURIComponent(form.action);                       \t\t\t");
		js.append("    var textareas = form.getElementsByTagName('textarea');                      \t\t\t");
		js.append("    for (var i = 0; i < textareas.length; i++) {                                \t\t\t");
		js.append("         var field = textareas[i];                                              \t\t\t");
		js.append("         data += '&' + field.name + '=' + encodeURIComponent(field.value);      \t\t\t");
		js.append("\t\t}                                                                          \t\t\t");
		js.append("    var selectes = form.getElementsByTagName('select');                         \t\t\t");
		js.append("    for (var i = 0; i < selectes.length; i++) {                                 \t\t\t");
		js.append("         var field = selectes[i];                                               \t\t\t");
		js.append("         data += '&' + field.name + '=' + encodeURIComponent(field.value);      \t\t\t");
		js.append("\t\t}                                                                          \t\t\t");
		js.append("    var inputs = form.getElementsByTagName('input');                            \t\t\t");
		js.append("    for (var i = 0; i < inputs.length; i++) {                                   \t\t\t");
		js.append("         var field = inputs[i];");
		js.append("         if (field.type != 'submit' && field.type != 'reset' && field.type != 'button')\t");
		js.append("             data += '&' + field.name + '=' + encodeURIComponent(field.value);\t\t\t\t\t\t\t\t");
		js.append("\t   }\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t");
		// The collected data goes to the native JsHandler bridge. The browser's own submission is
		// then cancelled, using returnValue where preventDefault is absent.
		js.append("\t\twindow.JsHandler.mobAppSDKexecute('" + executeName + "',data);\t\t\t\t\t\t\t");
		js.append("\t\tevent.preventDefault ? event.preventDefault() : event.returnValue = false;\t\t\t");
		js.append("}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t");
		// Listeners are attached only when the page has at least one form. Every form then gets a
		// submit listener, and every input in the document whose type attribute is "button" gets a
		// click listener.
		js.append("if(document.forms[0]){\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t");
		js.append("\t\tconsole.log('form exist-----------');\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t");
		js.append("\t\tfor (var form_idx = 0; form_idx < document.forms.length; ++form_idx){\t\t\t\t\t\t\t");
		js.append("    \t\tdocument.forms[form_idx].addEventListener('submit', " + executeName + "EventListener, false);\t");
		js.append("\t\t}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t");
		js.append("\t\tconsole.log('addEventListener button');\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t");
		js.append("\t\tvar inputs = document.getElementsByTagName('input');\t\t\t\t\t\t\t\t\t\t\t");
		js.append("\t\tfor (var i = 0; i < inputs.length; i++) {\t\t\t\t\t\t\t\t\t\t\t\t\t\t");
		js.append("    \t\tif (inputs[i].getAttribute('type') == 'button'){\t\t\t\t\t\t\t\t\t\t\t");
		js.append("       \t\tinputs[i].addEventListener('click', " + executeName + "EventListener, false);\t\t\t\t");
		js.append("\t\t\t}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t");
		js.append("\t\t}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t");
		js.append("}else{console.log('form not exist-----------');}\t\t  \t\t\t\t\t\t\t\t\t\t\t\t");
		// The function is wrapped in one that calls itself immediately and prefixed with
		// "javascript:", so the string can be loaded as a URL into a WebView. The tabs and padding
		// are only whitespace.
		return "javascript:(function() { "+js.toString()+"})()";
	}

	public static void showHelloDialog(Context c, String userName) {
		// c must be an Activity because of the cast. Any failure, including a failed cast or a
		// null userName, is caught and printed, so no banner appears.
		try {
			Logger.i(TAG, "showHelloDialog--11--" + userName);
			final ViewGroup rootView = (ViewGroup) ((Activity)c)
					.findViewById(android.R.id.content);

			LayoutInflater inflater = LayoutInflater.from(c);
			final View helloView = inflater.inflate(R.layout.layout_hello, null);
			final TextView textView = (TextView) helloView.findViewById(R.id.tv_hello);
			
			String s = userName;
			// A name longer than 20 characters becomes its first 17 characters plus "...", exactly
			// 20 characters. Example: a 25-character name keeps characters 0 to 16.
			if(s.length()>20){
				s = s.substring(0,17).concat("...");
			}
			final String val = c.getString(R.string.hello)
					+ " " + s;
			final String lang = getLang(c);
			if (lang.equals("vi")) {
				// For "vi" the text view width is fixed to the measured width of the full greeting
				// at 20 × density px, which is 40 px at density 2, using a default Paint. Other
				// languages keep the layout width.
				float density = c.getResources().getDisplayMetrics().density;
				float scaledPx = 20 * density;
				Paint paint = new Paint();
				paint.setTextSize(scaledPx);
				int size = (int) paint.measureText(val);
				ViewGroup.LayoutParams param = textView.getLayoutParams();
				param.width = size;
				textView.setLayoutParams(param);
			}
			textView.setText(val);
			
			Animation animation = AnimationUtils.loadAnimation(c, R.anim.top_in_then_out);
			animation.setAnimationListener(new Animation.AnimationListener() { 
				@Override
				public void onAnimationStart(Animation animation) {
					if(!lang.equals("vi")){
						// For languages other than "vi", a translucent black background (alpha 120
						// of 255) is set when the animation starts.
						textView.setBackgroundColor(Color.argb(120, 0, 0, 0));
					}
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// The removal is posted to the current thread's looper, so it runs after
					// onAnimationEnd returns rather than inside the animation callback.
					new android.os.Handler().post(new Runnable() { 
						public void run() { 
							rootView.removeView(helloView);
						}
					});
				}
			}); 
			
			// The animation is set before the view is attached, and it plays once the view is
			// added and drawn.
			helloView.startAnimation(animation);
			rootView.addView(helloView);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static boolean isEmptyString(String str) {
		// True for null, "" and whitespace-only text such as "   ".
		return str == null || str.trim().length() <= 0;
	}
	
	@SuppressLint("NewApi")
	public static String saveLogin(FragmentActivity activity){
		try {
			Logger.i(TAG, "saveLogin--22--");
			
			// The POST is sent to the base domain from getBaseDomain with no parameters.
			String urlClient = Utils.getBaseDomain(activity) + "/Oauthv2/saveLogin.json";
			DoPostTask task = new DoPostTask(activity);
			MyTaskParams params = new MyTaskParams(urlClient, null);
			task.execute(params);
			ResService jsonResult;
			// get() waits for the task started by execute, so the calling thread blocks until the
			// request finishes. The method returns "true" whatever the outcome.
			jsonResult = task.get();
			Logger.i(TAG, "saveLogin--333--urlClient:" + urlClient + "----body----" + jsonResult.getResponseBody());
			// Only a response body of exactly "true" triggers push registration and the dashboard
			// check.
			if(jsonResult.getResponseBody().equals("true")){
				ServerUtilities.registerGCM2plf(activity);
				FragmentManager fragmentManager = activity.getSupportFragmentManager();    
				String resetDB = SharedPreferenceUtils.getStringValue(activity, "SHARED_PREF_RESET_DB");
				// The reset flag goes back to "FALSE" only when the dashboard fragment is found
				// and refreshed. If the fragment is absent, the flag stays "TRUE" and a later call
				// tries again.
				if("TRUE".equals(resetDB)){
                    Logger.i(TAG, "onRefresh SHARED_PREF_RESET_DB");
                    Fragment fremove = fragmentManager.findFragmentByTag("TAG_FRAGMENT_DASHBOARD");
	            	if(fremove!=null){
	            		SharedPreferenceUtils.saveStringValue(activity, "SHARED_PREF_RESET_DB", "FALSE");
	            		FragmentDashboard.onRefresh();
	            	}
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return "true";
	}

	public static int getIndexOfItemInArray(String[] stringArray, String name){
		// Returns the index of the first element equal to name, by equals, so a null name matches
		// a null element. A null or empty array, or no match, gives -1. Example: {"a","b"} with
		// "b" gives 1.
		if ( stringArray != null && stringArray.length > 0) {
			ArrayList<String> list = new ArrayList<String>(
					Arrays.asList(stringArray));
			int index = list.indexOf(name);
			list.clear();
			return index;
		} else {
			return -1;
		}
	}
	
	public static File getFileStorageDir(String fileName) {
		File file = null;
		File fileDir = new File(Constants.STORAGE_PATH);
		// Returns null when the storage directory does not exist, because this method never
		// creates it.
		if(fileDir.exists()){
			 file = new File(Constants.STORAGE_PATH, fileName);
		}else{
			Logger.e("getStorageDir", "Directory not created");
		}
	    // An existing file is returned as is. A missing one is created empty. If creation throws,
	    // the File is still returned even though it may not exist on disk.
	    if (file != null && !file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	    return file;
	}
	
}
