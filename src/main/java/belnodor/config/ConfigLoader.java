package belnodor.config;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.HashMap;
import java.util.HashSet;

import com.safedk.appwrapper.DexProcessor;

import belnodor.G.j;
import belnodor.G.u;
import belnodor.G.w;

public final class ConfigLoader
{
    static {
        new HashMap<>();
        new HashSet<>();
    }

    /**
     * Reads the "mapping" and "always_on" keys. Only a missing file is passed to
     * DexProcessor.handleException; other exceptions propagate to the caller.
     */
    public static void load(String filename) {
        try {
            FileReader fr = new FileReader(filename);
            u gsonElement = new w().a(fr).h();
            // the parsed values are not kept
            new j().a(gsonElement.d("mapping"), HashMap.class);
            new j().a(gsonElement.c("always_on"), HashSet.class);
        } catch (FileNotFoundException e) {
            DexProcessor.handleException(e);
        }
    }
}
