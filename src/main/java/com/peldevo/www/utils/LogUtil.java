/*
 * Static logging helpers on android.util.Log under one shared tag, gated by a process-wide debug
 * flag that starts false and changes only through setDebug. Every method checks that flag except
 * logEvent, which writes to its own FTD_EVENT tag whenever the message is non-null.
 */
package com.peldevo.www.utils;

import android.util.Log;

import java.util.List;
import java.util.Map;

public class LogUtil {

    private static String TAG = "peldevo";

    private static boolean debug = false;

    /**
     * Appends the current thread name so lines written from different threads can be told apart.
     */
    public static void print(String msg) {
        if (debug) {
            String m = msg + " [ThreadName=" + Thread.currentThread().getName() + "]";
            Log.i(TAG, m);
        }
    }

    public static void printe(String msg) {
        if (debug) {
            String m = msg + " [ThreadName=" + Thread.currentThread().getName() + "]";
            Log.e(TAG, m);
        }
    }

    /**
     * Ignores the debug flag, so event lines are written even when debug is off; null messages are
     * skipped.
     */
    public static void logEvent(String msg) {
        if (msg != null) {
            Log.i("FTD_EVENT", msg);
        }
    }

    public static void e(String msg) {
        if (isDebug()) {
            Log.e(TAG, msg);
        }
    }

    public static void e(final Throwable t) {
        if (isDebug()) {
            Log.e(TAG, t.getMessage(), t);
        }
    }

    public static void e(final String msg, Throwable t) {
        if (isDebug()) {
            Log.e(TAG, msg, t);
        }
    }

    public static void i(final String msg, Throwable t) {
        if (isDebug()) {
            Log.i(TAG, msg, t);
        }
    }

    /**
     * The TAG parameter shadows the static field, so this overload logs under the caller's tag.
     */
    public static void i(String TAG, String msg) {
        if (isDebug()) {
            Log.i(TAG, msg + " [ThreadName=" + Thread.currentThread().getName() + "]");
        }
    }

    public static boolean isDebug() {
        return LogUtil.debug;
    }

    public static void setDebug(final boolean debug) {
        LogUtil.debug = debug;
    }

    /**
     * Each entry goes through print, so nothing is written unless debug is on; a null map is
     * skipped.
     */
    public static void logMap(Map<String, Object> map) {
        if (map != null) {
            print("***************************************************");
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                print(entry.getKey() + " = " + entry.getValue() + "\n");
            }
            print("***************************************************");
        }
    }

    public static void logMapList(Map<String, List<String>> map) {
        if (map != null) {
            print("***************************************************");
            for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                print(entry.getKey() + " = " + entry.getValue() + "\n");
            }
            print("***************************************************");
        }
    }


}
