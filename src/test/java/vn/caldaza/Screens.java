package vn.caldaza;

import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONTokener;

import vn.caldaza.javascript.JsHandler;

/** What the SDK's screens show: the fragment under a tag, its WebView, the page's JsHandler. */
class Screens {

    static Fragment shown(FragmentActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static WebView webView(Fragment fragment) {
        return (WebView) fragment.getView().findViewById(R.id.webview);
    }

    static JsHandler page(WebView webView) {
        return (JsHandler) shadowOf(webView).getJavascriptInterface("JsHandler");
    }

    static String shownData(WebView webView) {
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /** The parameters an answer page hands to mobAppSDKexecute for the command, as its script would. */
    static String scriptParams(String html, String command) throws Exception {
        Matcher matcher = Pattern.compile("mobAppSDKexecute\\('" + command + "', (\".*?[^\\\\]\")\\);").matcher(html);
        if (!matcher.find()) {
            throw new AssertionError("no " + command + " in " + html);
        }
        return (String) new JSONTokener(matcher.group(1)).nextValue();
    }
}
