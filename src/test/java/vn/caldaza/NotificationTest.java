/*
 * Checks the notification counter across the socket the SDK opens after login. The game must hear
 * the count, the socket must carry the session cookie and the token, and logout or a second login
 * must close the user's socket. Each test starts from reset static SDK state and waits on server
 * requests, stored preferences or log lines, because the socket work finishes later.
 */
package vn.caldaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.bravitia.sobvn.Host;
import com.bravitia.sobvn.WithPlatform;
import com.bravitia.sobvn.MainActivity;
import com.torratra.lib.MobHelper;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import platform.PlatformServer;
import vn.caldaza.service.NotificationService;
import vn.caldaza.utils.Constants;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest extends WithPlatform {
    /** A new process: no notification service and no listener yet. */
    @Before
    public void freshProcess() {
        // Static fields outlive a single test, so they are reset here. Otherwise a service,
        // completion flag or listener list left by an earlier test would change how the next one
        // starts.
        ReflectionHelpers.setStaticField(NotificationService.class, "isTaskCompleted", false);
        ReflectionHelpers.setStaticField(CaldaZaSDK.class, "notificationService", null);
        ReflectionHelpers.setStaticField(CaldaZaSDK.class, "waitingNotificationListener",
                new ArrayList<NotificationService.OnNotificationListener>());
    }

    /**
     * Polls the stored count under the "notificaton_number" key until it equals count. The default
     * of -1 means a missing key never matches a non-negative count.
     */
    private static void waitForStoredCount(final int count) throws Exception {
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Host.sdkPreferences().getInt("notificaton_number", -1) == count;
            }
        });
    }

    @Test
    public void countComesOverTheSocketAfterLoginAndTheServiceTellsTheGame() throws Exception {
        // The session cookie set before login is expected on the socket request as "CALDAZA:s-42",
        // that is, name and value joined by a colon.
        CookieManager.getInstance().setCookie(Constants.BASE_URL_DOMAIN, "CALDAZA=s-42");
        Screens.loginFromThePage(Host.launch().get(), "ann");

        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Host.last(platform.requests("socket:ping")) != null;
            }
        });
        // The server pushes a notification for the user. The count stored is expected to become 2,
        // and then the game's listener is expected to log.
        platform.notify("ann");
        waitForStoredCount(2);
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Host.logs("MainActivity").toString().contains("notificationListener:");
            }
        });

        assertTrue(Host.last(platform.requests("socket:login")).form.get("data").contains(platform.account("ann")));
        assertEquals("CALDAZA:s-42", Host.last(platform.requests("socket")).headers.get("cookie"));
    }

    @Test
    public void gameStillHearsTheCounterAfterLogoutAndLoginAgain() throws Exception {
        // Logging out and back in must re-register the game's listener, so its log line appears
        // again.
        MainActivity activity = loggedIn("bea");
        MobHelper.logout();
        Host.idle();
        Screens.loginFromThePage(activity, "bea");

        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Host.logs("MainActivity").toString().contains("notificationListener:");
            }
        });
    }

    /** Waits until the platform has had the user's socket logins and closed sockets. */
    private static void waitForSockets(final String name, final int logins, final int closed) throws Exception {
        Host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A login counts when its data contains the user's token. A close counts when its
                // user field equals the name.
                int loginCount = 0;
                for (PlatformServer.Request request : platform.requests("socket:login")) {
                    loginCount += request.form.get("data").contains(platform.account(name)) ? 1 : 0;
                }
                int closedCount = 0;
                for (PlatformServer.Request request : platform.requests("socket:close")) {
                    closedCount += name.equals(request.form.get("user")) ? 1 : 0;
                }
                // Both counts must match exactly, so an extra login or close keeps the wait going
                // instead of passing.
                return loginCount == logins && closedCount == closed;
            }
        });
    }

    @Test
    public void aSecondLoginReplacesTheSocketAndLogoutClosesIt() throws Exception {
        loggedIn("fay");
        waitForSockets("fay", 1, 0);
        MobHelper.login();
        Host.idle();
        // The second login must open a new socket and close the old one, giving 2 logins and 1
        // close. Logout then closes the second socket.
        waitForSockets("fay", 2, 1);

        MobHelper.logout();
        Host.idle();
        waitForSockets("fay", 2, 2);
    }
}
