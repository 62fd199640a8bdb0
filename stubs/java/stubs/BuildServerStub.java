// Stand-in for the product's build server and the app's blog server, which cannot be had here:
// a small HTTP server on this machine's loopback address that takes what the build-side
// services and BlogSender send and answers as those servers do.
//   POST /v1/build/analysis  the analysis JSON (gzip allowed), "Authorization: Token token=<api key>"
//   POST /v1/build/sdk_key   {"api_key": "..."} -> {"sdk_key": "..."}
//   POST /blog               one blog entry
// A request with an unknown API key gets 401. Each accepted body is stored in the store folder.
// Run: java -cp <jar> stubs.BuildServerStub <port> <store dir> <api key>=<sdk key> ...
package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

public class BuildServerStub {

    public static HttpServer start(int port, final File storeDir, final Map<String, String> sdkKeys) throws IOException {
        storeDir.mkdirs();
        final AtomicInteger counter = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/build/analysis", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String apiKey = auth == null ? null : auth.replace("Token token=", "");
            if (!sdkKeys.containsKey(apiKey)) {
                answer(exchange, 401, "{}");
                return;
            }
            store(storeDir, "analysis-" + counter.incrementAndGet() + ".json", body(exchange));
            answer(exchange, 200, "{}");
        });
        server.createContext("/v1/build/sdk_key", exchange -> {
            JsonObject request = JsonParser.parseString(new String(body(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
            String sdkKey = request.has("api_key") ? sdkKeys.get(request.get("api_key").getAsString()) : null;
            if (sdkKey == null) {
                answer(exchange, 401, "{}");
                return;
            }
            JsonObject response = new JsonObject();
            response.addProperty("sdk_key", sdkKey);
            answer(exchange, 200, response.toString());
        });
        server.createContext("/blog", exchange -> {
            store(storeDir, "blog-" + counter.incrementAndGet() + ".json", body(exchange));
            answer(exchange, 200, "{}");
        });
        server.start();
        return server;
    }

    private static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return in.readAllBytes();
    }

    private static void store(File storeDir, String name, byte[] body) throws IOException {
        Files.write(new File(storeDir, name).toPath(), body);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> sdkKeys = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            sdkKeys.put(pair[0], pair[1]);
        }
        start(Integer.parseInt(args[0]), new File(args[1]), sdkKeys);
        System.out.println("Stub server on http://127.0.0.1:" + args[0]);
    }
}
