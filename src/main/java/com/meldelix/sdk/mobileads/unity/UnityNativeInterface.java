package com.meldelix.sdk.mobileads.unity;

/**
 * Marks the classes that talk to Unity.
 */
public interface UnityNativeInterface {
}
