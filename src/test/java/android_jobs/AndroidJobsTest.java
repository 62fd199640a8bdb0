/*
 * Robolectric tests drive Android-side classes through the test application: battery and memory
 * readings, a referrer broadcast delivered via the manifest, cached blog entries posted to a local
 * HTTP server, track calls forwarded to UnityPlayer.sentMessages, the app load id, and
 * SimpleHttpResponse. The two blog tests share the "blog_cache" preferences. They seed
 * "server_url" and "entries" before the code under test reads them, then check which entries
 * remain. Each test that starts an HttpServer binds it to port 0 so it takes any free port, and
 * stops it in a finally block.
 */
package android_jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Debug;
import android.os.Looper;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLog;

import com.evnofen.notification.BlogSender;
import com.evnofen.notification.JobSchedulerTool;
import com.evnofen.notification.MyService;
import com.evnofen.notification.WordsMultiDexApplication;
import com.jaltevia.diagnostics.SystemInfo;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.unity.UnityAdsTrackDelegate;
import com.meldelix.sdk.mobileads.util.ZadeAppLoadId;
import com.peldevo.www.utils.LogUtil;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import stubs.BuildServerStub;

@RunWith(RobolectricTestRunner.class)
public class AndroidJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every test reaches the app through this; preferences written on it are the ones the code
     * under test reads, and one test checks it is a WordsMultiDexApplication.
     */
    private Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The device's process memory figures, which Robolectric does not give. */
    @Implements(ActivityManager.class)
    public static class ProcessMemoryShadow extends ShadowActivityManager {
        /**
         * Whatever pids are asked for, this returns one MemoryInfo with native 100, dalvik 200 and
         * other 300; the test expects GetMemoryInfo to give these three followed by their total,
         * 600.
         */
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            info.nativePss = 100;
            info.dalvikPss = 200;
            info.otherPss = 300;
            return new Debug.MemoryInfo[]{info};
        }
    }

    @Test
    @Config(shadows = ProcessMemoryShadow.class)
    public void systemInfoReportsMemoryAndBatteryAfterInitialize() {
        // Sent sticky and before Initialize, so the intent is already there when it is read; level
        // 45 over scale 100 gives the 0.45 expected below.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100);
        context().sendStickyBroadcast(battery);
        SystemInfo.Initialize(context());
        assertEquals(0.45f, SystemInfo.GetBatteryLevel(), 0.0001f);
        assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, SystemInfo.GetBatteryStatus());
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        memoryInfo.availMem = 5000;
        // The availMem of 5000 set on the shadowed ActivityManager is the figure GetFreeMemory is
        // expected to return once CacheMemoryInfo has run.
        shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
        int[] memory = SystemInfo.GetMemoryInfo();
        assertArrayEquals(new int[]{100, 200, 300, 600}, memory);
        // The test reads the dalvik and free memory getters only after this call, so they are
        // checked against the cached values: dalvik 200 from the shadow, free 5000 from the
        // MemoryInfo above.
        SystemInfo.CacheMemoryInfo();
        assertEquals(200, SystemInfo.GetDalvikMemory());
        assertEquals(5000, SystemInfo.GetFreeMemory());
    }

    @Test
    public void referrerBroadcastReachesTheReceiverThroughTheManifest() {
        // Debug logging is switched on and earlier log lines are cleared, so the tag's lines read
        // below come only from this broadcast.
        LogUtil.setDebug(true);
        ShadowLog.clear();
        // The intent names only an action and the package, not a class, so it can reach the
        // receiver only through the manifest's intent filter; idling the main looper delivers it.
        context().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(context().getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // neither tracking SDK is on the class path: each is logged, the next still runs
        String log = ShadowLog.getLogsForTag("peldevo").toString();
        assertTrue(log, log.contains("com.appsflyer.SingleInstallBroadcastReceiver"));
        assertTrue(log, log.contains("com.adjust.sdk.AdjustReferrerReceiver"));
    }

    @Test
    public void myServiceInTheBackgroundPostsTheCachedEntriesAfterTheDelay() throws Exception {
        File store = tmp.newFolder("store");
        // The stub stores each posted body as a file in store; the map of keys is empty because
        // this test posts no key request.
        HttpServer server = BuildServerStub.start(0, store, Map.<String, String>of());
        try {
            Set<String> entries = new HashSet<>(Set.of("{\"title\":\"one\"}", "{\"title\":\"two\"}"));
            // commit writes synchronously, so the URL and entries are in place before the service
            // starts.
            context().getSharedPreferences("blog_cache", Context.MODE_PRIVATE).edit()
                    .putString("server_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/blog")
                    .putStringSet("entries", entries).commit();
            assertTrue(context() instanceof WordsMultiDexApplication);
            Robolectric.buildService(MyService.class).create().startCommand(0, 1);
            // The looper's clock moves 29 seconds and nothing is stored yet; one more second
            // reaches 30, after which the posting finishes in real time, so the loop waits up to 5
            // seconds for "entries" to leave the preferences.
            shadowOf(Looper.getMainLooper()).idleFor(29, TimeUnit.SECONDS);
            assertEquals(0, store.list().length);
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            long end = System.currentTimeMillis() + 5000;
            while (context().getSharedPreferences("blog_cache", Context.MODE_PRIVATE).contains("entries")
                    && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            Set<String> posted = new HashSet<>();
            // Each stored file holds one posted body; comparing sets makes the order of the posts
            // irrelevant.
            for (File file : store.listFiles()) {
                posted.add(Files.readString(file.toPath()));
            }
            assertEquals(entries, posted);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void afterAFailedPostOnlyTheEntriesNotTakenStayCached() throws Exception {
        // A synchronized set, because the server's handler thread adds to it while the test thread
        // reads it.
        final Set<String> taken = Collections.synchronizedSet(new HashSet<String>());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/blog", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // the server takes the first entry and refuses the rest
            boolean first = taken.isEmpty() && taken.add(body);
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(first ? 200 : 500, -1);
            exchange.close();
        });
        server.start();
        try {
            Set<String> entries = Set.of("one", "two", "three");
            SharedPreferences prefs = context().getSharedPreferences("blog_cache", Context.MODE_PRIVATE);
            prefs.edit().putString("server_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/blog")
                    .putStringSet("entries", entries).commit();
            final CountDownLatch failed = new CountDownLatch(1);
            // PostCacheBlog is called directly here, and the test waits up to 5 seconds for the
            // failed callback before checking what stayed cached.
            BlogSender.getInstance().PostCacheBlog(new JobSchedulerTool.IPostBlogResultCallback() {
                public void success() { }
                public void failed() { failed.countDown(); }
            });
            assertTrue(failed.await(5, TimeUnit.SECONDS));
            // Which entry the server took depends on the set's iteration order, so the expected
            // remainder is computed from taken instead of being fixed.
            Set<String> notTaken = new HashSet<>(entries);
            notTaken.removeAll(taken);
            assertEquals(2, notTaken.size());
            assertEquals(notTaken, prefs.getStringSet("entries", null));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void trackCallReachesUnitySanitisedAndTracingCallDoesNot() throws Exception {
        // "AdsObject" is the first element of every message this delegate sends.
        UnityAdsTrackDelegate delegate = new UnityAdsTrackDelegate("AdsObject");
        // The test holds the list's monitor throughout; each wait releases it, which lets the
        // sending side add messages and notify.
        synchronized (UnityPlayer.sentMessages) {
            UnityPlayer.sentMessages.clear();
            // This tracing call is expected never to reach Unity: after both calls exactly one
            // message is in the list.
            delegate.makeTrackCall("ZADE_TRACING", "v", "p", "q", "b", "c", "m", "e");
            delegate.makeTrackCall("click", "vendor", "pro:ducer", null, "a:b", "cat", "m", "e");
            UnityPlayer.sentMessages.wait(5000);
            assertEquals(1, UnityPlayer.sentMessages.size());
            // Fields are joined with ':', a ':' inside a field becomes '-', and null becomes
            // empty, so "pro:ducer", null and "a:b" give "pro-ducer", "" and "a-b".
            assertArrayEquals(new String[]{"AdsObject", "OnMakeTrackCall", "click:vendor:pro-ducer::a-b:cat:m:e"},
                    UnityPlayer.sentMessages.get(0));
            // a burst of calls reaches Unity in the order made
            for (int i = 0; i < 300; i++) {
                delegate.makeTrackCall("click", "v" + i, "p", "q", "b", "c", "m", "e");
            }
            long end = System.currentTimeMillis() + 5000;
            // 301 is the earlier click plus these 300; the wait stops early once all have arrived.
            while (UnityPlayer.sentMessages.size() < 301 && System.currentTimeMillis() < end) {
                UnityPlayer.sentMessages.wait(100);
            }
            for (int i = 0; i < 300; i++) {
                // Index i + 1 skips the earlier click at index 0, and the trailing ':' in the
                // prefix keeps "v1" from also matching "v10".
                assertTrue(UnityPlayer.sentMessages.get(i + 1)[2], UnityPlayer.sentMessages.get(i + 1)[2].startsWith("click:v" + i + ":"));
            }
        }
    }

    @Test
    public void appLoadIdKeepsAValidIdAndRefusesTheReservedOne() {
        // The reserved Long.MIN_VALUE is refused, and the get below shows the earlier 42 is kept.
        assertEquals(ZadeAppLoadId.ValidationResult.valid, ZadeAppLoadId.INSTANCE.set(42L));
        assertEquals(ZadeAppLoadId.ValidationResult.invalid, ZadeAppLoadId.INSTANCE.set(Long.MIN_VALUE));
        assertEquals(Long.valueOf(42L), ZadeAppLoadId.INSTANCE.get());
    }

    @Test
    public void simpleHttpResponseReadsALocalServersResponse() throws Exception {
        // The map answers api_key "k" with sdk_key "sdk-7" on the /v1/build/sdk_key path requested
        // below.
        HttpServer server = BuildServerStub.start(0, tmp.newFolder("s"), Map.of("k", "sdk-7"));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:"
                    + server.getAddress().getPort() + "/v1/build/sdk_key").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.getOutputStream().write("{\"api_key\":\"k\"}".getBytes());
            SimpleHttpResponse response = SimpleHttpResponse.readResponse(connection);
            assertEquals(200, response.getStatusCode());
            assertEquals("sdk-7", response.getBodyAsJSONObject("UTF-8").getString("sdk_key"));
            assertEquals("application/json", response.getHeaderField("Content-type").get(0));
            // A response built from a message alone has no body.
            assertNull(new SimpleHttpResponse("failed").getBody());
            // a connection that gets no answer at all reads as -1, not as a server's 401
            HttpURLConnection refused = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/none").openConnection();
            server.stop(0);
            assertEquals(-1, SimpleHttpResponse.readCode(refused));
        } finally {
            server.stop(0);
        }
    }
}
