// Stand-in for Discord's webhooks and Telegram's Bot API on 127.0.0.1: answers the two calls that /report makes
// and prints what each service would post, as "discord: CONTENT" and "telegram CHAT_ID: TEXT".
package standin;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers only webhook POSTs and GET sendMessage calls and checks no webhook ID or bot token,
 * unlike Discord and Telegram, which reject unknown ones; a good Telegram call gets only
 * {"ok":true}, without the sent message the Bot API returns.
 */
public class ChatServer {
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), System.out);
    }

    // Port 0 takes a free port; the returned server's address tells which
    public static HttpServer start(int port, PrintStream out) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> answer(exchange, out));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, PrintStream out) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 404;
        byte[] body = new byte[0];
        if (path.startsWith("/api/webhooks/") && exchange.getRequestMethod().equals("POST")) {
            JsonElement content = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().get("content");
            status = content == null ? 400 : 204;
            if (status == 204) {
                out.println("discord: " + content.getAsString());
            }
        } else if (path.matches("/bot[^/]+/sendMessage") && exchange.getRequestMethod().equals("GET")) {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
            status = query.containsKey("chat_id") && query.containsKey("text") ? 200 : 400;
            if (status == 200) {
                out.println("telegram " + query.get("chat_id") + ": " + query.get("text"));
                body = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
