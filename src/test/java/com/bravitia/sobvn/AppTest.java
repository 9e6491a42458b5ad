package com.bravitia.sobvn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import platform.PlatformServer;
import vn.caldaza.utils.Constants;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static PlatformServer platform;

    @BeforeClass
    public static void startPlatform() throws Exception {
        platform = PlatformServer.start();
    }

    @AfterClass
    public static void stopPlatform() {
        platform.stop();
    }

    private static SharedPreferences sdkPreferences() {
        return Host.app().getSharedPreferences("caldaza_sdk", Context.MODE_PRIVATE);
    }

    @Test
    public void appStartsWithTheSdkSetUpAndTheGameConfigStored() {
        ActivityController<MainActivity> controller = Host.launch();

        assertFalse(controller.get().isFinishing());
        SharedPreferences prefs = sdkPreferences();
        assertEquals("YOUR_APP_KEY", prefs.getString("app_key", null));
        assertEquals(Constants.DOMAIN_NAME, prefs.getString("caldaza_domain", null));
        assertEquals(Constants.BASE_URL_DOMAIN, prefs.getString("caldaza_base_url_domain", null));
        assertEquals("UA-000000-1", prefs.getString("GA_VALUE", null));
        assertEquals(1000, prefs.getInt("AppIdPartyTrack", 0));
        assertFalse(platform.requests("/Oauthv2/getGame.json").isEmpty());
    }
}
