package com.gardavan;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;

/**
 * Hands events on to the Mobilytics SDK. The SDK is reached through reflection, so the library
 * works without it on the classpath: then each call is only logged.
 */
final class MobilyticsHelper {

    private static final String TAG = "MobilyticsHelper";
    private static final String SDK_CLASS = "com.mobilytics.Mobilytics";

    /**
     * Empty marker type; it reaches the SDK as a plain Object.
     */
    interface PlayAdHandle {
    }

    static void registerAdListener(PlayAdHandle handle) {
        callSdk("registerAdListener", new Class<?>[]{Object.class}, handle);
    }

    static void sendEvent(Context context, String tag) {
        callSdk("sendEvent", new Class<?>[]{Context.class, String.class}, context, tag);
    }

    static void forwardReceiver(Context context, Intent intent) {
        callSdk("onReceive", new Class<?>[]{Context.class, Intent.class}, context, intent);
    }

    private static void callSdk(String method, Class<?>[] types, Object... args) {
        try {
            // invoke(null) reaches static methods only, and getMethod needs the declared parameter
            // types exactly. Any failure, including an exception thrown inside the SDK method, is
            // only logged.
            Class.forName(SDK_CLASS).getMethod(method, types).invoke(null, args);
        } catch (Exception e) {
            Log.d(TAG, "Mobilytics SDK not reached, " + method + " " + Arrays.toString(args) + ": " + e);
        }
    }
}
