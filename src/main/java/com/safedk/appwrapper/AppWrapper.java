/*
 * Command-line entry point that dispatches on the first argument. Three flags run standalone tools
 * that each take exactly two further arguments, and anything else goes to wrap. wrap lets
 * setRunMode apply an optional mode flag to a new DexProcessor. It then loads the configuration
 * named by the remaining argument and hands the paths and switches it reads to
 * DexProcessor.process along with the logger. Output directories and build info read during wrap
 * stay in static fields for the getters.
 */
package com.safedk.appwrapper;

import com.safedk.appwrapper.logging.IWrapperLoggable;
import com.safedk.appwrapper.logging.WrapperLoggerImpl;

import belnodor.dex.DexListTool;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

public class AppWrapper {
	/**
	 * Null until wrap runs, and it stays null when build_info_path is missing or the file cannot
	 * be read.
	 */
	private static String buildInfo;
	/**
	 * Copied from output_dir and dex_output_dir by wrap; null before wrap or when the property is
	 * absent.
	 */
	private static String outputDirectory;
	private static String dexOutputDirectory;

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            throw new IllegalArgumentException("no arguments were supplied");
        }
        switch (args[0]) {
            case "--list-main":
                listDexFile(args);
                return;

            case "--combine-jars":
                combineJars(args);
                return;

            case "--encrypt-list":
                encryptList(args);
                return;

            // Any other first argument, including the run-mode flags and a bare config path, goes
            // through wrap, which checks the argument count itself.
            default:
                wrap(args, new WrapperLoggerImpl());
                return;
        }
    }

    private static void combineJars(String[] args) {
        // args[0] is the flag itself, so 3 means exactly two operands, passed on in order.
        if (args.length != 3) {
            throw new IllegalArgumentException("expected 3 arguments, found " + args.length);
        }
        try {
            DexProcessor.combineJars(args[1], args[2]);
        } catch (IOException e) {
            // Rethrown unchecked, so main ends with the error instead of returning normally.
            throw new UncheckedIOException(e);
        }
    }

    private static void listDexFile(String[] args) {
        if (args.length != 3) {
            throw new IllegalArgumentException("expected 3 arguments, found " + args.length);
        }
        try {
            DexListTool.listMainDex(args[1], args[2]);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void encryptList(String[] args) {
        if (args.length != 3) {
            throw new IllegalArgumentException("expected 3 arguments, found " + args.length);
        }
        DexListTool.encryptList(args[1], args[2]);
    }

    public static void wrap(String[] args, IWrapperLoggable wrapperLoggable) throws Exception {
        DexProcessor dexProcessor = new DexProcessor();

        // Index is 1 when args[0] is a mode flag and 0 when args[0] is the config path itself.
        int index = setRunMode(dexProcessor, args);

        DexProcessorConfig config = DexProcessorConfig.getInstance().load(args[index]);
        List<String> classpathList;
        List<String> manifestsPaths;
        String bootClasspath;
        String resourcePath;
        String multidexKeepPath;
        String sdkListPath;
        String sdksVersionsPath;
        String permissionsPath;
        String dexLayoutProfilePath;
        boolean offlineMode;

		// Reads build_info_path through DexProcessorConfig.getInstance() rather than the local
		// config, after the load call above.
		readBuildInfo();
		outputDirectory = config.getProperty("output_dir");
		dexOutputDirectory = config.getProperty("dex_output_dir");

        // Paths are split on File.pathSeparator, so "a.jar:b.jar" on Unix yields [a.jar, b.jar]; a
        // missing property passes null, not an empty list, to process.
        if (config.getProperty("input_classpath") != null)
            classpathList = Arrays.asList(config.getProperty("input_classpath").split(File.pathSeparator));
        else
            classpathList = null;
        if (config.getProperty("manifest_path") != null)
            manifestsPaths = Arrays.asList(config.getProperty("manifest_path").split(File.pathSeparator));
        else
            manifestsPaths = null;

        dexProcessor.setVersion(config.getProperty("version_name"), config.getProperty("version_code"));
        bootClasspath = config.getProperty("boot_classpath");
        resourcePath = config.getProperty("resources_dir");
        sdkListPath = config.getProperty("sdks_list_path");
        permissionsPath = config.getProperty("permissions_path");
        // Defaults apply only when the property is absent; a present value must read "true" to
        // enable it.
        boolean supportMultidex = getBoolProperty(config, "support_multidex", true);
        boolean mustUseSafedkMultidex = getBoolProperty(config, "must_use_safedk_multidex", true);
        multidexKeepPath = config.getProperty("multidex_keep_path");
        boolean isDebugBuild = getBoolProperty(config, "is_debug_build", true);
        boolean minimalMainDex = getBoolProperty(config, "minimal_main_dex", false);
        boolean isIlog = getBoolProperty(config, "is_ilog", false);
        sdksVersionsPath = config.getProperty("sdks_versions_path");
        dexLayoutProfilePath = config.getProperty("baseline_profile_dex_layout_file");
        offlineMode = getBoolProperty(config, "offline_mode", false);

        // Argument order must match process's parameter list, since several neighbouring
        // parameters share a type and a swap would still compile.
        dexProcessor.process(classpathList, bootClasspath, resourcePath, manifestsPaths, sdkListPath, permissionsPath,
                supportMultidex, mustUseSafedkMultidex, multidexKeepPath, isDebugBuild, minimalMainDex, isIlog, sdksVersionsPath, dexLayoutProfilePath, offlineMode, wrapperLoggable);
    }

    // Applies the mode flag and returns the index of the config path argument
    private static int setRunMode(DexProcessor dexProcessor, String[] args) {
        // wrap is public, so this guard covers callers that bypass main's own empty check.
        if (args.length == 0)
            throw new IllegalArgumentException("No arguments found");
        int index = 0;

        switch (args[0]) {
            case "--no-manifest":
                // Every mode flag takes exactly one operand, the config path, for two arguments in
                // total.
                assertArgumentCount(args.length, 2);
                dexProcessor.disableManifest();
                index = 1;
                break;
            case "--new-manifest":
                assertArgumentCount(args.length, 2);
                dexProcessor.disableDex();
                dexProcessor.enableNewManifest();
                index = 1;
                break;
            // Only consumes the flag; the processor keeps its default settings.
            case "--full-dex":
                assertArgumentCount(args.length, 2);
                index = 1;
                break;
            case "--dex-no-manifest":
                assertArgumentCount(args.length, 2);
                dexProcessor.disableManifest();
                index = 1;
                break;
            case "--dex-no-app-class":
                // Same as --dex-no-manifest, plus disabling the app class.
                dexProcessor.disableManifest();
                dexProcessor.disableAppClass();
                assertArgumentCount(args.length, 2);
                index = 1;
                break;
            // Manifest, dex and output are all turned off, leaving analysis as the only step.
            case "--only-analyze":
                assertArgumentCount(args.length, 2);
                dexProcessor.disableManifest();
                dexProcessor.disableDex();
                dexProcessor.enableAnalyzeOnly();
                dexProcessor.disableOutput();
                index = 1;
                break;
            default:
    			// With no flag, the single argument is the config path, left at index 0.
    			assertArgumentCount(args.length, 1);
            	break;
        }

        return index;
    }

    private static void assertArgumentCount(int actual, int expected) {
        if (actual != expected)
            throw new IllegalArgumentException("Incorrect number of arguments: expected " + expected + ", found " + actual);
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any letter case, so "yes" or "1" yields
     * false even when the default is true.
     */
    private static boolean getBoolProperty(DexProcessorConfig config, String name, boolean defaultValue) {
        String property = config.getProperty(name);
        if (property != null)
            return Boolean.parseBoolean(property);
        else
            return defaultValue;
    }
    
    private static void readBuildInfo() {
    	String path = DexProcessorConfig.getInstance().getProperty("build_info_path");
    	if (path != null) {
    		try {
    			// The whole file is read and decoded as UTF-8; a read failure is absorbed by the
    			// catch below rather than passed to wrap.
    			byte[] bytes = Files.readAllBytes(Paths.get(path));
    			buildInfo = new String(bytes, "UTF-8");
    		} catch (IOException e) {
    			// build info stays unset
    		}
    	}
    }
    
    public static String getBuildInfo() {
    	return buildInfo;
    }
    
    public static String getOutputDirectory() {
    	return outputDirectory;
    }

    public static String getDexOutputDirectory() {
        return dexOutputDirectory;
    }
}
