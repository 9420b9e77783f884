package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Locale;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the app talks to, which cannot be had here: the app's backend
 * (backend.example), the virus database update server (updates.example) and the privacy-control
 * update server (updates.vendor.example). One HTTPS server on this machine answers for all three,
 * told apart by the Host header. The JDK's hosts file setting (jdk.net.hosts.file) points the
 * three names at 127.0.0.1 and a test trust store holds the server's self-signed certificate, so
 * the URLs in the code stay as written.
 *
 * The running server is kept in the JVM-wide system properties, so every Robolectric sandbox
 * (each loads its own copy of this class) sees and controls the same one.
 */
public final class StubServer {

    public static final int PORT = Integer.getInteger("stubserver.port", 443);
    public static final String INSTANCE_KEY = "stubserver.instance";
    public static final String KEYSTORE = System.getProperty("stubserver.keystore", "target/stub-tls/server.p12");
    public static final char[] PASSWORD = "changeit".toCharArray();

    /**
     * Starts the server unless it already runs in this JVM.
     */
    public static synchronized void ensureStarted() {
        Properties properties = System.getProperties();
        synchronized (properties) {
            if (properties.get(INSTANCE_KEY) != null) {
                return;
            }
            try {
                HttpsServer server = HttpsServer.create(
                        new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
                server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                server.createContext("/", StubServer::dispatch);
                server.start();
                properties.put(INSTANCE_KEY, server);
            } catch (Exception e) {
                throw new IllegalStateException("Stub server could not start on port " + PORT, e);
            }
        }
    }

    /**
     * Stops the server, so the app meets a server that is down.
     */
    public static synchronized void stop() {
        Properties properties = System.getProperties();
        synchronized (properties) {
            Object server = properties.remove(INSTANCE_KEY);
            if (server != null) {
                ((HttpsServer) server).stop(0);
            }
        }
    }

    public static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagerFactory.getKeyManagers(), null, null);
        return context;
    }

    public static void dispatch(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            HttpHandler handler;
            switch (host) {
                case "backend.example":
                    handler = new BackendHandler();
                    break;
                case "updates.example":
                    handler = new UpdateServerHandler();
                    break;
                case "updates.vendor.example":
                    handler = new PrivacyControlHandler();
                    break;
                default:
                    send(exchange, 404, "text/plain", "Unknown host " + host);
                    return;
            }
            handler.handle(exchange);
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    public static String readBody(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    public static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /**
     * Runs the server alone until the process is stopped.
     */
    public static void main(String[] args) throws InterruptedException {
        ensureStarted();
        System.out.println("Stub server listening on 127.0.0.1:" + PORT);
        Thread.currentThread().join();
    }
}
