package com.renlara;

import com.sun.net.httpserver.HttpServer;
import com.valvofen.adlib.AdConfig;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * What several tests share: a local HTTP server, ad settings, and a fresh AdConfig for each
 * test's application.
 */
public class TestSupport {
    public static final byte[] IMAGE = "image bytes".getBytes(StandardCharsets.UTF_8);

    /**
     * Serves IMAGE at /img, reached from /r1 through a 302 and a 301; anything else is a 404.
     */
    public static HttpServer serve() throws IOException {
        // Port 0 picks a free port; url() reads back the one assigned.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/r")) {
                // /r1 points to /r2, and any other /r path goes straight to /img.
                exchange.getResponseHeaders().set("Location", url(server, path.equals("/r1") ? "/r2" : "/img"));
                // Length -1 means no body follows.
                exchange.sendResponseHeaders(path.equals("/r1") ? 302 : 301, -1);
            } else if (path.equals("/img")) {
                exchange.sendResponseHeaders(200, IMAGE.length);
                exchange.getResponseBody().write(IMAGE);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            // Closing ends the exchange, so the client does not wait for more.
            exchange.close();
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * AdConfig's instance outlives the application of the test that made it.
     */
    public static void resetAdConfig() throws ReflectiveOperationException {
        Field instance = AdConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // A null target sets the static field itself, so the next test does not see earlier
        // settings.
        instance.set(null, null);
    }
}
