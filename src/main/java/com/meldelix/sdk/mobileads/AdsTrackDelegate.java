/*
 * One callback through which the SDK reports each track call, every value a string.
 */
package com.meldelix.sdk.mobileads;

/**
 * Receives the SDK's track calls.
 */
public interface AdsTrackDelegate {
    void makeTrackCall(String action, String vendor, String producer, String partner, String baseProperties,
                       String category, String metrics, String events);
}
