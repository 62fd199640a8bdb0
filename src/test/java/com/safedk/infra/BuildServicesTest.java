/*
 * Tests for the build-side upload, SDK-key and properties code, run against the BuildServerStub
 * HTTP server on the loopback address. A fresh server and an empty store folder are created before
 * each test and stopped after it. Each body the server accepts becomes one file in the store
 * folder, so tests count those files to see how many uploads reached it. The server accepts only
 * "good-api-key", which maps to "sdk-key-1".
 */
package com.safedk.infra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.safedk.appwrapper.DexProcessorConfig;
import com.safedk.appwrapper.logging.IWrapperLoggable;
import com.safedk.infra.communication.SdkKeyRetrieveRunnable;
import com.safedk.infra.communication.uploads.UploadManager;
import com.sun.net.httpserver.HttpServer;

import stubs.BuildServerStub;

public class BuildServicesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private File store;
    private String url;
    /**
     * Each message gets its level as a prefix; the list is shown as the failure message when the
     * API-key assertion fails.
     */
    private final List<String> logged = new ArrayList<>();
    private final IWrapperLoggable logger = new IWrapperLoggable() {
        public void debug(String message) { logged.add("debug " + message); }
        public void info(String message) { logged.add("info " + message); }
        public void warn(String message) { logged.add("warn " + message); }
        public void error(String message) { logged.add("error " + message); }
    };

    @Before
    public void startServer() throws Exception {
        store = tmp.newFolder("store");
        // Port 0 makes the system pick a free port, so tests never clash over a fixed one.
        server = BuildServerStub.start(0, store, Map.of("good-api-key", "sdk-key-1"));
        // The chosen port is read back from the bound address to build the URL the code under test
        // calls.
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    private BaseWrapperProperties properties(String apiKey) {
        // Both URL arguments point at the stub, and the temporary root is passed as a folder path.
        return new BaseWrapperProperties(apiKey, url, url, "true", "false", "false", tmp.getRoot().getPath(), null);
    }

    @Test
    public void uploadHappensOnceAndAgainOnlyWhenTheJsonChanges() throws Throwable {
        File json = tmp.newFile("analysis.json");
        Files.writeString(json.toPath(), "{\"a\":1}");
        String dir = tmp.getRoot().getPath() + File.separator;
        UploadManager.uploadIfNeeded(dir, json.getPath(), 5000, 5000, properties("good-api-key"), logger);
        UploadManager.uploadIfNeeded(dir, json.getPath(), 5000, 5000, properties("good-api-key"), logger);
        // The second call sent identical JSON and reached the server no more, so exactly one body
        // is stored.
        assertEquals(1, store.list().length);
        assertEquals("{\"a\":1}", Files.readString(store.listFiles()[0].toPath()));
        Files.writeString(json.toPath(), "{\"a\":2}");
        UploadManager.uploadIfNeeded(dir, json.getPath(), 5000, 5000, properties("good-api-key"), logger);
        // Changed content is uploaded again, giving a second stored file.
        assertEquals(2, store.list().length);
        // apiKeyError is a static flag on UploadManager, read after the calls rather than returned
        // by them.
        assertFalse(logged.toString(), UploadManager.apiKeyError);
    }

    @Test
    public void firstUploadIntoANewFolderStoresTheHash() throws Throwable {
        File json = tmp.newFile("analysis.json");
        Files.writeString(json.toPath(), "{}");
        // The "new" folder does not exist yet, so this checks that the first upload still leaves a
        // hash that stops the repeat.
        String dir = new File(tmp.getRoot(), "new").getPath() + File.separator;
        UploadManager.uploadIfNeeded(dir, json.getPath(), 5000, 5000, properties("good-api-key"), logger);
        UploadManager.uploadIfNeeded(dir, json.getPath(), 5000, 5000, properties("good-api-key"), logger);
        assertEquals(1, store.list().length);
    }

    @Test
    public void unknownApiKeySetsApiKeyError() throws Throwable {
        File json = tmp.newFile("analysis.json");
        Files.writeString(json.toPath(), "{}");
        UploadManager.uploadIfNeeded(tmp.getRoot().getPath() + File.separator, json.getPath(), 5000, 5000,
                properties("bad-key"), logger);
        assertTrue(UploadManager.apiKeyError);
        // The stub answered 401, so it stored no body.
        assertEquals(0, store.list().length);
        // nothing was uploaded, so the next build tries again
        assertFalse(new File(tmp.getRoot(), "hashes.safedk").exists() && Files.readString(new File(tmp.getRoot(), "hashes.safedk").toPath()).contains("json"));
    }

    @Test
    public void sdkKeyComesBackForAKnownApiKeyOnly() {
        SdkKeyRetrieveRunnable known = new SdkKeyRetrieveRunnable(url, "good-api-key", 5000);
        known.run();
        assertEquals("sdk-key-1", known.getSdkKey());
        SdkKeyRetrieveRunnable unknown = new SdkKeyRetrieveRunnable(url, "other", 5000);
        unknown.run();
        // An unknown key gets 401 from the stub, which leaves the SDK key null.
        assertNull(unknown.getSdkKey());
    }

    @Test
    public void savedPropertiesAreReadBackByTheTool() throws Exception {
        BaseWrapperProperties properties = properties("good-api-key");
        properties.setProperty(BaseWrapperProperties.OUTPUT_DIR, new File("out"));
        String path = properties.saveAndGetPropertiesPath();
        DexProcessorConfig config = DexProcessorConfig.getInstance().load(path);
        assertEquals(url, config.getProperty(BaseWrapperProperties.COMPILE_URL));
        // The saved output directory is expected as an absolute path with forward slashes.
        assertEquals(new File("out").getAbsolutePath().replace('\\', '/'), config.getProperty("output_dir"));
        // the API key is not written to the file
        assertFalse(Files.readString(new File(path).toPath()).contains("good-api-key"));
    }
}
