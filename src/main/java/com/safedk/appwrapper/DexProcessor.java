/*
 * Runs one wrap: it clears every shared registry, loads the boot classpath, SDK list and mapping,
 * and opens the usage and instrumentation logs. The classpath scan and relocations come next. The
 * manifest then fixes the application class before each input dex file is loaded, its classes are
 * passed through instrument and counted, and the result is written under the dex output directory.
 * Statistics and an analysis JSON go to the output directory last, and unless the run is offline
 * the JSON is uploaded. The option setters must be called before process, which reads their
 * fields; combineJars stands apart and merges two jars.
 */
package com.safedk.appwrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.DexFile;
import org.jf.dexlib2.immutable.ImmutableDexFile;

import com.google.gson.GsonBuilder;
import com.safedk.appwrapper.dexInstrumentors.ExclusionList;
import com.safedk.appwrapper.dexInstrumentors.InstrumentationLog;
import com.safedk.appwrapper.dexInstrumentors.ConfigClassInstrumentor;
import com.safedk.appwrapper.dexInstrumentors.SdksMappingInjector;
import com.safedk.appwrapper.logging.IWrapperLoggable;
import com.safedk.appwrapper.logging.UsageLogger;
import com.safedk.infra.BaseWrapperProperties;
import com.safedk.infra.communication.uploads.UploadManager;

import belnodor.R.ClassHierarchy;
import belnodor.R.ComponentTracker;
import belnodor.R.DexStatistics;
import belnodor.R.ManifestInfo;
import belnodor.manifest.JarScanner;
import belnodor.manifest.RelocationApplier;
import belnodor.manifest.SdkPackages;
import belnodor.registry.FileCollection;
import belnodor.registry.PackageRegistry;
import belnodor.registry.ViewUsageRegistry;
import belnodor.sdks.SdkResolver;
import belnodor.settings.AppSettings;

/**
 * One wrap run: scans the input, resolves the SDKs and the app's components, rewrites the classes
 * the instrumentors are written for, and writes the dex files and the reports.
 */
public class DexProcessor {
    /** The class whose static initializer fills the SDK maps, and the class of the SDK's settings. */
    static final String SDKS_MAPPING_CLASS = "Lcom/safedk/android/utils/SdksMapping;";
    /**
     * Full dex type descriptors, compared with ClassDef.getType in instrument, so the L prefix and
     * the trailing semicolon must stay.
     */
    static final String CONFIG_CLASS = "Lcom/safedk/android/utils/Config;";

    /**
     * Static, and set at the start of process, so getLogger and handleException depend on a run
     * having begun; the upload is handed it too.
     */
    public static IWrapperLoggable logger;

    private boolean manifestEnabled = true;
    private boolean dexEnabled = true;
    /**
     * newManifest and analyzeOnly are only copied into analysis.json; nothing else in process
     * reads them.
     */
    private boolean newManifest = false;
    /**
     * Read only when the manifest is used: setApplication gets its negation as the second
     * argument.
     */
    private boolean appClassEnabled = true;
    private boolean analyzeOnly = false;
    /**
     * Matters only while dexEnabled is true; when false, classes are still instrumented and
     * counted, but no dex file is written.
     */
    private boolean outputEnabled = true;
    private String versionName;
    /**
     * Copied into analysis.json as they are; null unless setVersion was called, and Gson then
     * leaves the key out.
     */
    private String versionCode;

    public static IWrapperLoggable getLogger() {
        return logger;
    }

    public static void handleException(Exception e) {
        logger.error(e.toString());
    }

    public void disableManifest() {
        manifestEnabled = false;
    }

    public void disableDex() {
        dexEnabled = false;
    }

    public void enableNewManifest() {
        newManifest = true;
    }

    public void disableAppClass() {
        appClassEnabled = false;
    }

    public void enableAnalyzeOnly() {
        analyzeOnly = true;
    }

    public void disableOutput() {
        outputEnabled = false;
    }

    public void setVersion(String versionName, String versionCode) {
        this.versionName = versionName;
        this.versionCode = versionCode;
    }

    public void process(List<String> classpathList, String bootClasspath, String resourcePath, List<String> manifestsPaths,
                        String sdkListPath, String permissionsPath, boolean supportMultidex, boolean mustUseSafedkMultidex,
                        String multidexKeepPath, boolean isDebugBuild, boolean minimalMainDex, boolean isIlog,
                        String sdksVersionsPath, String dexLayoutProfilePath, boolean offlineMode,
                        IWrapperLoggable wrapperLoggable) throws Exception {
        logger = wrapperLoggable;
        // Read only at the upload, so its properties must have been loaded earlier, or every
        // getProperty there returns null.
        DexProcessorConfig config = DexProcessorConfig.getInstance();
        // Every shared singleton is reset first, so a second run in the same JVM starts without
        // the classes, packages and logs of the run before.
        ClassHierarchy.reset();
        ComponentTracker.reset();
        DexStatistics.reset();
        PackageRegistry.reset();
        ViewUsageRegistry.reset();
        SdkResolver.reset();
        ProguardMapper.reset();
        ExclusionList.reset();
        UsageLogger.reset();
        InstrumentationLog.resetInstance();
        File outputDir = new File(AppWrapper.getOutputDirectory());
        outputDir.mkdirs();

        // Set before any class is examined, because assignability checks fall back to the boot
        // classpath.
        ExclusionList.getInstance().setBootClasspath(bootClasspath);
        if (sdkListPath != null) {
            SdkResolver.getInstance().load(sdkListPath, sdksVersionsPath);
        }
        ProguardMapper.getInstance().parseMappingFile();

        UsageLogger.getInstance().setEnabled(isIlog);
        UsageLogger.getInstance().writeUsageReport();
        // Enabled before openStreams, and closed only after every dex file has been instrumented.
        InstrumentationLog.getInstance().setEnabled(isIlog);
        InstrumentationLog.getInstance().openStreams();

        JarScanner scanner = new JarScanner(true);
        // A null classpath is treated as an empty list, which leaves no input files to instrument.
        FileCollection files = scanner.toExistingFiles(classpathList != null ? classpathList : new ArrayList<String>());
        scanner.collectClasses(files);
        new RelocationApplier().applyRelocations();
        // Runs after the scan and the relocations; a class joins the view registry only when
        // findPackage gives an empty result and the hierarchy calls it a view.
        for (Object className : ClassHierarchy.getInstance().getClasses().keySet()) {
            if (PackageRegistry.getInstance().findPackage((String) className).isEmpty()
                    && ClassHierarchy.getInstance().isView((String) className)) {
                ViewUsageRegistry.getInstance().getClassNames().add(className);
            }
        }
        RelocationApplier.reportViewUsage();
        SdkPackages.mergeAnalyticsPackages();
        SdkPackages.pruneAuthPackages();

        if (manifestEnabled && manifestsPaths != null) {
            // Only the first manifest path is read, as UTF-8; any further paths in the list are
            // ignored.
            ComponentTracker.getInstance().setManifest(
                    new String(Files.readAllBytes(Paths.get(manifestsPaths.get(0))), StandardCharsets.UTF_8));
            AppSettings.getInstance().setApplication(ComponentTracker.getInstance().getManifest().getApplicationName(),
                    !appClassEnabled);
        } else {
            // With the manifest disabled or absent, there is no application name, and the second
            // argument is true whatever appClassEnabled holds.
            AppSettings.getInstance().setApplication(null, true);
        }
        ComponentTracker.getInstance().resolveMethods();

        // The index i numbers the file both in the statistics (counting from 1) and in the output
        // file name.
        for (int i = 0; i < files.size(); i++) {
            DexFile dexFile = DexFileFactory.loadDexFile(((File) files.get(i)).getAbsolutePath(), null);
            List<ClassDef> classes = new ArrayList<>();
            for (ClassDef classDef : dexFile.getClasses()) {
                // offlineMode and isDebugBuild reach instrument negated: an online release build
                // passes true, true, while dex disabled keeps every class untouched.
                classes.add(dexEnabled ? instrument(classDef, !offlineMode, !isDebugBuild) : classDef);
            }
            for (ClassDef classDef : classes) {
                DexStatistics.getInstance().addStats(i + 1, DexStatistics.collectStats(classDef));
            }
            if (dexEnabled && outputEnabled) {
                File dexOutputDir = new File(AppWrapper.getDexOutputDirectory());
                dexOutputDir.mkdirs();
                // Example: i = 0 gives classes.dex, i = 1 gives classes2.dex, and i = 2 gives
                // classes3.dex.
                String name = i == 0 ? "classes.dex" : "classes" + (i + 1) + ".dex";
                // The input file's opcode set is reused with the new class list.
                DexFileFactory.writeDexFile(new File(dexOutputDir, name).getPath(),
                        new ImmutableDexFile(dexFile.getOpcodes(), classes));
            }
        }
        // Both logs are closed only after every dex file is processed, since instrumentation may
        // write to them until then.
        InstrumentationLog.getInstance().closeStreams();
        UsageLogger.getInstance().closeUsageReport();
        logger.debug(DexStatistics.getInstance().toString());
        Files.write(Paths.get(outputDir.getPath(), "dex_statistics.json"),
                DexStatistics.getInstance().toJson().getBytes(StandardCharsets.UTF_8));

        // A LinkedHashMap keeps the keys in insertion order in the written JSON.
        Map<String, Object> analysis = new LinkedHashMap<>();
        analysis.put("version_name", versionName);
        analysis.put("version_code", versionCode);
        analysis.put("build_info", AppWrapper.getBuildInfo());
        ManifestInfo manifest = ComponentTracker.getInstance().getManifest();
        // The manifest is null when it was not read; Gson then omits main_activity, as it omits
        // every null value by default.
        analysis.put("main_activity", manifest != null ? manifest.getMainActivity() : null);
        analysis.put("application_create_method", ComponentTracker.getInstance().getCreateMethod());
        analysis.put("application_attach_method", ComponentTracker.getInstance().getAttachMethod());
        analysis.put("analyze_only", analyzeOnly);
        analysis.put("new_manifest", newManifest);
        analysis.put("packages", PackageRegistry.getInstance().getEntries());
        File jsonFile = new File(outputDir, "analysis.json");
        Files.write(jsonFile.toPath(), new GsonBuilder().setPrettyPrinting().create().toJson(analysis)
                .getBytes(StandardCharsets.UTF_8));

        // Offline runs end here, once all local outputs are written.
        if (!offlineMode) {
            BaseWrapperProperties properties = new BaseWrapperProperties(config.getProperty("api_key"),
                    config.getProperty("compile_url"), config.getProperty("server_url"),
                    config.getProperty("logger_debug_mode"), config.getProperty("is_ilog"),
                    config.getProperty("minimal_main_dex"), "", dexLayoutProfilePath);
            try {
                // The directory path gets a trailing separator, matching the directory form
                // BaseManager expects.
                UploadManager.uploadIfNeeded(outputDir.getPath() + File.separator, jsonFile.getPath(),
                        20 * 1000, 50 * 1000, properties, logger);
            } catch (Throwable e) {
                logger.error("Upload failed: " + e);
            }
        }
    }

    /**
     * Online builds take the server URL; release builds drop or rename the Api methods.
     */
    private static ClassDef instrument(ClassDef classDef, boolean viaUUID, boolean isPremium) {
        // Exact descriptor matches: at most one instrumentor rewrites a class, and every other
        // class comes back unchanged.
        if (classDef.getType().equals(SDKS_MAPPING_CLASS)) {
            return new SdksMappingInjector(classDef).withClinitMethods();
        }
        if (classDef.getType().equals(CONFIG_CLASS)) {
            return new ConfigClassInstrumentor(classDef).instrument(viaUUID, isPremium);
        }
        return classDef;
    }

    /**
     * Adds the entries of the second jar that the first lacks to the first jar.
     */
    public static void combineJars(String targetJar, String sourceJar) throws IOException {
        // Entries are gathered in a temporary file, which replaces the target only once it is
        // complete.
        File combined = File.createTempFile("combined", ".jar");
        // Holds the names seen so far; add returns false for a duplicate, so the first jar that
        // holds a name wins.
        Set<String> names = new HashSet<>();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(combined))) {
            // The target jar is read first, so its entries are kept over same-named entries of the
            // source jar.
            for (String jar : new String[]{targetJar, sourceJar}) {
                try (ZipFile zip = new ZipFile(jar)) {
                    for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                        if (names.add(entry.getName())) {
                            // A fresh entry carries only the name, so the copy gets the stream's
                            // default compression, not the source entry's method or time.
                            out.putNextEntry(new ZipEntry(entry.getName()));
                            try (InputStream in = zip.getInputStream(entry)) {
                                in.transferTo(out);
                            }
                            out.closeEntry();
                        }
                    }
                }
            }
        }
        Files.move(combined.toPath(), Paths.get(targetJar), StandardCopyOption.REPLACE_EXISTING);
    }
}
