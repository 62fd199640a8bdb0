/*
 * Gathers the settings of one wrapper run as string properties, and can write them to or delete
 * them from a properties file in a chosen directory. The constructor copies each non-null option
 * into the table and fixes the target file. The setProperty overloads add further keys, and
 * saveAndGetPropertiesPath then writes the whole table with Properties.store. The API key is kept
 * in a field rather than the table, so store never writes it.
 */
package com.safedk.infra;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * {@link Properties} of an app wrapper run, which can be saved to a properties file.
 */
public class BaseWrapperProperties extends Properties {
    private static final long serialVersionUID = 4112578634029874941L;

    private static final String PROPS_FILE_NAME = "applovin-quality-service.properties";
    /**
     * These are property keys. The constructor fills only SERVER_URL, COMPILE_URL,
     * LOGGER_DEBUG_MODE, IS_ILOG, MINIMAL_MAIN_DEX and BASELINE_PROFILE_DEX_LAYOUT_FILE_PATH.
     */
    public static final String INPUT_PATH = "input_classpath";
    public static final String OUTPUT_DIR = "output_dir";
    public static final String DEX_OUTPUT_DIR = "dex_output_dir";
    public static final String RESOURCES_DIR = "resources_dir";
    public static final String SERVER_URL = "server_url";
    public static final String LOGGER_DEBUG_MODE = "logger_debug_mode";
    public static final String IS_ILOG = "is_ilog";
    public static final String MINIMAL_MAIN_DEX = "minimal_main_dex";
    public static final String BUILD_INFO_PATH = "build_info_path";
    public static final String IS_DEBUG_BUILD = "is_debug_build";
    public static final String COMPILE_URL = "compile_url";
    public static final String API_KEY = "api_key";
    public static final String MAX_SDK_KEY = "max_sdk_key";
    public static final String MANIFEST_PATH = "manifest_path";
    public static final String SDKS_LIST_PATH = "sdks_list_path";
    public static final String SDKS_VERSIONS_PATH = "sdks_versions_path";
    public static final String PROGUARD_MAPPING_PATH = "proguard_mapping_path";
    public static final String MUST_MULTIDEX = "must_use_safedk_multidex";
    public static final String MULTIDEX_KEEP_PATH = "multidex_keep_path";
    public static final String SUPPORT_MULTIDEX = "support_multidex";
    public static final String BOOT_CLASSPATH = "boot_classpath";
    public static final String BASELINE_PROFILE_DEX_LAYOUT_FILE_PATH = "baseline_profile_dex_layout_file";

    /**
     * getCompileUrl returns this when no COMPILE_URL is stored.
     */
    public static final String DEFAULT_API_URL = "https://api.wrapper.example";
    File propsFile;
    String apiKey;

    /**
     * A null option leaves its key absent, but propsFileDir must not be null. An empty
     * propsFileDir means no file, and saving then throws.
     */
    public BaseWrapperProperties(String apiKey, String compileUrl,
                                 String serverUrl, String loggerDebugMode,
                                 String isIlog, String minimalMainDex,
                                 String propsFileDir,
                                 String baselineProfileDexLayoutFile) {
        super();

        this.apiKey = apiKey;
        if (serverUrl != null) {
            setProperty(SERVER_URL, serverUrl);
        }
        if (compileUrl != null) {
            setProperty(COMPILE_URL, compileUrl);
        }
        if (loggerDebugMode != null) {
            setProperty(LOGGER_DEBUG_MODE, loggerDebugMode);
        }
        if (isIlog != null) {
            setProperty(IS_ILOG, isIlog);
        }
        if (minimalMainDex != null) {
            setProperty(MINIMAL_MAIN_DEX, minimalMainDex);
        }
        if (!propsFileDir.isEmpty()) {
            // The directory is created at construction and the result is ignored; saving creates
            // it again if it is gone by then.
            new File(propsFileDir).mkdirs();
            propsFile = new File(propsFileDir + File.separator + PROPS_FILE_NAME);
        } else {
            propsFile = null;
        }
        if (baselineProfileDexLayoutFile != null) {
            setProperty(BASELINE_PROFILE_DEX_LAYOUT_FILE_PATH, baselineProfileDexLayoutFile);
        }
    }


    public String saveAndGetPropertiesPath() throws IOException {
        if (propsFile == null) {
            throw new IOException("Trying to save WrapperProperties in a null destination");
        }
        // propsFile has a parent because it is built from a directory, a separator and a file
        // name.
        propsFile.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(propsFile)) {
            // Any existing file at this path is replaced.
            this.store(fos, "");
            fos.flush();
        }
        return propsFile.getAbsolutePath();
    }

    public void deletePropertiesFile() {
        if (propsFile != null && propsFile.exists()) {
            // The result of delete is ignored, so a failed delete leaves the file in place without
            // any signal.
            propsFile.delete();
        }
    }

    /**
     * The value is stored as "true" or "false".
     */
    public Object setProperty(String key, boolean val) {
        return super.setProperty(key, Boolean.toString(val));
    }

    public Object setProperty(String key, File val) {
        // Example: C:\out\dex is stored as C:/out/dex, so stored paths use forward slashes on
        // every platform.
        String strValue = val.getAbsolutePath().replace('\\', '/');
        return super.setProperty(key, strValue);
    }

    public String getApiKey() {
        return this.apiKey;
    }

    public String getCompileUrl() {
        // Falls back to DEFAULT_API_URL when the constructor got a null compileUrl and no later
        // setProperty stored one.
        return this.getProperty(COMPILE_URL, DEFAULT_API_URL);
    }
}
