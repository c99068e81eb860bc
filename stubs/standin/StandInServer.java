/*
 * Stands in for the servers that the app calls (DESIGN.md 3): one in-process server, HTTPS on
 * 127.0.0.1:443 and HTTP on 127.0.0.1:80, that hands each request to the handler registered for
 * its Host header and the longest matching path prefix. stubs/hosts points the code's host names
 * here, and the build makes the certificate (target/standin.p12, also the tests' trust store).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import android.app.ActivityThread;
import android.telephony.TelephonyManager;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    /** A part's handler; what it throws becomes a 500. */
    public interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    /** host -> path prefix -> handler */
    private static final Map<String, Map<String, Handler>> ROUTES = new ConcurrentHashMap<>();

    /** Starts both listeners once per JVM (Robolectric may load this class more than once). */
    public static synchronized void start() throws Exception {
        // Each Robolectric sandbox has its own device; the network reads the line of the latest caller's.
        System.getProperties().put("standin.line", (Supplier<String>) StandInServer::simLine);
        if (System.getProperties().putIfAbsent("standin.server", "started") != null) {
            return;
        }
        // Each part registers its handlers here, from a file of its own.
        UploadServer.register();
        ChatServer.register();
        ImServer.register();
        CertifyServer.register();
        VideoServer.register();
        IanusServer.register();
        CtgServer.register();
        PushServer.register();
        WmdaServer.register();
        DayuServer.register();
        DeviceIdServer.register();
        CaptchaServer.register();
        KolkieServer.register();
        CertifyFlowServer.register();

        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        for (HttpServer server : new HttpServer[]{https, http}) {
            server.createContext("/", StandInServer::dispatch);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
    }

    /** The device's line number as the cellular network knows it, whatever the app may read itself. */
    @SuppressWarnings("unchecked")
    static String line() {
        return ((Supplier<String>) System.getProperties().get("standin.line")).get();
    }

    /** The number that the SIM's record holds, read past the app's phone-state permission. */
    private static String simLine() {
        TelephonyManager tm = ActivityThread.currentApplication().getSystemService(TelephonyManager.class);
        return ReflectionHelpers.getField(Shadow.extract(tm), "line1Number");
    }

    public static void route(String host, String pathPrefix, Handler handler) {
        ROUTES.computeIfAbsent(host, h -> new ConcurrentHashMap<>()).put(pathPrefix, handler);
    }

    private static void dispatch(HttpExchange exchange) {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        String best = null;
        Map<String, Handler> routes = ROUTES.getOrDefault(host.toLowerCase(), Map.of());
        for (String prefix : routes.keySet()) {
            if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        try {
            if (best == null) {
                send(exchange, 404, "text/plain", ("no handler for " + host + path).getBytes(StandardCharsets.UTF_8));
            } else {
                routes.get(best).handle(exchange);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                // the answer had begun already
            }
        } finally {
            exchange.close();
        }
    }

    /** The decoded query parameters. */
    public static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] body) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    public static void json(HttpExchange exchange, int status, Object json) throws Exception {
        send(exchange, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
