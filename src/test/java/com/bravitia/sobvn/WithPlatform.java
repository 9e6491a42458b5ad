package com.bravitia.sobvn;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import platform.PlatformServer;

/** Tests that reach the platform: the platform stand-in runs for the test class. */
public abstract class WithPlatform {
    protected static PlatformServer platform;

    @BeforeClass
    public static void startPlatform() throws Exception {
        // Started once before the first test. Every test in the class shares its accounts and its
        // request log.
        platform = PlatformServer.start();
    }

    @AfterClass
    public static void stopPlatform() {
        platform.stop();
    }

    /** The app launched for a user who logged in before: the token is stored. */
    protected static MainActivity loggedIn(String name) {
        // The token must be stored before the launch, because start-up reads it.
        Host.sdkPreferences().edit().putString("caldaza_maccess_token", platform.account(name)).commit();
        return Host.launch().get();
    }
}
