/*
 * Tests AppWrapper's tool commands (--list-main, --combine-jars and --encrypt-list) and
 * DexMethodReader.main on a two-class dex from TestDex and on small jars built here. A file that
 * cannot be read or written is expected to end a command with UncheckedIOException. --encrypt-list
 * is expected to throw UnsupportedOperationException instead.
 */
package com.safedk.appwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.safedk.appwrapper.dexInstrumentors.DexMethodReader;

public class ToolCommandsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File appDex() throws Exception {
        // The classes are given in reverse name order, so the sorted listing checked below is not
        // just their input order.
        return TestDex.write(tmp.newFile("app.dex"),
                TestDex.cls("Lb/Second;", "Ljava/lang/Object;", TestDex.calls("Lb/Second;", "run", "La/First;", "go")),
                TestDex.cls("La/First;", "Ljava/lang/Object;", TestDex.calls("La/First;", "go", "La/First;", "go")));
    }

    @Test
    public void listMainWritesTheMainDexClassesSorted() throws Exception {
        File out = new File(tmp.getRoot(), "main.txt");
        AppWrapper.main(new String[]{"--list-main", appDex().getPath(), out.getPath()});
        assertEquals(List.of("a/First.class", "b/Second.class"), Files.readAllLines(out.toPath()));
    }

    private File jar(String name, String... entries) throws Exception {
        File jar = tmp.newFile(name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                // Each entry's content is "<jar>:<entry>", so the jar an entry came from can be
                // read back, such as "a.jar:shared.class".
                out.write((name + ":" + entry).getBytes());
                out.closeEntry();
            }
        }
        return jar;
    }

    @Test
    public void combineJarsAddsTheSecondJarsNewEntriesToTheFirst() throws Exception {
        File a = jar("a.jar", "x.class", "shared.class");
        File b = jar("b.jar", "shared.class", "y.class");
        // The first jar is rewritten in place; no output path is given.
        AppWrapper.main(new String[]{"--combine-jars", a.getPath(), b.getPath()});
        try (ZipFile combined = new ZipFile(a)) {
            // x.class and shared.class from a.jar plus y.class from b.jar make 3, and the shared
            // entry keeps a.jar's content.
            assertEquals(3, Collections.list(combined.entries()).size());
            assertEquals("a.jar:shared.class", new String(combined.getInputStream(combined.getEntry("shared.class")).readAllBytes()));
            assertTrue(combined.getEntry("y.class") != null);
        }
    }

    @Test
    public void toolCommandsEndWithTheErrorWhenAFileCannotBeReadOrWritten() throws Exception {
        // One case names an input jar that does not exist, the other an output file inside a
        // folder that does not exist.
        String[][] failing = {{"--combine-jars", jar("a.jar", "x.class").getPath(), new File(tmp.getRoot(), "missing.jar").getPath()},
                {"--list-main", appDex().getPath(), new File(tmp.getRoot(), "missing/main.txt").getPath()}};
        for (String[] args : failing) {
            try {
                AppWrapper.main(args);
                fail(args[0]);
            } catch (UncheckedIOException expected) {
            }
        }
        try {
            // A folder is passed where a dex file is expected.
            DexMethodReader.main(tmp.newFolder("not-a-dex").getPath());
            fail();
        } catch (UncheckedIOException expected) {
        }
    }

    @Test
    public void encryptListSaysItIsNotAvailable() throws Exception {
        try {
            AppWrapper.main(new String[]{"--encrypt-list", "in", "out"});
            fail();
        } catch (UnsupportedOperationException expected) {
            assertTrue(expected.getMessage().contains("not available"));
        }
    }

    @Test
    public void dexMethodReaderCountsHeaderRefsAndDistinctMethods() throws Exception {
        File dex = appDex();
        PrintStream old = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is captured so the counts can be read, and restored in finally even if
        // main throws.
        System.setOut(new PrintStream(printed));
        try {
            DexMethodReader.main(dex.getPath());
        } finally {
            System.setOut(old);
        }
        // Lb/Second;->run, La/First;->go; the call to La/First;->go is the same method
        assertTrue(printed.toString(), printed.toString().contains("Method Refs in Dex Header of " + dex.getPath() + ": 2"));
        assertTrue(printed.toString(), printed.toString().contains("Methods and Refs in " + dex.getPath() + ": 2"));
        // The listing is written next to the dex with ".methods.txt" appended, one line per
        // distinct method.
        assertEquals(2, Files.readAllLines(new File(dex.getPath() + ".methods.txt").toPath()).size());
    }
}
