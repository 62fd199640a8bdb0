package com.meldelix.sdk.mobileads.unity;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends messages to Unity game objects.
 */
public class UnityHelper {
    private static final ExecutorService sender = Executors.newSingleThreadExecutor();

    /**
     * Sends on a thread of its own, one message after the other in the order called, so the caller
     * is not held up by Unity.
     */
    public static void sendMessageInBackground(final String gameObject, final String method, final String message) {
        sender.execute(new Runnable() {
            @Override
            public void run() {
                UnityPlayer.UnitySendMessage(gameObject, method, message);
            }
        });
    }
}
