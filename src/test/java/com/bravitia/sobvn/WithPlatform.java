package com.bravitia.sobvn;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.util.ReflectionHelpers;

import platform.PlatformServer;
import vn.caldaza.CaldaZaSDK;

/** Tests of jobs that reach the platform: the platform stand-in runs for the test class. */
public abstract class WithPlatform {
    protected static PlatformServer platform;

    @BeforeClass
    public static void startPlatform() throws Exception {
        platform = PlatformServer.start();
    }

    /** A new process: no notification socket connected yet (a socket of an earlier test is left to itself). */
    @Before
    public void noSocketYet() {
        ReflectionHelpers.setStaticField(CaldaZaSDK.class, "mIsConnected", false);
    }

    @AfterClass
    public static void stopPlatform() {
        platform.stop();
    }

    /** The app launched for a user who logged in before: the token is stored. */
    protected static MainActivity loggedIn(String name) {
        Host.sdkPreferences().edit().putString("caldaza_maccess_token", platform.account(name)).commit();
        return Host.launch().get();
    }
}
