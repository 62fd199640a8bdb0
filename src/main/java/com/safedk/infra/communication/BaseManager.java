package com.safedk.infra.communication;

import com.safedk.infra.BaseWrapperProperties;
import com.safedk.infra.logger.InfraLogger;

import java.io.File;

/**
 * Base of the managers that talk to the server on the build's behalf. directory (ending with a
 * separator) is where a manager keeps what it needs between builds.
 */
public abstract class BaseManager {
    protected String directory;
    protected int connectTimeout;
    protected int readTimeout;
    protected BaseWrapperProperties wrapperProperties;

    protected BaseManager(final String directory, final int connectTimeout, final int readTimeout,
                          final BaseWrapperProperties wrapperProperties, Object... moreArgs) {
        this.directory = directory;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.wrapperProperties = wrapperProperties;
        InfraLogger.getInstance().setDebugMode(
                Boolean.parseBoolean(wrapperProperties.getProperty(BaseWrapperProperties.LOGGER_DEBUG_MODE)));
        handleMoreArgs(moreArgs);
        if (new File(directory).isDirectory()) {
            setFlagsWhenDirectoryExists();
        } else {
            setFlagsWhenDirectoryDoesntExist();
        }
    }

    protected abstract void handleMoreArgs(Object... args);

    protected abstract void setFlagsWhenDirectoryExists();

    protected abstract void setFlagsWhenDirectoryDoesntExist();
}
