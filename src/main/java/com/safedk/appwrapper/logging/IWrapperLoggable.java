package com.safedk.appwrapper.logging;

/**
 * Where the wrapper's messages go; the build that runs the wrapper may hand in its own.
 */
public interface IWrapperLoggable {
    void debug(String message);

    void info(String message);

    void warn(String message);

    void error(String message);
}
