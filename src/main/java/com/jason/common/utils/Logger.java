package com.jason.common.utils;

import android.util.Log;

/**
 * Log wrapper of the shared code.
 */
public class Logger {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
