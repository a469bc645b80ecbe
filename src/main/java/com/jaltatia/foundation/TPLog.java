/*
 * Each of the four static methods is a one-line call to the android.util.Log method of the same
 * letter (debug, info, warning or error); the int that Log returns is dropped.
 */
package com.jaltatia.foundation;

import android.util.Log;

/**
 * The library's log calls, handed on to android.util.Log with the same tag and message.
 */
public class TPLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
