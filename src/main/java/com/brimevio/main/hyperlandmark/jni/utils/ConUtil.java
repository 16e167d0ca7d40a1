/*
 * Holds at most one screen-bright wake lock in a static field. Acquire creates and takes it once;
 * release lets it go and clears the field, so the next acquire builds a fresh lock.
 */
package com.brimevio.main.hyperlandmark.jni.utils;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

/**
 * Keeps the screen on while faces are tracked.
 */
public class ConUtil {
    private static final String TAG = "ConUtil";

    private static PowerManager.WakeLock wakeLock;

    public static synchronized void acquireWakeLock(Context context) {
        // A second acquire while a lock is held does nothing, and so does a null context.
        if (wakeLock != null || context == null) {
            return;
        }
        PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (pm == null) {
            Log.w(TAG, "acquireWakeLock: no power manager");
            return;
        }
        // ON_AFTER_RELEASE keeps the screen lit a little longer after the lock is released.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "hyperlandmark:track");
        wakeLock.acquire();
    }

    public static synchronized void releaseWakeLock() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        }
    }
}
