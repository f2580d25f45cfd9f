/*
 * Writes warnings to the Android log under one fixed tag, but only while ZrcAgent.isDebug is set.
 */
package com.bribeno.rc.util;

import android.util.Log;

import com.bribeno.rc.ZrcAgent;

public class Logger {
    private static final String TAG = "ZrcAgent";

    public static void w(String msg) {
        if (ZrcAgent.isDebug) {
            Log.w(TAG, msg);
        }
    }
}
