package com.meldelix.sdk.mobileads.network;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds either a response read off a connection or a failure. Failures use status code -1 when
 * nothing was read, and null body and headers, so callers must null-check the getters.
 */
public class SimpleHttpResponse {
    private static final String LOG_TAG = "SimpleHttpResponse";

    private final int mStatusCode;
    private final String mStatusMessage;
    private final byte[] mBody;
    private final Map<String, List<String>> mHeaderFields;

    /**
     * Read the response off an HttpUrlConnection
     *
     * @param urlConnection HttpUrlConnection to get the response from
     * @return SimpleHttpResponse that was read
     * @throws IOException if something serious happens to the read
     */
    public static SimpleHttpResponse readResponse(HttpURLConnection urlConnection) throws IOException {
        // Grab the correct response code
        int code = SimpleHttpResponse.readCode(urlConnection);

        // Grab the correct response message
        String message = SimpleHttpResponse.readMessage(urlConnection);

        // Grab the correct response body
        byte[] body = SimpleHttpResponse.readBody(urlConnection);

        // Get the header fields
        Map<String, List<String>> headerFields = urlConnection.getHeaderFields();

        // Build the new simple http response
        return new SimpleHttpResponse(code, message, body, headerFields);
    }

    /**
     * Constructor for the SimpleHttpResponse that should be used when we fail to read a response
     *
     * @param message String message of the failure
     */
    public SimpleHttpResponse(String message) {
        // -1 marks "no response at all", as opposed to any real HTTP status.
        this(-1, message, null, null);
    }

    /**
     * Constructor the SimpleHttpResponse that should be used when we get an exception when trying to
     * read a response
     *
     * @param exception Exception that happened
     */
    public SimpleHttpResponse(Exception exception) {
        // The message may be null when the exception carries none.
        this(exception.getMessage());
    }

    /**
     * Constructor the SimpleHttpResponse that should be used when we get an exception when trying to
     * read a url body
     *
     * @param exception Exception that happened
     */
    public SimpleHttpResponse(HttpURLConnection urlConnection, Exception exception) {
        // Keeps whatever status code and headers the connection has but drops the body. readCode
        // yields -1 if even the code cannot be read.
        this(SimpleHttpResponse.readCode(urlConnection), exception.getMessage(), null, urlConnection.getHeaderFields());
    }

    /**
     * Constructo for the SimpleHttpResponse
     *
     * @param statusCode   Code of the HTTP Status of the response
     * @param statusMessage   Message for the HTTP Status of the response
     * @param body   Body of the HTTP response
     */
    public SimpleHttpResponse(int statusCode, String statusMessage, byte[] body, Map<String, List<String>> headerFields) {
        this.mStatusCode = statusCode;
        this.mStatusMessage = statusMessage;

        this.mBody = body;

        this.mHeaderFields = headerFields;
    }

    public int getStatusCode() {
        return this.mStatusCode;
    }

    public String getStatusMessage() {
        return this.mStatusMessage;
    }

    public byte[] getBody() {
        return this.mBody;
    }

    /**
     * Returns null only when there is no body. An empty body reaches JSONObject and throws
     * JSONException.
     */
    public JSONObject getBodyAsJSONObject(String charset) throws JSONException, UnsupportedEncodingException {
        String body = this.getBodyAsString(charset);

        if (body == null) {
            return null;
        }

        // Create a string from our body, and convert it to a json object and return
        return new JSONObject(body);
    }

    public String getBodyAsString(String charset) throws UnsupportedEncodingException {
        if (this.mBody == null) {
            return null;
        }

        return new String(this.mBody, charset);
    }

    /**
     * Decodes with the platform default charset, so the result can differ between devices for
     * non-ASCII bodies.
     */
    public String getBodyAsString() {
        if (this.mBody == null) {
            return null;
        }

        return new String(this.mBody);
    }

    /**
     * Null both when no headers were kept and when the name is absent.
     */
    public List<String> getHeaderField(String fieldName) {
        if (this.mHeaderFields == null) {
            return null;
        }

        return this.mHeaderFields.get(fieldName);
    }

    /**
     * Reads the HTTP response code from the given connection and returns it, or -1 if it cannot be read
     * @param urlConnection HttpURLConnection   HTTPUrlConnection to use whenc reading code
     */
    public static int readCode(HttpURLConnection urlConnection) {
        // A failed read returns -1, the same "no response at all" marker as the failure
        // constructors.
        int responseCode = -1;

        try {
            // Read the response code, in case we have a failure
            responseCode = urlConnection.getResponseCode();
        }
        catch (IOException e) {
            Log.w(LOG_TAG, "Exception getting resposneCode from urlConnection", e);
        }

        return responseCode;
    }

    /**
     * Reads the HTTP response message from the given connection and returns it
     * @param urlConnection HttpURLConnection
     * @return String   String that represents this
     */
    public static String readMessage(HttpURLConnection urlConnection) {
        // Stays null on failure, and also when the connection yields no message.
        String responseMessage = null;

        try {
            // Read the response message, in the case we have a failure
            responseMessage = urlConnection.getResponseMessage();
        }
        catch (IOException e) {
            Log.w(LOG_TAG, "Exception getting responseMessage from urlConnection", e);
        }

        return responseMessage;
    }

    /**
     * Reads the HTTP response body from the given connection and returns it
     * @param urlConnection URLConnection that we should read from
     * @return byte[]   Array of the bytes that could be read
     */
    public static byte[] readBody(URLConnection urlConnection) throws IOException {

        // Get the input stream for the connection, gzip-decoded if needed
        InputStream inputStream = new BufferedInputStream(getResponseInputStream(urlConnection));

        // Closing the outer buffer also closes the gzip wrapper and the connection stream beneath
        // it. For a 4xx/5xx status HttpURLConnection.getInputStream throws before this point, so
        // the IOException reaches readResponse's caller.
        try {
            return SimpleHttpResponse.readInputStream(inputStream);
        } finally {
            // Always close the stream
            inputStream.close();
        }
    }

    /**
     * Reads an input stream and returns the bytes from it.
     * @param inputStream   InputStream     Input stream to read from.
     * @return byte[]       Array of bytes that were read.
     */
    protected static byte[] readInputStream(InputStream inputStream) throws IOException {
        // Reads until end of stream. An empty body gives an empty array, never null.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];

        int bytesRead;
        do {
            bytesRead = inputStream.read(buffer);
            if (bytesRead < 0) {
                break;
            }

            output.write(buffer, 0, bytesRead);
        } while (true);

        return output.toByteArray();
    }

    /**
     * Returns the connection's input stream, wrapped in a GZIPInputStream when the response is gzip encoded.
     * @param urlConnection URLConnection   Connection to read from.
     * @return InputStream  Stream of the response body.
     */
    protected static InputStream getResponseInputStream(URLConnection urlConnection) throws IOException {
        // A missing header gives null, and equalsIgnoreCase(null) is false, so the raw stream is
        // returned. Only gzip is decoded.
        if ("gzip".equalsIgnoreCase(urlConnection.getHeaderField("Content-Encoding"))) {
            return new GZIPInputStream(urlConnection.getInputStream());
        }
        return urlConnection.getInputStream();
    }
}
