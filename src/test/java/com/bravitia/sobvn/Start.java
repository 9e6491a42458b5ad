package com.bravitia.sobvn;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: with the platform stand-in running, launches the app in Robolectric as Android does
 * (GameApplication, then MainActivity through create, start and resume) and prints what it logs.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start extends WithPlatform {

    @BeforeClass
    public static void logToStdout() {
        // Set before any launch so that every log of the run reaches stdout.
        ShadowLog.stream = System.out;
    }

    @Test
    public void start() {
        // Nothing is asserted; the run passes when the launch throws nothing.
        Host.launch();
    }
}
