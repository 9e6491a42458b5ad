/*
 * Robolectric tests that drive the SDK's screens through MobHelper calls and page-script commands,
 * then check which fragment is shown under each tag, what its WebView loads, and what the platform
 * server recorded. Each test starts from a launched or logged-in MainActivity, gets through
 * WithPlatform, and calls Host.idle() after an action so queued work and fragment transactions
 * finish before anything is asserted. The Screens helpers find the fragment, its WebView and the
 * JsHandler the page talks to. The SDK preferences and the platform's request log are the state
 * that the tests and the SDK share.
 */
package vn.caldaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bravitia.sobvn.Host;
import com.bravitia.sobvn.WithPlatform;
import com.bravitia.sobvn.MainActivity;
import com.torratra.lib.MobHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import platform.PlatformServer;
import vn.caldaza.utils.Constants;
import vn.caldaza.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends WithPlatform {
    /**
     * Every expected URL is built from the configured domain, so the tests follow whatever
     * Constants sets.
     */
    private static final String BASE = Constants.BASE_URL_DOMAIN;
    /**
     * Logs in, then opens the dashboard; without the idle the fragment transaction would still be
     * pending and a lookup by tag would give null.
     */
    private static MainActivity dashboard(String name) {
        MainActivity activity = loggedIn(name);
        MobHelper.dashboard();
        Host.idle();
        return activity;
    }

    @Test
    public void dashboardNotificationsAndPaymentAskForALoginFirst() {
        MainActivity activity = Host.launch().get();

        MobHelper.dashboard();
        Host.idle();
        // Asking for the dashboard while logged out shows the login screen in its place.
        assertNotNull(Screens.shown(activity, "TAG_FRAGMENT_LOGIN"));
        assertNull(Screens.shown(activity, "TAG_FRAGMENT_DASHBOARD"));
        MobHelper.notification();
        MobHelper.pay();
        // One idle after both calls is enough, since the checks only require that neither screen
        // appears.
        Host.idle();
        assertNull(Screens.shown(activity, "TAG_FRAGMENT_NOTIFICATION"));
        assertNull(Screens.shown(activity, "TAG_FRAGMENT_PAYMENT"));
    }

    @Test
    public void dashboardShowsItsPageWithNewsReportFormAndBackStack() {
        MainActivity activity = dashboard("frank");
        Fragment dashboard = Screens.shown(activity, "TAG_FRAGMENT_DASHBOARD");
        WebView web = Screens.webView(dashboard);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertEquals(BASE + "/games/dashboard", shadowOf(web).getLastLoadedUrl());
        // The dashboard request carries the account's token in the caldaza-token header.
        assertEquals(platform.account("frank"), shadowOf(web).getLastAdditionalHttpHeaders().get("caldaza-token"));

        // The shadow WebView does not run the client's callbacks when a URL is loaded, so the test
        // calls onPageStarted itself; the header views (news label, back arrow) are set from that
        // callback.
        client.onPageStarted(web, BASE + "/games/dashboard", null);
        assertEquals(View.VISIBLE, dashboard.getView().findViewById(R.id.txtNews).getVisibility());
        assertEquals(View.GONE, dashboard.getView().findViewById(R.id.img_back).getVisibility());
        // mobOpenNews takes an empty parameter string and switches the same WebView to the
        // categories page.
        Screens.page(web).mobAppSDKexecute("mobOpenNews", "");
        assertEquals(BASE + "/categories/index", shadowOf(web).getLastLoadedUrl());
        client.onPageStarted(web, BASE + "/categories/index", null);
        assertEquals(View.VISIBLE, dashboard.getView().findViewById(R.id.img_back).getVisibility());
        // The back arrow returns to the dashboard URL rather than closing the screen.
        dashboard.getView().findViewById(R.id.img_back).performClick();
        assertEquals(BASE + "/games/dashboard", shadowOf(web).getLastLoadedUrl());
        Screens.outsideLinkOpensInTheBrowser(activity, web);

        // Parameters are a form string starting with "&": action is the target URL, the other
        // pairs are posted. Here content=Lag reaches /problems/report as the field content with
        // value "Lag", and the server's answer, which repeats it, is shown.
        Screens.page(web).mobAppSDKexecute("parseFormDashboard", "&action=" + BASE + "/problems/report&content=Lag");
        assertEquals("Lag", Host.last(platform.requests("/problems/report")).form.get("content"));
        // The answer is shown through loadDataWithBaseURL, not loaded as a URL, so it is read back
        // with shownData.
        assertTrue(Screens.shownData(web).contains("Lag"));
    }

    private static int banner(Activity activity) {
        return activity.findViewById(R.id.layout_disconnected).getVisibility();
    }

    /**
     * The network state must be set before the broadcast, because the receiver reads it when the
     * intent arrives; the idle lets the receiver run before the caller checks the banner.
     */
    private static void connectivityChange(boolean online) {
        Host.network(online);
        Host.app().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        Host.idle();
    }

    @Test
    public void disconnectedBannerFollowsConnectivityAlsoOnASecondDashboard() {
        MainActivity activity = dashboard("gina");
        connectivityChange(false);
        assertEquals(View.VISIBLE, Screens.shown(activity, "TAG_FRAGMENT_DASHBOARD").getView().findViewById(R.id.layout_disconnected).getVisibility());
        connectivityChange(true);
        assertEquals(View.GONE, Screens.shown(activity, "TAG_FRAGMENT_DASHBOARD").getView().findViewById(R.id.layout_disconnected).getVisibility());

        // Closing the first dashboard and opening a second one checks that the banner still
        // follows connectivity for the new fragment.
        Screens.shown(activity, "TAG_FRAGMENT_DASHBOARD").getView().findViewById(R.id.img_close).performClick();
        Host.idle();
        MobHelper.dashboard();
        Host.idle();
        connectivityChange(false);
        assertEquals(View.VISIBLE, Screens.shown(activity, "TAG_FRAGMENT_DASHBOARD").getView().findViewById(R.id.layout_disconnected).getVisibility());
    }

    @Test
    public void savedLoginAfterAResetRefreshesTheDashboard() {
        MainActivity activity = dashboard("hank");
        // commit() writes the reset flag at once, so saveLogin already sees "TRUE".
        Host.sdkPreferences().edit().putString("SHARED_PREF_RESET_DB", "TRUE").commit();

        Utils.saveLogin(activity);

        // Exactly one reload is expected, and the flag is then set back to "FALSE".
        assertEquals(1, shadowOf(Screens.webView(Screens.shown(activity, "TAG_FRAGMENT_DASHBOARD"))).getReloadInvocations());
        assertEquals("FALSE", Host.sdkPreferences().getString("SHARED_PREF_RESET_DB", null));
    }

    @Test
    public void modalPageOpensFromThePageAndBackOnItsFirstPageClosesIt() {
        MainActivity activity = dashboard("ivy");
        String url = BASE + "/games/events";
        // mobOpenModal takes JSON, here {"url":"<domain>/games/events"}, and opens it in a modal
        // screen.
        Screens.page(Screens.webView(Screens.shown(activity, "TAG_FRAGMENT_DASHBOARD"))).mobAppSDKexecute("mobOpenModal", "{\"url\":\"" + url + "\"}");
        Host.idle();
        Fragment modal = Screens.shown(activity, "TAG_FRAGMENT_MODAL");
        WebView web = Screens.webView(modal);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        Screens.outsideLinkOpensInTheBrowser(activity, web);

        // Starting the page at the modal's first URL tells the modal it is on its first page,
        // where back closes it instead of going back.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        modal.getView().findViewById(R.id.img_back).performClick();
        Host.idle();

        assertNull(Screens.shown(activity, "TAG_FRAGMENT_MODAL"));
    }

    @Test
    public void notificationScreenResetsTheCounterAndShowsTheNotifications() throws Exception {
        final MainActivity activity = loggedIn("jill");
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The notification is only sent once a ping has reached the platform's socket, so
                // the SDK is connected when it arrives.
                return Host.last(platform.requests("socket:ping")) != null;
            }
        });
        platform.notify("jill");
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The key is read as spelled here; the wait ends when the stored counter reaches
                // 2.
                return Host.sdkPreferences().getInt("notificaton_number", 0) == 2;
            }
        });

        MobHelper.notification();
        Host.idle();

        // Default -1 makes a missing key fail instead of passing as 0.
        assertEquals(0, Host.sdkPreferences().getInt("notificaton_number", -1));
        assertTrue(Host.logs("MainActivity").contains("notificationListener:0"));
        WebView web = Screens.webView(Screens.shown(activity, "TAG_FRAGMENT_NOTIFICATION"));
        assertEquals(BASE + "/notifications/index", shadowOf(web).getLastLoadedUrl());
        Screens.outsideLinkOpensInTheBrowser(activity, web);
    }

    /** The promotion's windows on screen. */
    private static List<View> windows(Activity activity) {
        // The promotion is added straight to the window manager, not to the activity layout, so
        // the shadow window manager is asked for its views; only views with id ads count.
        ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        List<View> promotions = new ArrayList<View>();
        for (View view : windowManager.getViews()) {
            if (view.getId() == R.id.ads) {
                promotions.add(view);
            }
        }
        return promotions;
    }

    @Test
    public void crossPromotionShowsTheCampaignBannerWhoseClickIsLoggedAndOpensTheLink() {
        MainActivity activity = loggedIn("kim");
        CrossPromotion promotion = new CrossPromotion(activity);

        promotion.showCrossPmotion(true);
        assertEquals(1, windows(activity).size());
        // A click on the banner image removes the window, records a click request on the platform,
        // and starts an activity for the campaign link.
        windows(activity).get(0).findViewById(R.id.imageView).performClick();

        assertEquals(0, windows(activity).size());
        assertNotNull(Host.last(platform.requests("/ads/campaigns/click/7/null.json")));
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(BASE + "/games/dashboard", link.getDataString());
    }

    @Test
    public void hiddenCrossPromotionLeavesAShowButtonThatBringsItBack() {
        MainActivity activity = loggedIn("leo");
        CrossPromotion promotion = new CrossPromotion(activity);
        promotion.showCrossPmotion(true);

        // The first close hides the banner but keeps its window, with the button still visible;
        // the second click brings the banner back, and a click on its image then removes the
        // window.
        windows(activity).get(0).findViewById(R.id.btnClose).performClick();
        Host.idle();
        assertEquals(1, windows(activity).size());
        assertEquals(View.VISIBLE, windows(activity).get(0).findViewById(R.id.btnClose).getVisibility());
        windows(activity).get(0).findViewById(R.id.btnClose).performClick();

        assertEquals(1, windows(activity).size());
        windows(activity).get(0).findViewById(R.id.imageView).performClick();
        assertEquals(0, windows(activity).size());
    }

    @Test
    public void reportOpensTheProblemReportPage() {
        MainActivity activity = loggedIn("max");
        // Reads the SDK instance held in MobHelper's private static field, since the report is
        // started on it directly.
        CaldaZaSDK sdk = ReflectionHelpers.getStaticField(MobHelper.class, "caldaZaSDK");

        sdk.report();
        // The report screen uses the framework FragmentManager, not the support one that
        // Screens.shown searches; executePendingTransactions commits it at once.
        activity.getFragmentManager().executePendingTransactions();

        android.app.Fragment report = activity.getFragmentManager().findFragmentByTag("TAG_FRAGMENT_REPORT");
        WebView web = (WebView) report.getView().findViewById(R.id.webview);
        assertEquals(BASE + "/problems/report", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getJavascriptInterface("JsHandler") != null);
        Screens.outsideLinkOpensInTheBrowser(activity, web);
    }
}
