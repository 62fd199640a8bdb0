/*
 * A single lazily created logger writes warnings to standard error unconditionally and debug lines
 * to standard output only after setDebugMode(true). Because getInstance hands every caller the
 * same object, a mode set once applies to all of them.
 */
package com.safedk.infra.logger;

/**
 * The build-side services' log, on the console; debug lines only in debug mode.
 */
public final class InfraLogger {
    private static InfraLogger instance;
    private boolean debugMode;

    private InfraLogger() {
    }

    public static InfraLogger getInstance() {
        if (instance == null) {
            instance = new InfraLogger();
        }
        return instance;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void logDebug(String message) {
        if (debugMode) {
            System.out.println("[debug] " + message);
        }
    }

    public void logWarn(String message) {
        System.err.println("[warn] " + message);
    }
}
