/*
 * Thin static wrappers that pass each message straight to android.util.Log at debug, info or error
 * level; i(msg) alone uses the fixed tag "E4A".
 */
package com.calnero.util;

import android.util.Log;

/**
 * The component's log, written to android.util.Log.
 */
public class Log_e4a {
    public static final String TAG = "E4A";

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
