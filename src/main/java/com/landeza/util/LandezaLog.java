/*
 * Wraps android.util.Log under one tag and writes only while SDKSettings.isDebug is true, so
 * nothing is logged when the flag is off. buildMessage reads the stack trace to prefix each
 * message with the class and method that called the logging method. The flag is read on every
 * call, so changing it takes effect at once.
 */
package com.landeza.util;

import android.util.Log;

public class LandezaLog {

    protected static final String TAG = "TFLog";

    /**
     * The private constructor keeps the class from being instantiated outside itself.
     */
    private LandezaLog() { }

    public static void d(String msg) {
        if (SDKSettings.isDebug) {
            Log.d(TAG, buildMessage(msg));
        }
    }

    public static void d(String msg, Throwable tr) {
        if (SDKSettings.isDebug) {
            Log.d(TAG, buildMessage(msg), tr);
        }
    }

    public static void v(String msg) {
        if (SDKSettings.isDebug) {
            Log.v(TAG, buildMessage(msg));
        }
    }

    public static void v(String msg, Throwable tr) {
        if (SDKSettings.isDebug) {
            Log.v(TAG, buildMessage(msg), tr);
        }
    }

    public static void w(String msg) {
        if (SDKSettings.isDebug) {
            Log.w(TAG, buildMessage(msg));
        }
    }

    public static void w(Throwable ioe) {
        if (SDKSettings.isDebug) {
            // Logs only the throwable, so no caller prefix is added.
            Log.w(TAG, ioe);
        }
    }

    public static void w(String msg, Throwable e) {
        if (SDKSettings.isDebug) {
            Log.w(TAG, buildMessage(msg), e);
        }
    }
    public static void i(String msg) {
        if (SDKSettings.isDebug) {
            Log.i(TAG, buildMessage(msg));
        }
    }

    public static void i(String msg, Throwable tr) {
        if (SDKSettings.isDebug) {
            Log.i(TAG, buildMessage(msg), tr);
        }
    }

    public static void e(String msg) {
        if (SDKSettings.isDebug) {
            Log.e(TAG, buildMessage(msg));
        }
    }

    public static void e(String msg, Throwable tr) {
        if (SDKSettings.isDebug) {
            Log.e(TAG, buildMessage(msg), tr);
        }
    }

    // prefixes the message with the calling class and method
    protected static String buildMessage(String msg) {
        // Index 2 skips buildMessage and the LandezaLog method that called it, so the logging SDK
        // code is named. Calling buildMessage from anywhere else names the wrong frame.
        StackTraceElement caller = new Throwable().getStackTrace()[2];
        // For example, a call from method start of class a.B gives "a.B.start(): msg".
        return caller.getClassName() + "." + caller.getMethodName() + "(): " + msg;
    }
}
