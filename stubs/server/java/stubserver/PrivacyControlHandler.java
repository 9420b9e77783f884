package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the privacy-control update server (updates.vendor.example), which cannot be had
 * here: POST /cgi-bin/androidprivacycontrol.pl answers the permission weights, thresholds and
 * timestamp kept in privacycontrol.json of the stub data directory (system property
 * stubserver.data). Without that file it answers 503, as a server with nothing to deliver.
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
        Path file = Paths.get(System.getProperty("stubserver.data", "stubs/server/data"), "privacycontrol.json");
        if (!Files.isRegularFile(file)) {
            StubServer.send(exchange, 503, "text/plain", "No privacy-control data");
            return;
        }
        StubServer.send(exchange, 200, "application/json; charset=utf-8", Files.readAllBytes(file));
    }
}
