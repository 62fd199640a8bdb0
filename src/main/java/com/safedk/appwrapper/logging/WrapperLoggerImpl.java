package com.safedk.appwrapper.logging;

import com.safedk.appwrapper.DexProcessorConfig;

/**
 * Logs to the console: errors and warnings to standard error, the rest to standard output; debug
 * lines only when the run's logger_debug_mode is true.
 */
public class WrapperLoggerImpl implements IWrapperLoggable {

    @Override
    public void debug(String message) {
        if (Boolean.parseBoolean(DexProcessorConfig.getInstance().getProperty("logger_debug_mode"))) {
            System.out.println("[debug] " + message);
        }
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
