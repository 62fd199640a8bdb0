/*
 * Tests of ProguardMapper resolving smali-style class and method names through a ProGuard mapping
 * file or an overrides file. mapperWith writes the given text to a temporary file and points a
 * config key at it. It then loads that config into the DexProcessorConfig singleton, sets
 * DexProcessor.logger and resets the mapper singleton, so each test gets a mapper built from its
 * own config.
 */
package com.safedk.appwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.safedk.appwrapper.logging.WrapperLoggerImpl;

import belnodor.sdks.SdkResolver;

public class ProguardMapperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ProguardMapper mapperWith(String key, String fileText) throws Exception {
        File file = tmp.newFile();
        Files.writeString(file.toPath(), fileText);
        File config = tmp.newFile();
        Files.writeString(config.toPath(), key + "=" + file.getPath().replace('\\', '/'));
        DexProcessorConfig.getInstance().load(config.getPath());
        DexProcessor.logger = new WrapperLoggerImpl();
        // Without this reset, getInstance would return the mapper built for an earlier test's
        // config.
        ProguardMapper.reset();
        return ProguardMapper.getInstance();
    }

    @Test
    public void mappingFileRenamesClassesAndMethodsWithTheirParameters() throws Exception {
        ProguardMapper mapper = mapperWith("proguard_mapping_path", "# comment\n"
                + "com.foo.sdk.Ad -> a.b:\n"
                + "    int count -> c\n"
                + "    12:14:void load(java.lang.String,com.foo.sdk.Ad[],int...) -> x\n");
        // Nothing resolves until parseMappingFile has read the file.
        assertNull(mapper.resolve("Lcom/foo/sdk/Ad;"));
        mapper.parseMappingFile();
        assertEquals("La/b;", mapper.resolve("Lcom/foo/sdk/Ad;"));
        // Parameters String, Ad[] and int... become Ljava/lang/String;, [La/b; and [I, so the
        // array of the renamed class is renamed too. The leading 12:14 line range does not stop
        // the method line from matching.
        assertEquals("La/b;->x(Ljava/lang/String;[La/b;[I)V",
                mapper.resolve("Lcom/foo/sdk/Ad;->load(Ljava/lang/String;[Lcom/foo/sdk/Ad;[I)V"));
        // fields are not mapped, and neither is an unknown method
        assertNull(mapper.resolve("Lcom/foo/sdk/Ad;->count"));
        assertNull(mapper.resolve("Lcom/foo/sdk/Ad;->other()V"));
    }

    @Test
    public void anSdkClassMovedToAShortNameDoesNotStopTheParsing() throws Exception {
        File sdks = tmp.newFile();
        Files.writeString(sdks.toPath(), "[{\"package\":\"com.foo.sdk\",\"name\":\"Foo\",\"uuid\":\"u\"}]");
        ProguardMapper mapper = mapperWith("proguard_mapping_path", "com.foo.sdk.Ad -> a:\n"
                + "com.foo.sdk.Other -> x.y.z.b:\n");
        SdkResolver.reset();
        SdkResolver.getInstance().load(sdks.getPath(), null);
        mapper.parseMappingFile();
        assertEquals("La;", mapper.resolve("Lcom/foo/sdk/Ad;"));
        assertEquals("Lx/y/z/b;", mapper.resolve("Lcom/foo/sdk/Other;"));
        // the deeper new name gives the SDK its obfuscated package
        assertEquals("com.foo.sdk", SdkResolver.getInstance().getSdkPackage("x.y.z.c"));
        SdkResolver.reset();
    }

    @Test
    public void overridesAloneDecideAndAnEmptyValueKeepsTheName() throws Exception {
        // Only overrides are configured: the first line maps one method to another, and the second
        // has an empty value and resolves to null, like a method not listed at all.
        ProguardMapper mapper = mapperWith("proguard_overrides", "Lx;->a()V=Ly;->b()V\nLx;->keep()V=\n");
        assertEquals("Ly;->b()V", mapper.resolve("Lx;->a()V"));
        assertNull(mapper.resolve("Lx;->keep()V"));
        assertNull(mapper.resolve("Lx;->missing()V"));
    }
}
