/*
 * Exercises the SDK's login flows under Robolectric against the platform server held by
 * WithPlatform. Each test follows a flow from the game's MobHelper call, through the page's
 * JavaScript bridge, to the requests the server records and the screens, preferences, logs and Lua
 * events that result. Screens are found by fragment tag, and pages are driven by calling
 * mobAppSDKexecute with a method name and an argument string. Sign-in screens are answered by
 * delivering activity results through the activity shadow. Work that runs later is flushed with
 * Host.idle() or awaited with Host.waitFor before anything is asserted.
 */
package vn.caldaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.bravitia.sobvn.Host;
import com.bravitia.sobvn.WithPlatform;
import com.bravitia.sobvn.MainActivity;
import com.facebook.FacebookActivity;
import com.torratra.lib.MobHelper;

import java.security.MessageDigest;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import platform.PlatformServer;
import vn.caldaza.fragments.FragmentUpdateFB;
import vn.caldaza.javascript.JsHandler;
import vn.caldaza.utils.Constants;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends WithPlatform {
    /**
     * Every expected URL is built from this domain, so the assertions follow the configured server
     * rather than a fixed host.
     */
    private static final String BASE = Constants.BASE_URL_DOMAIN;
    /**
     * Launches the main activity, asks the SDK for the login screen and flushes pending work.
     * Callers then find the screen by its TAG_FRAGMENT_LOGIN tag.
     */
    private static MainActivity openLogin() {
        MainActivity activity = Host.launch().get();
        MobHelper.login();
        Host.idle();
        return activity;
    }

    @Test
    public void loginOpensTheLoginPageWhoseFormPostsThroughParseFormLogin() {
        MainActivity activity = openLogin();

        WebView web = Screens.webView(Screens.shown(activity, "TAG_FRAGMENT_LOGIN"));
        assertEquals(BASE + "/users", shadowOf(web).getLastLoadedUrl());
        // The page request must carry the app key header with the configured value, not only the
        // URL.
        assertEquals("YOUR_APP_KEY", shadowOf(web).getLastAdditionalHttpHeaders().get("caldaza-appkey"));
        // The argument is a query string with a leading '&'. Its action gives the URL to post to,
        // and the other pairs become form fields after percent-decoding, so "se%26cret%3D" must
        // arrive as "se&cret=" (%26 is '&', %3D is '=').
        Screens.page(web).mobAppSDKexecute("parseFormLogin", "&action=" + BASE + "/users/login_email&username=alice&password=se%26cret%3D");

        PlatformServer.Request request = Host.last(platform.requests("/users/login_email"));
        assertEquals("POST", request.method);
        assertEquals("alice", request.form.get("username"));
        assertEquals("se&cret=", request.form.get("password"));
        // The server's answer is shown with the action URL as its base, so relative links in the
        // answer resolve against the form's endpoint.
        assertEquals(BASE + "/users/login_email", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(Screens.shownData(web).contains("mobLoginSuccess"));
    }

    @Test
    public void loginPageHeaderFollowsThePageWithABackStackAndAnErrorPage() {
        MainActivity activity = openLogin();
        Fragment login = Screens.shown(activity, "TAG_FRAGMENT_LOGIN");
        WebView web = Screens.webView(login);
        WebViewClient client = shadowOf(web).getWebViewClient();
        View back = login.getView().findViewById(R.id.img_back);
        View title = login.getView().findViewById(R.id.txtLogin);

        // The page callbacks are called directly to drive the header. On the /users start page the
        // back arrow is hidden and the title is shown, and a deeper page flips both.
        client.onPageStarted(web, BASE + "/users", null);
        assertEquals(View.GONE, back.getVisibility());
        assertEquals(View.VISIBLE, title.getVisibility());
        client.onPageStarted(web, BASE + "/users/login_email", null);
        // When a page finishes loading, a javascript: URL is loaded that refers to parseFormLogin,
        // so forms on later pages still post through the bridge.
        client.onPageFinished(web, BASE + "/users/login_email");
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals(View.GONE, title.getVisibility());
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:") && shadowOf(web).getLastLoadedUrl().contains("parseFormLogin"));

        // The back arrow reloads the start page rather than stepping through web history.
        back.performClick();
        assertEquals(BASE + "/users", shadowOf(web).getLastLoadedUrl());
        Screens.outsideLinkOpensInTheBrowser(activity, web);
        // A connection error replaces the page with an error page whose retry link points at the
        // failed URL, with '&' written as "&amp;" inside the HTML attribute.
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", BASE + "/users/register_mobile?step=2&lang=vi");
        assertTrue(Screens.shownData(web).contains("class=\"btnTryAgain\" href=\"" + BASE + "/users/register_mobile?step=2&amp;lang=vi\""));
    }

    @Test
    public void loginWithAStoredTokenOpensNoScreen() {
        // The token is stored before init(8) and launch, so the SDK starts already signed in.
        String token = platform.account("bob");
        Host.sdkPreferences().edit().putString("caldaza_maccess_token", token).commit();
        MobHelper.init(8);
        MainActivity activity = openLogin();

        assertNull(Screens.shown(activity, "TAG_FRAGMENT_LOGIN"));
        // The Lua callback id passed to init (8) leads the message. Exactly two identical login
        // events are expected, so a missing or a third call fails the test.
        assertEquals(2, Collections.frequency(Host.lua(),
                "callLuaFunctionWithString 8 {\"eventCode\":1, \"username\":\"" + platform.accountId("bob") + "\", \"token\":\"" + token + "\"}"));
    }

    @Test
    public void loginSuccessSavesTheUserClosesLoginTellsLuaGreetsAndOpensNotifications() throws Exception {
        MobHelper.init(9);
        MainActivity activity = Host.launch().get();

        // The greeting is read right after the page login and before Host.idle(), so it must
        // appear without waiting for queued work.
        Screens.loginFromThePage(activity, "carol");
        TextView hello = (TextView) activity.findViewById(R.id.tv_hello);
        assertEquals("Xin chào carol", hello.getText().toString());
        Host.idle();

        String token = platform.account("carol");
        assertEquals(token, Host.sdkPreferences().getString("caldaza_maccess_token", null));
        assertTrue(Host.sdkPreferences().getString("caldaza_user_info", "").contains("\"username\":\"carol\""));
        assertNull(Screens.shown(activity, "TAG_FRAGMENT_LOGIN"));
        assertTrue(Host.lua().contains("callLuaFunctionWithString 9 {\"eventCode\":1, \"username\":\""
                + platform.accountId("carol") + "\", \"token\":\"" + token + "\"}"));
        // The saveLogin call must send the new token in its caldaza-token header.
        assertEquals(token, Host.last(platform.requests("/Oauthv2/saveLogin.json")).headers.get("caldaza-token"));
        assertNotNull(Screens.shown(activity, "TAG_FRAGMENT_NOTIFICATION"));
        // The interstitial is shown with the ad id the SDK stored under "admobs".
        assertTrue(Host.logs("InterstitialAd").contains("show " + Host.sdkPreferences().getString("admobs", null)));
    }

    @Test
    public void guestLoginPostsTheDeviceIdWithItsKeyAndShowsTheAnswer() throws Exception {
        MainActivity activity = openLogin();
        WebView web = Screens.webView(Screens.shown(activity, "TAG_FRAGMENT_LOGIN"));

        Screens.page(web).mobAppSDKexecute("mobLoginGuest", "");

        PlatformServer.Request request = Host.last(platform.requests("/users/reveiceMacAddress"));
        // The expected device id value is posted as mac_address.
        assertEquals("8af3c2d1e5b64f70", request.form.get("mac_address"));
        // The expected key is the lowercase hex SHA-1 of the device id followed by "abc". Masking
        // with 0xFF keeps each byte unsigned, so a byte of -1 prints as "ff". The 20 digest bytes
        // give 40 hex characters.
        StringBuilder key = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest("8af3c2d1e5b64f70abc".getBytes("UTF-8"))) {
            key.append(String.format("%02x", b & 0xFF));
        }
        assertEquals(key.toString(), request.form.get("key"));
        assertEquals(BASE + "/users/reveiceMacAddress", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(Screens.shownData(web).contains("mobLoginSuccess"));
    }

    /**
     * Only peeks at the pending sign-in request, leaving it queued. Tests that loop consume it
     * afterwards with getNextStartedActivityForResult.
     */
    private static Intent facebookSignIn(MainActivity activity) {
        Intent signIn = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), signIn.getComponent().getClassName());
        return signIn;
    }

    @Test
    public void facebookLoginPostsTheTokenShowsTheAnswerAndRegistersThroughParseFormFB() throws Exception {
        MainActivity activity = openLogin();
        Screens.page(Screens.webView(Screens.shown(activity, "TAG_FRAGMENT_LOGIN"))).mobAppSDKexecute("mobLoginStartFb", "");
        Host.idle();

        // A successful Facebook result carries the access token as an extra. That token must be
        // posted to reveiceAccessToken, and the answer must open the Facebook login screen.
        shadowOf(activity).receiveResult(facebookSignIn(activity), Activity.RESULT_OK, new Intent().putExtra("access_token", "fb-token-1"));
        Host.idle();

        assertEquals("fb-token-1", Host.last(platform.requests("/users/reveiceAccessToken")).form.get("access_token"));
        WebView web = Screens.webView(Screens.shown(activity, "TAG_FRAGMENT_LOGIN_FB"));
        assertEquals(BASE + "/users/reveiceAccessToken", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(Screens.shownData(web).contains("/users/facebook_register"));
        Screens.page(web).mobAppSDKexecute("parseFormFB", "&action=" + BASE + "/users/facebook_register&username=fb_dan&access_token=fb-token-1");
        assertEquals("fb_dan", Host.last(platform.requests("/users/facebook_register")).form.get("username"));
        assertTrue(Screens.shownData(web).contains("mobLoginSuccess"));
        // Links under BASE are loaded inside the web view. A link to another host leaves the last
        // loaded URL unchanged, as the next two assertions check.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, BASE + "/users/reset_password_mobile");
        assertEquals(BASE + "/users/reset_password_mobile", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://game.example/users/x");
        assertEquals(BASE + "/users/reset_password_mobile", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void facebookSignInCancelledOrFailedClosesTheScreen() {
        MainActivity activity = openLogin();
        // The first pass cancels with no data and the second with an error extra. Both must close
        // the Facebook screen.
        for (Intent answer : new Intent[] {null, new Intent().putExtra("error", "no network")}) {
            Screens.page(Screens.webView(Screens.shown(activity, "TAG_FRAGMENT_LOGIN"))).mobAppSDKexecute("mobLoginStartFb", "");
            Host.idle();
            assertNotNull(Screens.shown(activity, "TAG_FRAGMENT_LOGIN_FB"));

            shadowOf(activity).receiveResult(facebookSignIn(activity), Activity.RESULT_CANCELED, answer);
            Host.idle();
            assertNull(Screens.shown(activity, "TAG_FRAGMENT_LOGIN_FB"));
            // Consumes the sign-in intent so the next pass's facebookSignIn sees the newly started
            // one.
            shadowOf(activity).getNextStartedActivityForResult();
        }
    }

    /** A guest's dashboard opens the modal page; returns the modal page. */
    private static JsHandler modalPage(MainActivity activity) {
        // Opens the dashboard and asks it to show the profile page in the modal screen. The
        // modal's URL is where the Facebook link screen's back arrow returns later.
        MobHelper.dashboard();
        Host.idle();
        Screens.page(Screens.webView(Screens.shown(activity, "TAG_FRAGMENT_DASHBOARD")))
                .mobAppSDKexecute("mobOpenModal", "{\"url\":\"" + BASE + "/users/profile\"}");
        Host.idle();
        return Screens.page(Screens.webView(Screens.shown(activity, "TAG_FRAGMENT_MODAL")));
    }

    @Test
    public void facebookLinkForAGuestPostsTheTokenThenBackGoesToTheModalPage() {
        MainActivity activity = loggedIn("guest_1");
        String modalUrl = BASE + "/users/profile";
        modalPage(activity).mobAppSDKexecute("mobFacebookForUpdate", "");
        Host.idle();

        shadowOf(activity).receiveResult(facebookSignIn(activity), Activity.RESULT_OK, new Intent().putExtra("access_token", "fb-token-2"));
        Host.idle();

        // The link request sends the Facebook token as "token". Its answer, shown in the link
        // screen, must mention the guest's name.
        assertEquals("fb-token-2", Host.last(platform.requests("/users/updateFromFacebook")).form.get("token"));
        Fragment update = Screens.shown(activity, "TAG_FRAGMENT_UPDATE_FB");
        WebView web = Screens.webView(update);
        assertTrue(Screens.shownData(web).contains("guest_1"));
        // The follow-up form posts to the same updateFromFacebook endpoint, now with the email
        // field.
        Screens.page(web).mobAppSDKexecute("parseFormUpdateFB", "&email=g@example.com");
        assertEquals("g@example.com", Host.last(platform.requests("/users/updateFromFacebook")).form.get("email"));
        Screens.outsideLinkOpensInTheBrowser(activity, web);
        update.getView().findViewById(R.id.img_back).performClick();
        assertEquals(modalUrl, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void facebookLinkCancelledOrFailedClosesTheLinkScreen() {
        MainActivity activity = loggedIn("guest_2");
        JsHandler modal = modalPage(activity);
        // Starts with the link screen's static web view cleared, as in a new process.
        ReflectionHelpers.setStaticField(FragmentUpdateFB.class, "webView", null);
        modal.mobAppSDKexecute("mobFacebookForUpdate", "");
        Host.idle();
        // Before any sign-in result arrives, the back arrow alone closes the link screen. The
        // started sign-in intent is then consumed so the loop below peeks at fresh ones.
        Screens.shown(activity, "TAG_FRAGMENT_UPDATE_FB").getView().findViewById(R.id.img_back).performClick();
        Host.idle();
        assertNull(Screens.shown(activity, "TAG_FRAGMENT_UPDATE_FB"));
        shadowOf(activity).getNextStartedActivityForResult();
        for (Intent answer : new Intent[] {null, new Intent().putExtra("error", "no network")}) {
            modal.mobAppSDKexecute("mobFacebookForUpdate", "");
            Host.idle();
            assertNotNull(Screens.shown(activity, "TAG_FRAGMENT_UPDATE_FB"));

            shadowOf(activity).receiveResult(facebookSignIn(activity), Activity.RESULT_CANCELED, answer);
            Host.idle();
            assertNull(Screens.shown(activity, "TAG_FRAGMENT_UPDATE_FB"));
            shadowOf(activity).getNextStartedActivityForResult();
        }
    }

    @Test
    public void logoutClearsSessionCookiesAndFacebookAndStopsTheCounter() throws Exception {
        Host.sdkPreferences().edit().putString("caldaza_maccess_token", platform.account("erin")).commit();
        Host.launch();
        // Logout is triggered only after the socket has pinged the server, so the notification
        // service and socket are running when it is stopped.
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Host.last(platform.requests("socket:ping")) != null;
            }
        });
        // A session cookie is set so the test can check that logout clears it.
        CookieManager.getInstance().setCookie(BASE, "CALDAZA=abc");

        MobHelper.logout();
        Host.idle();

        // After logout, the token, user info and stored cookie are gone from preferences, and the
        // web cookie store has nothing for the domain.
        assertFalse(Host.sdkPreferences().contains("caldaza_maccess_token"));
        assertFalse(Host.sdkPreferences().contains("caldaza_user_info"));
        assertFalse(Host.sdkPreferences().contains("COOKIE_VALUE"));
        assertNull(CookieManager.getInstance().getCookie(BASE));
        assertTrue(Host.logs("LoginManager").contains("logOut"));
        assertTrue(Host.logs("CaldaZaSDK").contains("stopServiceNotification ok"));
        assertTrue(Host.logs("CaldaZaSDK").contains("disconnect socket"));
    }
}
