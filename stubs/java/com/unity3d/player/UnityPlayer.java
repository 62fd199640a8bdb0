// Stand-in for Unity's com.unity3d.player.UnityPlayer (the Unity engine is the host and is not
// rebuilt here): it only records the messages sent to game objects, so the code that sends them
// can run and be checked.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    /** Each message as {gameObject, method, message}, in the order sent. */
    public static final List<String[]> sentMessages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        synchronized (sentMessages) {
            sentMessages.add(new String[]{gameObject, method, message});
            sentMessages.notifyAll();
        }
    }
}
