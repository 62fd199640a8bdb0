package com.meldelix.sdk.mobileads.unity;

import com.unity3d.player.UnityPlayer;

/**
 * Sends messages to Unity game objects.
 */
public class UnityHelper {

    /**
     * Sends on a thread of its own, so the caller is not held up by Unity.
     */
    public static void sendMessageInBackground(final String gameObject, final String method, final String message) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                UnityPlayer.UnitySendMessage(gameObject, method, message);
            }
        }).start();
    }
}
