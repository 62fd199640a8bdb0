/*
 * Posts the analysis file's text to the server's /v1/build/analysis path through Connection,
 * gzipped and with the API key set as the auth token. Every failure ends run with a
 * RuntimeException.
 */
package com.safedk.infra.communication.uploads;

import com.safedk.infra.communication.BaseRunnable;
import com.safedk.infra.communication.Connection;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Uploads the analysis JSON file, gzipped, with the API key as its token. A failed upload ends
 * the thread with an exception; uploadErrorCode keeps the server's status.
 */
public class UploadJSON extends BaseRunnable {
    private final String apiKey;
    /**
     * Stays 0 unless the server answered outside 2xx; it is package-visible so same-package code
     * can read it after the run.
     */
    int uploadErrorCode = 0;

    public UploadJSON(String server, String apiKey, int connectTimeout, int readTimeout, String jsonFilePath) {
        super(server, jsonFilePath, connectTimeout, readTimeout);
        this.apiKey = apiKey;
    }

    @Override
    public void run() {
        // A null connection means the URL could not be built, and the run fails with
        // IllegalArgumentException.
        Connection connection = Connection.getConnection(server + "/v1/build/analysis");
        if (connection == null) {
            throw new IllegalArgumentException("Bad upload URL: " + server);
        }
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setGzip();
        connection.setAuthToken(apiKey);
        int status;
        try {
            // The whole file is read into memory as UTF-8 text.
            String content = new String(Files.readAllBytes(Paths.get(filePath)), StandardCharsets.UTF_8);
            // Only the file name goes with the upload, for example analysis.json.
            status = connection.upload(content, Paths.get(filePath).getFileName().toString());
        } catch (Exception e) {
            // Read and connection failures are rethrown here, so uploadErrorCode stays 0 for them.
            throw new RuntimeException(e.toString(), e);
        }
        // Example: 200 or 204 passes, while 302 or 500 is stored and thrown.
        if (status < 200 || status >= 300) {
            uploadErrorCode = status;
            throw new RuntimeException("Server answered " + status);
        }
    }
}
