package com.meldelix.sdk.mobileads.util;

/**
 * Exposes the store and validation of the appLoadId
 *
 */
public enum ZadeAppLoadId {
    /**
     * Single shared instance, so every caller sees the same stored id.
     */
    INSTANCE;

    private static final String LOG_TAG = "ZadeAppLoadId";
    private static final Long VERTICA_RESERVED_INT = Long.MIN_VALUE;

    /**
     * Null until a valid id is set. Invalid ids never replace it.
     */
    private Long appLoadId;

    /**
     * Each constant keeps the last id passed to withAppLoadId, and that id is shared by every
     * holder of the constant.
     */
    public enum ValidationResult {
        invalid("AppLoadId is invalid, received: [%d]."),
        valid("AppLoadId valid, received: [%d].");

        private String message;
        private Long appLoadId;

        ValidationResult(String s) {
            this.message = s;
        }

        public String getMessage() {
            // A null id formats as "null" under %d.
            return String.format(this.message, appLoadId);
        }

        public ValidationResult withAppLoadId(Long id) {
            appLoadId = id;
            return this;
        }
    }

    /**
     * Get the AppLoadId
     *
     * @return AppLoadId the applicatin load id.
     */
    public Long get() {
        return appLoadId;
    }

    /**
     * Validate the AppLoadId and set it, if valid.
     *
     * @return result Enum letting caller know if the req was validated.
     */
    public ValidationResult set(Long id) {
        // Only Long.MIN_VALUE is rejected. A null id passes and clears the stored value.
        ValidationResult result = ZadeAppLoadId.validate(id);

        if (result == ValidationResult.valid) {
            appLoadId = id;
        }

        return result;
    }

    /**
     * Validates the AppLoadId.
     *
     * An AppLoadId equal to <code>VERTICA_RESERVED_INT</code> (<code>Long.MIN_VALUE</code>) is reserved
     * and will not be accepted as valid; the rejection is logged.
     *
     * @return ValiationResult result of the validation
     */
    private static ValidationResult validate(Long appLoadId) {
        // the reserved value is rejected
        if (VERTICA_RESERVED_INT.equals(appLoadId)) {
            ValidationResult result = ValidationResult.invalid.withAppLoadId(appLoadId);

            // Logs the unformatted template, without the id filled in.
            AdLog.w(LOG_TAG, result.message);

            return result;
        }

        return ValidationResult.valid.withAppLoadId(appLoadId);
    }
}
