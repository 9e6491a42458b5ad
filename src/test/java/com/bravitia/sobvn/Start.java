package com.bravitia.sobvn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import platform.PlatformServer;

/**
 * The start: with the platform stand-in running, launches the app in Robolectric as Android does
 * (GameApplication, then MainActivity through create, start and resume) and prints what it logs.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static PlatformServer platform;

    @BeforeClass
    public static void startPlatform() throws Exception {
        ShadowLog.stream = System.out;
        platform = PlatformServer.start();
    }

    @AfterClass
    public static void stopPlatform() {
        platform.stop();
    }

    @Test
    public void start() {
        Host.launch();
    }
}
