/*
 * Sends one text payload to one URL over HttpURLConnection and reports the HTTP status.
 * getConnection parses the address and returns an instance with defaults: POST, a 20 s connect
 * timeout, a 50 s read timeout and no compression. The setters change the method, timeouts, gzip
 * and auth token, and they must be called before upload, because upload reads them while it builds
 * the request. upload encodes the text as UTF-8, gzips it if asked, sends it with JSON headers and
 * returns the status code without treating non-2xx answers as errors.
 */
package com.safedk.infra.communication;

import com.safedk.infra.logger.InfraLogger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

public class Connection {

    private URL url;
    private String httpMethod;
    private int connectTimeout;
    private int readTimeout;
    private boolean isGzip;
    /**
     * Null means the request carries no Authorization header.
     */
    private String authToken = null;

    private static final String DEFAULT_HTTP_METHOD = "POST";
    /**
     * Timeouts are in milliseconds, as HttpURLConnection expects: 20 * 1000 = 20000 ms, which is
     * 20 seconds, and the read default is 50000 ms, which is 50 seconds.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 20 * 1000;
    private static final int DEFAULT_READ_TIMEOUT = 50 * 1000;
    private static final boolean DEFAULT_GZIP = false;

    private Connection(final URL url){
        this.url = url;
        this.httpMethod = DEFAULT_HTTP_METHOD;
        this.connectTimeout = DEFAULT_CONNECT_TIMEOUT;
        this.readTimeout = DEFAULT_READ_TIMEOUT;
        this.isGzip = DEFAULT_GZIP;
    }

    /**
     * Returns null instead of throwing when the string isn't a valid URL, so callers must check
     * the result before use.
     */
    public static Connection getConnection(String urlWeb) {
        URL url = null;
        try {
            url = new URL(urlWeb);
        } catch (MalformedURLException e) {
            return null;
        }

        return new Connection(url);
    }

    public void setHttpMethod(final String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public void setConnectTimeout(final int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setReadTimeout(final int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * Compression can only be switched on, since no setter turns it back off for this instance.
     */
    public void setGzip() {
        this.isGzip = true;
    }

    public void setAuthToken(final String authToken) {
        this.authToken = authToken;
    }


    /**
     * fileName is used only in the debug log. Exceptions from compressing, opening, writing or
     * reading the status reach the caller, and the finally block disconnects first if a connection
     * was opened.
     */
    public int upload(String content, String fileName) throws Exception {

        HttpURLConnection urlConnection = null;
        int status = 0;
        byte[] finalContent;
        if (isGzip) {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (final GZIPOutputStream gzipStreamWriter = new GZIPOutputStream(bos)) {
                gzipStreamWriter.write(content.getBytes(StandardCharsets.UTF_8));
            }
            // the gzip stream must be closed before its output is complete
            finalContent = bos.toByteArray();
        } else {
            finalContent = content.getBytes(StandardCharsets.UTF_8);
        }

        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod(this.httpMethod);
            urlConnection.addRequestProperty("Content-Type", "application/json");

            if (this.isGzip){
                urlConnection.addRequestProperty("Content-Encoding", "gzip");
            }
            urlConnection.addRequestProperty("charset", "UTF-8");

            urlConnection.setRequestProperty("User-Agent", "SafeDK-Gradle-Plugin");
            // The length counts the bytes actually sent, so with gzip it is the compressed size
            // and not the length of the text.
            urlConnection.setRequestProperty("Content-Length", "" + finalContent.length);
            if (authToken != null){
                // For a token abc the header value is Token token=abc.
                final String authHeaderValue = String.format("Token token=%s", authToken);
                urlConnection.setRequestProperty("Authorization", authHeaderValue);
            }
            urlConnection.setConnectTimeout(connectTimeout);
            urlConnection.setReadTimeout(readTimeout);

            InfraLogger.getInstance().logDebug("About to upload " + fileName + " to: " + url.toString());
            urlConnection.setDoOutput(true);
            OutputStream out = urlConnection.getOutputStream();
            out.write(finalContent);
            out.flush();
            out.close();
            // getResponseCode blocks until the server answers or the read timeout runs out.
            status = urlConnection.getResponseCode();
            // A status outside 200–299 is still returned as is, so the caller decides what counts
            // as failure.
            if (status < 200 || status >= 300) {
                try {
                    // the error body is read to its end and dropped
                    InputStreamReader reader = new InputStreamReader(urlConnection.getErrorStream());
                    BufferedReader bufferedReader = new BufferedReader(reader);
                    while (bufferedReader.readLine() != null) {
                    }
                    bufferedReader.close();
                    reader.close();
                } catch (Throwable ignored){
                }
            }


        } finally {
            // urlConnection stays null if openConnection throws, hence the check.
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (final Exception ignored) {
                }
            }
        }

        return status;
    }

}
