/*
 * Trades an API key for an SDK key, as a Runnable whose outcome is read afterwards through
 * getSdkKey. run posts the API key as a small JSON object to server plus /v1/build/sdk_key, and on
 * an accepted status it parses the reply and stores its sdk_key field. Failures are logged as
 * warnings and never thrown, so the key simply stays null.
 */
package com.safedk.infra.communication;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.safedk.infra.logger.InfraLogger;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class SdkKeyRetrieveRunnable extends BaseRunnable {

    int uploadErrorCode = 0;
    private String apiKey;
    /**
     * Stays null until run succeeds, so callers should treat null as failure.
     */
    String sdkKey = null;

    public SdkKeyRetrieveRunnable(
            String url,
            String apiKey,
            int connectTimeout) {
        // Passes a read timeout of 0 to the base class, and run sets only the connect timeout on
        // its own connection.
        super(url, null, connectTimeout, 0);
        this.apiKey = apiKey;
    }

    public String getSdkKey() {
        return sdkKey;
    }

    public void run(){
        final String endpoint = server + "/v1/build/sdk_key";
        InfraLogger.getInstance().logDebug("Sending request to " + endpoint);

        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(endpoint).openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setConnectTimeout(connectTimeout);

            // Built by plain concatenation, so an API key k1 gives the body {"api_key": "k1"}.
            String request = "{\"api_key\": \"" + apiKey + "\"}";
            // the API key itself is kept out of the log
            InfraLogger.getInstance().logDebug("Request: {\"api_key\": \"***\"}");

            OutputStream outputStream = new BufferedOutputStream(urlConnection.getOutputStream());
            outputStream.write(request.getBytes());
            outputStream.flush();

            int status = urlConnection.getResponseCode();

            if (200 <= status && status <= 300) {
                InputStreamReader responseContent = new InputStreamReader(urlConnection.getInputStream());
                JsonObject response = new JsonParser().parse(responseContent).getAsJsonObject();
                // If the reply lacks sdk_key, Gson's get returns null and getAsString then throws,
                // and the general catch below logs that as a warning.
                sdkKey = response.get("sdk_key").getAsString();
            } else {
                InfraLogger.getInstance().logWarn(errorMsg("Received response code " + status));
            }
        }catch (MalformedURLException e) {
            InfraLogger.getInstance().logWarn(errorMsg(e.getMessage()));
        } catch (IOException ex) {
            InfraLogger.getInstance().logWarn(errorMsg(ex.getMessage()));
        } catch (Exception ex) {
            InfraLogger.getInstance().logWarn(errorMsg(ex.getMessage()));
        }
    }
    private String errorMsg(final String msg) {
        return String.format("Error verifying sdk_key: %s", msg);
    }
}
