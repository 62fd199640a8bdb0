package com.safedk.appwrapper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The properties file of a wrap run (the keys of BaseWrapperProperties), shared as one instance.
 * Each load replaces what an earlier load read.
 */
public final class DexProcessorConfig {
    private static DexProcessorConfig instance;
    private Properties properties = new Properties();

    private DexProcessorConfig() {
    }

    public static DexProcessorConfig getInstance() {
        if (instance == null) {
            instance = new DexProcessorConfig();
        }
        return instance;
    }

    public DexProcessorConfig load(String path) throws IOException {
        Properties loaded = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            loaded.load(in);
        }
        properties = loaded;
        return this;
    }

    public String getProperty(String name) {
        return properties.getProperty(name);
    }
}
