/*
 * The one HTTPS server behind every outside host of the app, for machines that reach no internet:
 * it listens on 127.0.0.1:443 and answers each request by its Host header with the stand-in for
 * that host (OpenAiApi, FoodFacts, UpdateServer, AppServer). stubs/tls/hosts maps the hosts to
 * this machine (-Djdk.net.hosts.file) and stubs/tls/truststore.p12 trusts its self-signed
 * certificate (-Djavax.net.ssl.trustStore), so the app's code keeps its real URLs. It runs in the
 * JVM of the tests and the starts; under Robolectric its TLS comes from Conscrypt, the provider
 * Robolectric installs first, so that the JDK's own TLS is left untouched.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServers {
    private static final char[] PASSWORD = "korsfit".toCharArray();
    private static HttpsServer server;

    private StandInServers() {}

    public static synchronized void start() throws Exception {
        if (server != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/tls/server.p12")) { keys.load(in, PASSWORD); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD);
        SSLContext tls = Security.getProvider("Conscrypt") != null
                ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.setExecutor(Executors.newCachedThreadPool(work -> {
            Thread thread = new Thread(work, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        }));
        https.createContext("/", StandInServers::route);
        https.start();
        server = https;
    }

    /** Takes every host off the network, as when the machine is offline. */
    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void route(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        try {
            switch (host) {
                case "api.openai.com" -> OpenAiApi.handle(exchange);
                case "world.openfoodfacts.org", "search.openfoodfacts.org" -> FoodFacts.handle(exchange);
                case "www.updates.example" -> UpdateServer.handle(exchange);
                case "www.fitness-app.example", "fitness-app.example" -> AppServer.handle(exchange);
                default -> reply(exchange, 404, "text/plain", "Unknown host " + host);
            }
        } catch (Exception e) {
            reply(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
        reply(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    static String body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }
}
