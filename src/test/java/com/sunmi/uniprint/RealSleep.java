package com.sunmi.uniprint;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Gives SystemClock.sleep real time under Robolectric, so that Utils.getBitmapByUrl can wait for
 * its download thread. Registered in robolectric.properties for the tests and the example.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleep extends ShadowPausedSystemClock {
    /**
     * The paused clock would only advance simulated time and return at once. Sleeping for real
     * gives the download thread time to finish.
     */
    @Implementation
    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
