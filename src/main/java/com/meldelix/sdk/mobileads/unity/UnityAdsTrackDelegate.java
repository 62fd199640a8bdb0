package com.meldelix.sdk.mobileads.unity;

import com.meldelix.sdk.mobileads.AdsTrackDelegate;

/**
 * An <code>AdsTrackDelegate</code> that forwards track calls back to Unity.
 *
 */
public class UnityAdsTrackDelegate implements AdsTrackDelegate, UnityNativeInterface {

    /** Delimiter substitute to be used in the data passed through to Unity */
    private static final String DELIMITER_SUBSTITUTE = "-";

    private static String LOG_TAG = "UnityAdsTrackDelegate";

    /** Fields delimiter */
    private static final String UNITY_MESSAGE_DELIMITER = ":";

    /** Counter of the tracing track calls, which are not forwarded to Unity */
    private static final String ZADE_TRACING_COUNTER = "ZADE_tracing";

    /**
     * When null, every track call is dropped.
     */
    private String mUnityObjectName;

    /**
     * Create a new instance
     *
     * @param unityObject The name of the gameobject in Unity.
     */
    public UnityAdsTrackDelegate(String unityObject) {

        mUnityObjectName = unityObject;
    }

    @Override
    public void makeTrackCall(String action, String vendor, String producer,
            String partner, String baseProperties, String category,
            String metrics, String events) {

        if (mUnityObjectName == null) {

            return;
        }

        // action must be non-null or this throws. Matching ignores case.
        if (action.equalsIgnoreCase(ZADE_TRACING_COUNTER)) {

            // ZADE tracing track calls are not forwarded to Unity

            return;
        }

        // Build the tracking payload for Unity
        String trackEventPayload = "";

        // Sanitize the fields
        action = sanitizeString(action);
        vendor = sanitizeString(vendor);
        baseProperties = sanitizeString(baseProperties);
        // Sanitized fields map null to "" and ':' to '-', e.g. "a:b" becomes "a-b", so the eight
        // ':'-joined parts stay in place.
        category = sanitizeString(category);
        metrics = sanitizeString(metrics);
        events = sanitizeString(events);
        producer = sanitizeString(producer);
        partner = sanitizeString(partner);

        // Build the payload
        trackEventPayload += action; // 1st element of the track call (sanitized)
        trackEventPayload += UNITY_MESSAGE_DELIMITER;
        trackEventPayload += vendor; // 2nd element of the track call (sanitized)
        trackEventPayload += UNITY_MESSAGE_DELIMITER;
        trackEventPayload += producer; // 3rd element of the track call (sanitized)
        trackEventPayload += UNITY_MESSAGE_DELIMITER;
        trackEventPayload += partner; // 4th element of the track call (sanitized)
        trackEventPayload += UNITY_MESSAGE_DELIMITER;
        trackEventPayload += baseProperties; // 5th element of the track call (sanitized)
        trackEventPayload += UNITY_MESSAGE_DELIMITER;
        trackEventPayload += category; // 6th element of the track call (sanitized)
        trackEventPayload += UNITY_MESSAGE_DELIMITER;
        trackEventPayload += metrics; // 7th element of the track call (sanitized)
        trackEventPayload += UNITY_MESSAGE_DELIMITER;
        trackEventPayload += events; // 8th element of the track call (sanitized)

        // Send the track data to Unity
        UnityHelper.sendMessageInBackground(mUnityObjectName, "OnMakeTrackCall", trackEventPayload);
    }


    /**
     * Sanitize the string to be purged of occurances of the UNITY_MESSAGE_DELIMITER.  Occurances of the UNITY_MESSAGE_DELIMITER
     * will be replaced with DELIMITER_SUBSTITUTE; a null string becomes empty.
     * @param uncleanStr String the string to sanitize
     * @return Returns a string purged of UNITY_MESSAGE_DELIMITER's.
     */
    private String sanitizeString(String uncleanStr) {

        String retVal = "";

        if (uncleanStr != null) {

            retVal = uncleanStr.replace(UNITY_MESSAGE_DELIMITER, DELIMITER_SUBSTITUTE);
        }

        return retVal;
    }
}
