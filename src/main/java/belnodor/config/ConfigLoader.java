/*
 * Opens the named JSON file, reads it as an object, and converts its "mapping" member with Gson
 * into a HashMap and its "always_on" array into a HashSet. A missing file goes to
 * DexProcessor.handleException, and other I/O errors, including a failure to close the reader,
 * come back wrapped in UncheckedIOException.
 */
package belnodor.config;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.HashSet;

import com.safedk.appwrapper.DexProcessor;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class ConfigLoader
{
    public static void load(String filename) {
        try (FileReader fr = new FileReader(filename)) {
            JsonObject gsonElement = new JsonParser().parse(fr).getAsJsonObject();
            // the parsed values are not kept
            new Gson().fromJson(gsonElement.getAsJsonObject("mapping"), HashMap.class);
            new Gson().fromJson(gsonElement.getAsJsonArray("always_on"), HashSet.class);
        } catch (FileNotFoundException e) {
            DexProcessor.handleException(e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
