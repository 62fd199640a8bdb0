/*
 * Passes the SDK's warnings to Android's Log under the caller's tag.
 */
package com.meldelix.sdk.mobileads.util;

import android.util.Log;

/**
 * The SDK's log.
 */
public class AdLog {

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }
}
