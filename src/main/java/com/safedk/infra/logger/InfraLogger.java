package com.safedk.infra.logger;

/**
 * The build-side services' log, on the console.
 */
public final class InfraLogger {
    private static InfraLogger instance;

    private InfraLogger() {
    }

    public static InfraLogger getInstance() {
        if (instance == null) {
            instance = new InfraLogger();
        }
        return instance;
    }

    public void logDebug(String message) {
        System.out.println("[debug] " + message);
    }

    public void logWarn(String message) {
        System.err.println("[warn] " + message);
    }
}
