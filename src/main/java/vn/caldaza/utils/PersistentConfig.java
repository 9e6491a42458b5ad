/*
 * Keeps one session cookie, named by cookieKey, in shared preferences under COOKIE_NAME and
 * COOKIE_VALUE, and moves it between those preferences and either a DefaultHttpClient or the
 * WebView CookieManager. The save methods parse it out of Set-Cookie headers or the WebView's
 * cookie string; the set methods read the stored pair back and attach it for the domain built from
 * Constants.DOMAIN_NAME. mContext is static, so every instance uses the context given to the most
 * recent constructor.
 */
package vn.caldaza.utils;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;

public class PersistentConfig {

    private static final String TAG = "PersistentConfig";
    private static Context mContext;
    /**
     * The leading dot makes the cookie apply to the domain and its subdomains.
     */
    private static String domainStr = "." + Constants.DOMAIN_NAME;
    private static String cookieKey = "CALDAZA";

    public PersistentConfig(Context context) {
        mContext = context;
    }

    public void setCookieToURL(String url, DefaultHttpClient httpClient) {
        Logger.i(TAG, "setCookieToURL:" + url);
        String cookie_name = SharedPreferenceUtils.getStringValue(mContext, "COOKIE_NAME");
        String cookie_value = SharedPreferenceUtils.getStringValue(mContext, "COOKIE_VALUE");
        Logger.i(TAG, "setCookieToURL-cookie_name:" + cookie_name);
        // The cookie is added when either the name or the value is stored, so a stored value with
        // an empty name still produces a cookie.
        if (!TextUtils.isEmpty(cookie_name) || !TextUtils.isEmpty(cookie_value)) {
            CookieStore cookieStore = httpClient.getCookieStore();
            BasicClientCookie cookie = new BasicClientCookie(cookie_name, cookie_value);
            cookie.setDomain(domainStr);
            cookie.setPath("/");
            cookieStore.addCookie(cookie);
            httpClient.setCookieStore(cookieStore);
        }
    }

    public void saveCookieFromURL(HttpResponse response) {
        Logger.i(TAG, "saveCookieFromURL");
        Header[] cookieHeader = response.getHeaders("Set-Cookie");
        if (cookieHeader.length > 0) {
            for (int i = 0; i < cookieHeader.length; i++) {
                // Headers match by substring, so any Set-Cookie containing the key anywhere is
                // parsed. Each matching part overwrites the stored value, so the last non-empty
                // one wins. Example: "CALDAZA=xyz; Path=/" splits into "CALDAZA=xyz" and "
                // Path=/", and only "xyz" is stored.
                if (cookieHeader[i].getValue().contains(cookieKey)) {

                    String cookievalue = cookieHeader[i].getValue();

                    if (!TextUtils.isEmpty(cookievalue)) {
                        String[] temp = cookievalue.split("[;]");
                        for (String ar1 : temp) {
                            if (ar1.contains(cookieKey)) {
                                // Only the text between the first and second "=" is kept. Example:
                                // "CALDAZA=abc=def" stores "abc".
                                String[] temp1 = ar1.split("[=]");

                                if (temp1.length > 1 && !TextUtils.isEmpty(temp1[1])) {
                                    Logger.i(TAG, "saveCookieFromURL name:" + temp1[0]);
                                    // The stored name is always cookieKey, not the parsed
                                    // temp1[0].
                                    SharedPreferenceUtils.saveStringValue(mContext,
                                            "COOKIE_NAME", cookieKey);
                                    SharedPreferenceUtils.saveStringValue(mContext,
                                            "COOKIE_VALUE", temp1[1]);
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /* for webview */
    public void setCookieToURLWebview(String url) {
        String cookie_name = SharedPreferenceUtils.getStringValue(mContext, "COOKIE_NAME");
        String cookie_value = SharedPreferenceUtils.getStringValue(mContext,
                "COOKIE_VALUE");

        Logger.i(TAG, "setCookieToURLWebview:cookie_name:" + cookie_name);
        if (!TextUtils.isEmpty(cookie_name) || !TextUtils.isEmpty(cookie_value)) {
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(mContext);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // All existing WebView cookies are cleared first, so afterwards the WebView holds only
            // this cookie.
            cookieManager.removeSessionCookie();
            cookieManager.removeAllCookie();
            cookieManager.setCookie(url, cookie_name + "=" + cookie_value + " ; Domain="
                    + domainStr);
            cookieSyncManager.sync();
        }
    }

    /**
     * Stores the value of the last cookie part containing the key; when none matches or the value
     * is empty, nothing is written and any earlier stored cookie stays.
     */
    public void saveCookieFromURLWebview(String url) {
        Logger.i(TAG, "saveCookieFromURLWebview:" + url);
        String cookieValue = null;
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(url);
        if (!TextUtils.isEmpty(cookies)) {
            String[] temp = cookies.split("[;]");
            for (String ar1 : temp) {
                if (ar1.contains(cookieKey)) {
                    String[] parts = ar1.split("[=]");
                    if (parts.length > 1) {
                        cookieValue = parts[1];
                        Logger.i(TAG, "saveCookieFromURLWebview--cookieValue found");
                    }
                }
            }
        }
        if (!TextUtils.isEmpty(cookieValue)) {
            Logger.i(TAG, "saveCookieFromURLWebview: saving cookie");
            SharedPreferenceUtils.saveStringValue(mContext, "COOKIE_NAME", cookieKey);
            SharedPreferenceUtils.saveStringValue(mContext, "COOKIE_VALUE", cookieValue);
        }
    }
}
