/*
 * End-to-end runs of AppWrapper.main driven by a properties config. setUp writes the TestDex
 * example app, an SDK list and a manifest, then stores props as the config file. A test that
 * changes props must call writeConfig again before running. Each run writes classes.dex under
 * dex_output_dir, and analysis.json and the CSV and statistics reports under output_dir. The
 * strings and find helpers read the rewritten dex back so its constants can be checked.
 */
package com.safedk.appwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.DexFile;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.iface.reference.StringReference;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WrapJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File config;
    private File out;
    private File dexOut;
    /**
     * Tests change these settings and then rewrite config with writeConfig; the file alone is what
     * AppWrapper reads.
     */
    private Properties props = new Properties();

    @Before
    public void setUp() throws IOException {
        File appDex = TestDex.exampleApp(tmp.newFile("app.dex"));
        // Two SDKs: com.foo.sdk has classes in the app plus an extra package and a version, while
        // com.bar has no classes in the app.
        File sdks = write("sdks.json", "[{\"package\":\"com.foo.sdk\",\"name\":\"FooSdk\",\"uuid\":\"uuid-1\","
                + "\"packages\":[\"com.foo.extra\"],\"version\":\"1.2\"},"
                + "{\"package\":\"com.bar\",\"name\":\"Bar\",\"uuid\":\"uuid-2\"}]");
        // The manifest package com.app and the relative names .App and .Main are expected to
        // resolve to com/app/App and com/app/Main; Main carries the MAIN action.
        File manifest = write("AndroidManifest.xml", "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.app\"><application android:name=\".App\"><activity android:name=\".Main\"><intent-filter>"
                + "<action android:name=\"android.intent.action.MAIN\"/></intent-filter></activity></application></manifest>");
        out = new File(tmp.getRoot(), "out");
        dexOut = new File(tmp.getRoot(), "dex");
        // The classpath also names missing.dex, which does not exist; the runs are still expected
        // to complete.
        props.setProperty("input_classpath", appDex.getPath() + File.pathSeparator + "missing.dex");
        props.setProperty("output_dir", out.getPath());
        props.setProperty("dex_output_dir", dexOut.getPath());
        props.setProperty("sdks_list_path", sdks.getPath());
        props.setProperty("manifest_path", manifest.getPath());
        props.setProperty("max_sdk_key", "new-key");
        props.setProperty("is_ilog", "true");
        props.setProperty("offline_mode", "true");
        // The file's text "build 7" is expected as build_info in analysis.json.
        props.setProperty("build_info_path", write("build.txt", "build 7").getPath());
        config = tmp.newFile("config.properties");
        writeConfig();
    }

    private void writeConfig() throws IOException {
        try (FileOutputStream fos = new FileOutputStream(config)) {
            props.store(fos, null);
        }
    }

    private JsonObject analysis() throws IOException {
        return JsonParser.parseString(Files.readString(new File(out, "analysis.json").toPath())).getAsJsonObject();
    }

    private File write(String name, String text) throws IOException {
        File file = tmp.newFile(name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * String constants are collected in instruction order, which the indexOfSubList check relies
     * on.
     */
    private static List<String> strings(Method method) {
        List<String> strings = new ArrayList<>();
        for (Instruction instruction : method.getImplementation().getInstructions()) {
            if (instruction instanceof ReferenceInstruction
                    && ((ReferenceInstruction) instruction).getReference() instanceof StringReference) {
                strings.add(((StringReference) ((ReferenceInstruction) instruction).getReference()).getString());
            }
        }
        return strings;
    }

    /**
     * Only a method whose class type also matches is returned; otherwise the AssertionError fails
     * the test with the name that was sought.
     */
    private static Method find(DexFile dex, String type, String name) {
        for (ClassDef cls : dex.getClasses()) {
            for (Method method : cls.getMethods()) {
                if (cls.getType().equals(type) && method.getName().equals(name)) {
                    return method;
                }
            }
        }
        throw new AssertionError(type + "->" + name + " not in the dex");
    }

    @Test
    public void wrapRewritesTheSdkMappingAndConfigClassesAndWritesTheReports() throws Exception {
        AppWrapper.main(new String[]{config.getPath()});

        DexFile dex = DexFileFactory.loadDexFile(new File(dexOut, "classes.dex"), Opcodes.getDefault());
        List<String> clinit = strings(find(dex, "Lcom/safedk/android/utils/SdksMapping;", "<clinit>"));
        assertTrue(clinit.toString(), clinit.containsAll(List.of("com.foo.sdk", "FooSdk", "uuid-1", "com.foo.extra", "1.2")));
        // the version map is keyed by the SDK's UUID
        assertTrue(clinit.toString(), Collections.indexOfSubList(clinit, List.of("uuid-1", "1.2")) >= 0);
        // Bar has no classes in the app, so it is not included
        assertFalse(clinit.contains("Bar"));
        // getSdkKey now returns only max_sdk_key's "new-key", with no "old-key" left.
        assertEquals(List.of("new-key"), strings(find(dex, "Lcom/safedk/android/utils/Config;", "getSdkKey")));

        JsonObject analysis = analysis();
        JsonObject sdk = analysis.getAsJsonObject("packages").getAsJsonObject("com.foo.sdk");
        // The app's subclass of an SDK class is relocated into the SDK's package, and uses its view
        assertTrue(sdk.toString(), sdk.get("classes").toString().contains("com/app/MyAd"));
        // Ad extends View, so it is the only entry in viewUsers.
        assertEquals("[\"com/foo/sdk/Ad\"]", sdk.get("viewUsers").toString());
        assertEquals("com/app/Main", analysis.get("main_activity").getAsString());
        assertEquals("com/app/App", analysis.get("application_create_method").getAsString());
        assertEquals("build 7", analysis.get("build_info").getAsString());
        for (String report : new String[]{"iusage.csv", "iclasses.csv", "iweaving.csv", "dex_statistics.json"}) {
            assertTrue(report, new File(out, report).isFile());
        }
        String weaving = new String(Files.readAllBytes(new File(out, "iweaving.csv").toPath()), StandardCharsets.UTF_8);
        assertTrue(weaving, weaving.contains("getSdkKey"));
        assertTrue(new String(Files.readAllBytes(new File(out, "dex_statistics.json").toPath())).contains("\"dex1\""));
    }

    @Test
    public void sdkListVersionAndEnabledReachTheMappingAndTheAnalysis() throws Exception {
        // FooSdk has an empty version, and Bar is switched off with "enabled": false.
        File sdks = write("sdks2.json", "[{\"package\":\"com.foo.sdk\",\"name\":\"FooSdk\",\"uuid\":\"uuid-1\",\"version\":\"\"},"
                + "{\"package\":\"com.bar\",\"name\":\"Bar\",\"uuid\":\"uuid-2\",\"enabled\":false}]");
        props.setProperty("sdks_list_path", sdks.getPath());
        writeConfig();
        AppWrapper.main(new String[]{config.getPath()});
        DexFile dex = DexFileFactory.loadDexFile(new File(dexOut, "classes.dex"), Opcodes.getDefault());
        List<String> clinit = strings(find(dex, "Lcom/safedk/android/utils/SdksMapping;", "<clinit>"));
        // The empty version is expected to leave no empty string among the constants.
        assertTrue(clinit.toString(), clinit.contains("FooSdk") && !clinit.contains(""));
        JsonObject packages = analysis().getAsJsonObject("packages");
        assertTrue(packages.getAsJsonObject("com.foo.sdk").get("enabled").getAsBoolean());
        assertFalse(packages.getAsJsonObject("com.bar").get("enabled").getAsBoolean());
    }

    @Test
    public void onlyAnalyzeWritesTheAnalysisButNoDexAndNeedsNoDexFolder() throws Exception {
        // Removing dex_output_dir shows that analysis alone runs without it.
        props.remove("dex_output_dir");
        writeConfig();
        AppWrapper.main(new String[]{"--only-analyze", config.getPath()});
        assertTrue(new File(out, "analysis.json").isFile());
        assertFalse(dexOut.exists());
    }

    @Test
    public void debugLinesPrintOnlyInLoggerDebugMode() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush, so every printed line is in the buffer when it is checked.
        System.setOut(new PrintStream(printed, true));
        try {
            AppWrapper.main(new String[]{config.getPath()});
            assertFalse(printed.toString(), printed.toString().contains("[debug]"));
            props.setProperty("logger_debug_mode", "true");
            writeConfig();
            AppWrapper.main(new String[]{config.getPath()});
            // The buffer holds both runs; the first had no debug line, so any found here came from
            // the run with logger_debug_mode set.
            assertTrue(printed.toString(), printed.toString().contains("[debug]"));
        } finally {
            System.setOut(console);
        }
    }

    @Test
    public void eachModeFlagWritesTheDexUnlessItDisablesIt() throws Exception {
        for (String mode : new String[]{"--full-dex", "--no-manifest", "--dex-no-manifest", "--dex-no-app-class", "--new-manifest"}) {
            // The dex is deleted before each mode, so isFile reflects that mode's run alone; only
            // --new-manifest is expected to write no dex.
            new File(dexOut, "classes.dex").delete();
            AppWrapper.main(new String[]{mode, config.getPath()});
            assertEquals(mode, !mode.equals("--new-manifest"), new File(dexOut, "classes.dex").isFile());
            // the modes that drop the manifest resolve neither the main activity nor the application
            boolean manifest = mode.equals("--full-dex") || mode.equals("--new-manifest");
            JsonObject analysis = analysis();
            assertEquals(mode, manifest, analysis.has("main_activity") && analysis.has("application_create_method"));
        }
    }

    @Test
    public void wrongArgumentCountsThrow() throws Exception {
        // A plain run takes one path, a mode flag needs one more, --list-main and --encrypt-list
        // take two paths, and --combine-jars needs jars; each case here misses its count.
        String[][] wrong = {{}, {config.getPath(), "extra"}, {"--full-dex"}, {"--only-analyze", "a", "b"},
                {"--list-main", "a"}, {"--combine-jars"}, {"--encrypt-list", "a", "b", "c"}};
        for (String[] args : wrong) {
            try {
                AppWrapper.main(args);
                fail(String.join(" ", args));
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
