package vn.caldaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONTokener;

import com.bravitia.sobvn.Host;
import com.torratra.lib.MobHelper;

import vn.caldaza.javascript.JsHandler;
import vn.caldaza.utils.Constants;

/** What the SDK's screens show: the fragment under a tag, its WebView, the page's JsHandler. */
class Screens {

    /**
     * Null when no fragment has the tag; the tests rely on that to check a screen is not shown.
     */
    static Fragment shown(FragmentActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * The fragment's view must already exist; before it is created getView() is null and this
     * throws.
     */
    static WebView webView(Fragment fragment) {
        return (WebView) fragment.getView().findViewById(R.id.webview);
    }

    static JsHandler page(WebView webView) {
        return (JsHandler) shadowOf(webView).getJavascriptInterface("JsHandler");
    }

    static String shownData(WebView webView) {
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /** A link to a page outside the platform opens in the browser; the screen's WebView, which carries JsHandler, stays on its page. */
    static void outsideLinkOpensInTheBrowser(FragmentActivity activity, WebView webView) {
        String shown = shadowOf(webView).getLastLoadedUrl();
        // Drains activities started earlier, so the intent read below is the one this link
        // started.
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
        // True means the client kept the URL from the WebView and handled it itself.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://news.example/today"));
        assertEquals("http://news.example/today", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(shown, shadowOf(webView).getLastLoadedUrl());
    }

    /** Login through the platform's login page, as the user and the page's scripts do it. */
    static WebView loginFromThePage(FragmentActivity activity, String name) throws Exception {
        MobHelper.login();
        Host.idle();
        WebView web = webView(shown(activity, "TAG_FRAGMENT_LOGIN"));
        page(web).mobAppSDKexecute("parseFormLogin", "&action=" + Constants.BASE_URL_DOMAIN
                + "/users/login_email&username=" + name + "&password=x");
        page(web).mobAppSDKexecute("mobLoginSuccess", scriptParams(shownData(web), "mobLoginSuccess"));
        return web;
    }

    /** The parameters an answer page hands to mobAppSDKexecute for the command, as its script would. */
    static String scriptParams(String html, String command) throws Exception {
        // Example: in mobAppSDKexecute('mobLoginSuccess', "{\"id\":1}"); group 1 is the quoted
        // literal, which JSONTokener unescapes to {"id":1}. The lazy match stops at the first
        // quote not preceded by a backslash.
        Matcher matcher = Pattern.compile("mobAppSDKexecute\\('" + command + "', (\".*?[^\\\\]\")\\);").matcher(html);
        if (!matcher.find()) {
            throw new AssertionError("no " + command + " in " + html);
        }
        return (String) new JSONTokener(matcher.group(1)).nextValue();
    }
}
