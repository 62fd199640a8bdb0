package belnodor.sdks;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import com.google.gson.Gson;

import belnodor.registry.PackageRegistry;

/**
 * The SDKs of the SDK list (sdks_list_path: a JSON array of objects with "package", "name",
 * "uuid", "packages", "adapter_id", "version" and "enabled"), and which SDK a class belongs to.
 */
public final class SdkResolver {
    private static SdkResolver instance;
    private Map sdks = new LinkedHashMap();
    /** Dotted prefixes, each ending with a dot, to the SDK package they belong to. */
    private TreeMap prefixes = new TreeMap();

    private SdkResolver() {
    }

    public static SdkResolver getInstance() {
        if (instance == null) {
            instance = new SdkResolver();
        }
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    /**
     * Reads the SDK list and registers each SDK's package; the versions file (package=version),
     * when given, overrides the listed versions.
     */
    public void load(String sdkListPath, String sdksVersionsPath) throws IOException {
        try (Reader reader = new FileReader(sdkListPath)) {
            for (SdkInfo sdk : new Gson().fromJson(reader, SdkInfo[].class)) {
                sdks.put(sdk.packageName, sdk);
                PackageRegistry.getInstance().register(sdk.packageName).setEnabled(sdk.enabled);
                prefixes.put(sdk.packageName + ".", sdk.packageName);
                for (String pkg : sdk.packages) {
                    prefixes.put(pkg + ".", sdk.packageName);
                }
            }
        }
        if (sdksVersionsPath != null) {
            Properties versions = new Properties();
            try (InputStream in = new FileInputStream(sdksVersionsPath)) {
                versions.load(in);
            }
            for (String pkg : versions.stringPropertyNames()) {
                if (sdks.containsKey(pkg)) {
                    ((SdkInfo) sdks.get(pkg)).version = versions.getProperty(pkg);
                }
            }
        }
    }

    /**
     * The SDK package a dotted class name falls under, by its longest matching prefix, or "".
     */
    public String getSdkPackage(String className) {
        Map.Entry entry = prefixes.floorEntry(className);
        while (entry != null) {
            String prefix = (String) entry.getKey();
            if (className.startsWith(prefix)) {
                return (String) entry.getValue();
            }
            entry = prefixes.lowerEntry(prefix);
        }
        return "";
    }

    /**
     * Classes under the obfuscated prefix (ending with a dot) belong to the SDK package too.
     */
    public void addObfuscatedPackage(String sdkPackage, String obfuscatedPrefix) {
        prefixes.put(obfuscatedPrefix, sdkPackage);
    }

    public ArrayList<String> getSdkPackages() {
        return new ArrayList<>(sdks.keySet());
    }

    public SdkInfo getSdk(String sdkPackage) {
        return (SdkInfo) sdks.get(sdkPackage);
    }
}
