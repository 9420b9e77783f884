package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the privacy-control update server (updates.vendor.example), which cannot be had
 * here: POST /cgi-bin/androidprivacycontrol.pl answers the permission weights, thresholds and
 * timestamp kept in privacycontrol.json of the stub data directory (system property
 * stubserver.data).
 */
public final class PrivacyControlHandler implements HttpHandler {

    public static final String PATH = "/cgi-bin/androidprivacycontrol.pl";

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!PATH.equals(exchange.getRequestURI().getPath())) {
            StubServer.send(exchange, 404, "text/plain", "Not found");
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            StubServer.send(exchange, 405, "text/plain", "Method not allowed");
            return;
        }
        StubServer.readBody(exchange);
        byte[] weights = Files.readAllBytes(Paths.get(System.getProperty("stubserver.data", "stubs/server/data"),
                "privacycontrol.json"));
        StubServer.send(exchange, 200, "application/json; charset=utf-8", weights);
    }
}
