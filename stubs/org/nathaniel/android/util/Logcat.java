/*
 * Stand-in for the outside library's Logcat helper, which cannot be had: only the members the app
 * calls, written to android.util.Log.
 */
package org.nathaniel.android.util;

import android.util.Log;

public class Logcat {

    static final String TAG = "Logcat";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }

}
