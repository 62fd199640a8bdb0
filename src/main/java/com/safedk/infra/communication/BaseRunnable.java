package com.safedk.infra.communication;

/**
 * A request to the server, run on a thread of its own.
 */
public abstract class BaseRunnable implements Runnable {
    protected String server;
    protected String filePath;
    protected int connectTimeout;
    protected int readTimeout;

    protected BaseRunnable(String server, String filePath, int connectTimeout, int readTimeout) {
        this.server = server;
        this.filePath = filePath;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }
}
