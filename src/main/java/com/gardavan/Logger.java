package com.gardavan;

import android.content.Context;
import android.util.Log;

/**
 * Writes the library's messages to android.util.Log under the given tag, prefixed with the app's
 * package so that two apps using the library can be told apart.
 */
final class Logger {

    private final String tag;
    private final String prefix;

    /**
     * The package name is read once, here. This logger has no on/off switch, so every call logs.
     */
    Logger(String tag, Context context) {
        this.tag = tag;
        this.prefix = "[" + context.getPackageName() + "] ";
    }

    void logDebug(String message) {
        Log.d(tag, prefix + message);
    }

    /**
     * Passing t as well writes its stack trace.
     */
    void logError(Throwable t) {
        Log.e(tag, prefix + t, t);
    }
}
