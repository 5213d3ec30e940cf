package com.priravex.driver.util;

import android.util.Log;

/**
 * Debug logging through android.util.Log that stays silent until turned on; MainActivity turns it
 * on for debuggable builds.
 */
public class MyLog {
    private static boolean isOn = false;

    public static void turnOnLog(boolean on) {
        isOn = on;
    }

    public static void d(String tag, String msg) {
        if (isOn) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (isOn) {
            Log.i(tag, String.valueOf(msg));
        }
    }
}
