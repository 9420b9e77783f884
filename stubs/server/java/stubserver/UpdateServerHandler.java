/*
 * Reads database.txt anew on every GET, so edits show without a restart; the main file's database
 * URL reuses the request's Host header, port included.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the virus database update server (updates.example). GET /cgi-bin/<productId>.pl
 * answers the main file (newest version, database URL, size) for data/database.txt, and GET of
 * that URL serves the database itself.
 */
public final class UpdateServerHandler implements HttpHandler {

    public static final String DATABASE_PATH = "/database/database.txt";
    public static final Pattern MAIN_FILE_PATH = Pattern.compile("/cgi-bin/[A-Za-z0-9_-]+\\.pl");
    public static final Pattern VERSION = Pattern.compile("(?m)^version=(\\d+)\\s*$");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"GET".equals(exchange.getRequestMethod())) {
            StubServer.send(exchange, 405, "text/plain", "Method not allowed");
            return;
        }
        Path database = Paths.get(System.getProperty("stubserver.data", "stubs/server/data"), "database.txt");
        byte[] content = Files.readAllBytes(database);
        if (DATABASE_PATH.equals(path)) {
            StubServer.send(exchange, 200, "text/plain; charset=utf-8", content);
        } else if (MAIN_FILE_PATH.matcher(path).matches()) {
            Matcher version = VERSION.matcher(new String(content, StandardCharsets.UTF_8));
            if (!version.find()) {
                StubServer.send(exchange, 500, "text/plain", "database.txt has no version");
                return;
            }
            String mainFile = "version=" + version.group(1) + "\n"
                    + "database=https://" + exchange.getRequestHeaders().getFirst("Host") + DATABASE_PATH + "\n"
                    + "size=" + content.length + "\n";
            StubServer.send(exchange, 200, "text/plain; charset=utf-8", mainFile);
        } else {
            StubServer.send(exchange, 404, "text/plain", "Not found");
        }
    }
}
