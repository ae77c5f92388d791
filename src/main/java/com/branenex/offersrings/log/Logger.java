package com.branenex.offersrings.log;

import android.util.Log;

/**
 * The SDK's logger: every message goes to android.util.Log under one tag, and nothing is written
 * until setEnabled(true) is called.
 */
public class Logger {

    /**
     * The tests look logs up under this tag.
     */
    private static final String TAG = "OffersRing";

    /**
     * Static, so one setEnabled call turns logging on or off for every caller in the process.
     */
    private static boolean enabled = false;

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static void debug(String message) {
        if (enabled)
            Log.d(TAG, message);
    }

    public static void info(String message) {
        if (enabled)
            Log.i(TAG, message);
    }

    public static void verbose(String message) {
        if (enabled)
            Log.v(TAG, message);
    }
}
