/*
 * Every answer is a JSON object built in a LinkedHashMap, so keys keep the order they were put in.
 * The raw body is recorded under its path as soon as it parses as an object, so even paths that
 * then answer 404 are recorded, while bodies that are not objects get 400 and are not. Users are
 * keyed by the lower-cased e-mail, so the same address in other letter case answers as already
 * registered.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's own backend (backend.example), which cannot be had here. Licence status
 * always answers an invalid serial and activation an invalid order id; purchase verification
 * always answers unpaid. User and push registration validate and store what they get. The SKU
 * list, prepare and process steps, SIM-change reports and push responses are accepted.
 *
 * State lives in maps kept in the JVM-wide system properties, shared by every Robolectric
 * sandbox: users by e-mail, push tokens and the last body posted to each path.
 */
public final class BackendHandler implements HttpHandler {

    public static final String USERS = "stubserver.backend.users";
    public static final String PUSH_TOKENS = "stubserver.backend.pushTokens";
    public static final String REQUESTS = "stubserver.backend.requests";
    public static final String[] SKUS = {"premium_one_year", "premium_subscription_yearly"};

    public static final int LICENSE_INVALID_SERIAL = 5;
    public static final int ACTIVATION_INVALID_ORDER_ID = 1;
    public static final int USER_ALREADY_REGISTERED = 20;
    public static final int INVALID_REQUEST = 1;
    public static final int NOT_PAID = 1;

    @SuppressWarnings("unchecked")
    public static Map<String, String> state(String key) {
        return (Map<String, String>) System.getProperties().computeIfAbsent(key, k -> new ConcurrentHashMap<String, String>());
    }

    /**
     * The last JSON body posted to path, or null.
     */
    public static String lastRequest(String path) {
        return state(REQUESTS).get(path);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if ("GET".equals(method) && "/upgrade".equals(path)) {
            StubServer.send(exchange, 200, "text/plain", "Licences cannot be bought on this test server.");
            return;
        }
        if (!"POST".equals(method)) {
            StubServer.send(exchange, 405, "text/plain", "Method not allowed");
            return;
        }
        String raw = StubServer.readBody(exchange);
        JsonObject body;
        try {
            body = JsonParser.parseString(raw).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            StubServer.send(exchange, 400, "text/plain", "Body is not a JSON object");
            return;
        }
        state(REQUESTS).put(path, raw);
        Map<String, Object> answer = new LinkedHashMap<>();
        switch (path) {
            case "/license/status":
                answer.put("StatusCode", LICENSE_INVALID_SERIAL);
                answer.put("serverTime", System.currentTimeMillis());
                break;
            case "/license/activate":
                answer.put("StatusCode", ACTIVATION_INVALID_ORDER_ID);
                answer.put("serverTime", System.currentTimeMillis());
                break;
            case "/user/register":
                registerUser(body, answer);
                break;
            case "/push/register":
                String token = text(body, "CloudRegistrationId");
                if (token.isEmpty()) {
                    answer.put("StatusCode", INVALID_REQUEST);
                    answer.put("ErrorMessage", "CloudRegistrationId is missing");
                } else {
                    state(PUSH_TOKENS).put(token, text(body, "PackageName"));
                    answer.put("StatusCode", 0);
                }
                break;
            case "/inapp/skus":
                answer.put("StatusCode", 0);
                answer.put("SkuList", Arrays.asList(SKUS));
                break;
            case "/inapp/prepare":
                answer.put("StatusCode", 0);
                answer.put("Payload", UUID.randomUUID().toString());
                break;
            case "/inapp/verify":
                answer.put("StatusCode", NOT_PAID);
                answer.put("ErrorMessage", "Payment not received");
                break;
            case "/inapp/process":
            case "/antitheft/simchange":
            case "/push/response":
                answer.put("StatusCode", 0);
                break;
            default:
                StubServer.send(exchange, 404, "text/plain", "Not found");
                return;
        }
        StubServer.send(exchange, 200, "application/json; charset=utf-8", new Gson().toJson(answer));
    }

    /**
     * Needs a name and a well-formed e-mail; an e-mail seen before answers 20.
     */
    private static void registerUser(JsonObject body, Map<String, Object> answer) {
        String name = text(body, "Name");
        String email = text(body, "Email");
        if (name.isEmpty() || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            answer.put("ResponseCode", INVALID_REQUEST);
            answer.put("ErrorMessage", "A name and a valid e-mail are needed");
        } else if (state(USERS).putIfAbsent(email.toLowerCase(), body.toString()) != null) {
            answer.put("ResponseCode", USER_ALREADY_REGISTERED);
        } else {
            answer.put("ResponseCode", 0);
        }
    }

    private static String text(JsonObject body, String key) {
        JsonElement element = body.get(key);
        return element == null || element.isJsonNull() ? "" : element.getAsString().trim();
    }
}
