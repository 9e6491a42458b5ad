/*
 * Robolectric tests of the SDK's page commands and platform networking, run inside the launched
 * game against the platform server that WithPlatform starts. Most tests store a token and launch
 * through loggedIn, open the dashboard with MobHelper, and pass a command name and a JSON argument
 * to JsHandler.mobAppSDKexecute, as page script would. Results are read from the next started
 * activity, toasts, dialogs and the requests the server recorded. Other tests call MobHelper,
 * NetUtils or activity callbacks directly to check stored role data, the session cookie, result
 * codes and the SDK language.
 */
package vn.caldaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

import com.bravitia.sobvn.Host;
import com.bravitia.sobvn.WithPlatform;
import com.bravitia.sobvn.MainActivity;
import com.facebook.FacebookActivity;
import com.torratra.lib.MobHelper;

import java.util.HashMap;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import platform.PlatformServer;
import vn.caldaza.javascript.CmdFB;
import vn.caldaza.javascript.JsHandler;
import vn.caldaza.utils.Constants;
import vn.caldaza.utils.NetUtils;

@RunWith(RobolectricTestRunner.class)
public class FeaturesTest extends WithPlatform {
    private static final String BASE = Constants.BASE_URL_DOMAIN;
    /** The dashboard page of a logged-in user, from which the commands come. */
    private static JsHandler dashboardPage(MainActivity activity) {
        // MobHelper.dashboard shows the fragment tagged TAG_FRAGMENT_DASHBOARD once the looper is
        // drained. Screens then finds its WebView and the JsHandler bound to it.
        MobHelper.dashboard();
        Host.idle();
        return Screens.page(Screens.webView(Screens.shown(activity, "TAG_FRAGMENT_DASHBOARD")));
    }

    private static Intent started(Activity activity) {
        // Drains the main looper first, since commands may post their startActivity. Then removes
        // and returns the next started intent, or null.
        Host.idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void facebookPagesOpenInTheFacebookAppOrOnTheWebAndAnEmptyIdToasts() {
        MainActivity activity = loggedIn("nina");
        JsHandler page = dashboardPage(activity);

        page.mobAppSDKexecute("mobOpenFanPage", "{\"pageid\":\"123\"}");
        assertEquals(Uri.parse("https://m.facebook.com/profile.php?id=123"), started(activity).getData());
        page.mobAppSDKexecute("mobOpenGroup", "{\"groupid\":\"456\"}");
        assertEquals(Uri.parse("https://facebook.com/groups/456"), started(activity).getData());
        Host.install("com.facebook.katana");
        page.mobAppSDKexecute("mobOpenFanPage", "{\"pageid\":\"123\"}");
        assertEquals(Uri.parse("fb://page/123"), started(activity).getData());

        // An empty id starts nothing and shows the matching not-found string as a toast.
        page.mobAppSDKexecute("mobOpenFanPage", "{\"pageid\":\"\"}");
        Host.idle();
        assertEquals(activity.getString(R.string.fan_page_not_found), ShadowToast.getTextOfLatestToast());
        page.mobAppSDKexecute("mobOpenGroup", "{\"groupid\":\"\"}");
        Host.idle();
        assertEquals(activity.getString(R.string.group_page_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void invitesOpenTheFacebookAppInviteDialog() {
        MainActivity activity = loggedIn("otto");
        JsHandler page = dashboardPage(activity);

        // mobAppInvite must start FacebookActivity with the page's applink url. With empty JSON,
        // mobRequestFB and CmdFB.mobInviteFB each fall back to their own default link, and the two
        // links differ.
        page.mobAppSDKexecute("mobAppInvite", "{\"applinkurl\":\"http://game.example/dl\",\"previewimageurl\":\"http://game.example/i.png\"}");
        Intent invite = started(activity);
        assertEquals(FacebookActivity.class.getName(), invite.getComponent().getClassName());
        assertEquals("http://game.example/dl", invite.getStringExtra("applink_url"));
        page.mobAppSDKexecute("mobRequestFB", "{}");
        assertEquals("http://game.example/download", started(activity).getStringExtra("applink_url"));
        new CmdFB(activity).mobInviteFB("{}");
        assertEquals("http://game-download.example/download", started(activity).getStringExtra("applink_url"));
    }

    @Test
    public void contactEmailSmsAndBrowserOpenTheirAppsOrToastWhenNoneIsThere() {
        MainActivity activity = loggedIn("pia");
        JsHandler page = dashboardPage(activity);

        page.mobAppSDKexecute("mobOpenContact", "{\"support_email\":\"help@game.example\"}");
        assertEquals(Uri.parse("mailto:help@game.example"), started(activity).getData());
        page.mobAppSDKexecute("mobSendEmail", "{\"subject\":\"Lỗi\",\"body\":\"<b>Mất quà</b>\"}");
        // The started intent carries the email intent in EXTRA_INTENT, and the subject must keep
        // its Vietnamese text.
        Intent email = started(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Lỗi", email.getStringExtra(Intent.EXTRA_SUBJECT));
        page.mobAppSDKexecute("mobSendSMS", "{\"body\":\"Mã quà\"}");
        Intent sms = started(activity);
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("Mã quà", sms.getStringExtra("sms_body"));
        page.mobAppSDKexecute("mobOpenBrowser", "{\"url\":\"http://game.example\"}");
        assertEquals(Uri.parse("http://game.example"), started(activity).getData());

        // After this, no activity resolves, so the contact and browser commands must show their
        // toasts.
        shadowOf(Host.app()).checkActivities(true);
        page.mobAppSDKexecute("mobOpenContact", "{\"support_email\":\"help@game.example\"}");
        assertEquals("No email client installed.", ShadowToast.getTextOfLatestToast());
        page.mobAppSDKexecute("mobOpenBrowser", "{\"url\":\"http://game.example\"}");
        assertEquals("No Browser client installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void googlePlusShareNeedsPlayServicesThenPostsItsCallbackOnResult20() throws Exception {
        MainActivity activity = loggedIn("quinn");
        JsHandler page = dashboardPage(activity);
        String share = "{\"title\":\"Sobvn\",\"link\":\"http://game.example\",\"callbackUrl\":\"/games/shared\"}";

        // Without Play services, the share shows a dialog naming Google Play services and starts
        // nothing for a result.
        page.mobAppSDKexecute("mobGPlusShare", share);
        Host.idle();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Google Play services"));
        assertEquals(null, shadowOf(activity).peekNextStartedActivityForResult());

        // With gms installed, the share starts for a result with request code 20 aimed at
        // com.google.android.apps.plus. An OK result for 20 makes the app post to the relative
        // callbackUrl.
        Host.install("com.google.android.gms");
        page.mobAppSDKexecute("mobGPlusShare", share);
        assertEquals(20, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        assertEquals("com.google.android.apps.plus", shadowOf(activity).getNextStartedActivityForResult().intent.getPackage());
        activity.onActivityResult(20, Activity.RESULT_OK, null);
        assertNotNull(Host.last(platform.requests("/games/shared")));
    }

    @Test
    public void facebookShareAndMessageDialogsPostTheirCallbackOnAResult() {
        MainActivity activity = loggedIn("vera");
        JsHandler page = dashboardPage(activity);
        String dialog = "\"name\":\"Sobvn\",\"description\":\"d\",\"caption\":\"c\",\"link\":\"http://game.example\",\"image\":\"http://game.example/i.png\",\"clientState\":\"s\"";

        // The share callback is a relative path and the message callback is an absolute URL on
        // BASE. A single OK result with request code 64206, passed through
        // MobHelper.onActivityResult, must post both.
        page.mobAppSDKexecute("mobFacebookShare", "{" + dialog + ",\"callbackUrl\":\"/games/shared\"}");
        page.mobAppSDKexecute("mobFacebookMessage", "{" + dialog + ",\"callbackUrl\":\"" + BASE + "/games/messaged\"}");
        Host.idle();
        MobHelper.onActivityResult(64206, Activity.RESULT_OK, null);

        assertNotNull(Host.last(platform.requests("/games/shared")));
        assertNotNull(Host.last(platform.requests("/games/messaged")));
    }

    @Test
    public void playServicesInstallCancelledToastsAndClosesTheGame() {
        MainActivity activity = Host.launch().get();

        // Result code 0 for request 1001 must show the install toast and finish the activity.
        activity.onActivityResult(1001, 0, null);
        Host.idle();

        assertEquals("Google Play Services must be installed.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void roleAndZoneAreSavedPostedAndSentWithLaterRequests() {
        Host.launch();

        // Of the nine strings, the second ("r7") is the role id, the third ("Knight") the role
        // name, the fifth ("z2") the area id and the sixth ("Zone 2") the area name. Names and ids
        // are stored and sent as saveCharacter headers, and later NetUtils requests still carry
        // caldaza-role-name.
        MobHelper.setExtendData("1", "r7", "Knight", "10", "z2", "Zone 2", "guild", "0", "1");

        assertEquals("Knight", Host.sdkPreferences().getString("rolename", null));
        assertEquals("z2", Host.sdkPreferences().getString("areaid", null));
        PlatformServer.Request saved = Host.last(platform.requests("/Oauthv2/saveCharacter.json"));
        assertEquals("r7", saved.headers.get("caldaza-role-id"));
        assertEquals("Knight", saved.headers.get("caldaza-role-name"));
        assertEquals("Zone 2", saved.headers.get("caldaza-area-name"));
        NetUtils.getData(BASE + "/Oauthv2/getNft.json", Host.app());
        assertEquals("Knight", Host.last(platform.requests("/Oauthv2/getNft.json")).headers.get("caldaza-role-name"));
    }

    @Test
    public void platformSessionCookieIsKeptAndSentBack() {
        Host.launch();

        // The first post stores the server's session in COOKIE_VALUE. The second must send it back
        // as a "CALDAZA=" cookie header.
        NetUtils.postData(BASE + "/Oauthv2/saveCharacter.json", new HashMap<String, String>(), Host.app());
        String session = Host.sdkPreferences().getString("COOKIE_VALUE", "");
        NetUtils.postData(BASE + "/Oauthv2/saveCharacter.json", new HashMap<String, String>(), Host.app());

        assertTrue(session.length() > 0);
        assertEquals("CALDAZA=" + session, Host.last(platform.requests("/Oauthv2/saveCharacter.json")).headers.get("cookie"));
    }

    @Test
    public void sdkLanguageFollowsLangDefaultThroughTheLifecycle() {
        ActivityController<MainActivity> controller = Host.launch();
        MainActivity activity = controller.get();
        // The base context starts in Vietnamese. English is forced into its resources before a
        // configuration change and before pause and resume, and each time the locale must come
        // back to vi, with onConfigurationChanged logged under GameHelper.
        assertEquals("vi", activity.getBaseContext().getResources().getConfiguration().locale.getLanguage());

        Configuration english = new Configuration(activity.getResources().getConfiguration());
        english.locale = Locale.ENGLISH;
        activity.getBaseContext().getResources().updateConfiguration(english, null);
        controller.configurationChange(english);
        assertTrue(Host.logs("GameHelper").contains("onConfigurationChanged"));
        assertEquals("vi", activity.getBaseContext().getResources().getConfiguration().locale.getLanguage());

        activity.getBaseContext().getResources().updateConfiguration(english, null);
        controller.pause().resume();
        assertEquals("vi", activity.getBaseContext().getResources().getConfiguration().locale.getLanguage());
        assertEquals("Xin chào", activity.getString(R.string.hello));
    }
}
