/*
 * Sends debug and info messages to logcat, either under the fixed tag FlashCall or under a tag the
 * caller supplies through the two-argument overloads.
 */
package com.quaratro.ldsg.util;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log with the app's default tag.
 */
public class Logger {
    private static final String TAG = "FlashCall";

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }
}
