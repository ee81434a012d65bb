/*
 * Static logging switch. The volatile verbose flag makes a setVerbose change visible to every
 * thread at once. log maps LOG_ERROR to Log.e and LOG_INFO to Log.i; anything else, LOG_DEV or
 * null, goes to Log.d.
 */
package com.bridano.sdkandroid.core;

import android.util.Log;

/**
 * Writes the SDK's log lines through android.util.Log. A line whose first argument is true (the
 * "[BridaNo]" lines for the integrator) is always written; the others only in verbose mode.
 */
public final class Logger {

    public enum LogLevel {
        LOG_DEV,
        LOG_INFO,
        LOG_ERROR
    }

    private static volatile boolean verbose = false;

    private Logger() {
    }

    static void setVerbose(boolean isVerbose) {
        verbose = isVerbose;
    }

    public static void log(boolean show, String tag, String message, LogLevel level) {
        if (!show && !verbose) {
            return;
        }

        // A null message is written as the text null.
        String text = String.valueOf(message);
        if (level == LogLevel.LOG_ERROR) {
            Log.e(tag, text);
        } else if (level == LogLevel.LOG_INFO) {
            Log.i(tag, text);
        } else {
            Log.d(tag, text);
        }
    }
}
