package com.safedk.appwrapper.logging;

/**
 * Logs to the console: errors and warnings to standard error, the rest to standard output.
 */
public class WrapperLoggerImpl implements IWrapperLoggable {

    @Override
    public void debug(String message) {
        System.out.println("[debug] " + message);
    }

    @Override
    public void info(String message) {
        System.out.println("[info] " + message);
    }

    @Override
    public void warn(String message) {
        System.err.println("[warn] " + message);
    }

    @Override
    public void error(String message) {
        System.err.println("[error] " + message);
    }
}
