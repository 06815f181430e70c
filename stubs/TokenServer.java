/*
 * Stand-in for the OAuth 2 token server (a sign-in service, not rebuilt), JDK only. It knows one client:
 * POST /oauth/token with its client_id and client_secret as form fields answers a new random bearer
 * token; other credentials answer 401. Run: java stubs/TokenServer.java PORT CLIENT_ID CLIENT_SECRET
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class TokenServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/oauth/token", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] pair = field.split("=", 2);
                form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                        pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
            }
            boolean known = "POST".equals(exchange.getRequestMethod())
                    && args[1].equals(form.get("client_id")) && args[2].equals(form.get("client_secret"));
            // The failure body uses code and message, unlike RFC 6749, whose error response names
            // the field error.
            String body = known
                    ? "{\"access_token\":\"" + UUID.randomUUID() + "\",\"token_type\":\"bearer\",\"expires_in\":3600}"
                    : "{\"code\":\"invalid_client\",\"message\":\"unknown client credentials\"}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(known ? 200 : 401, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.out.println("token server on port " + args[0]);
    }
}
