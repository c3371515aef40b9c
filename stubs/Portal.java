/*
 * Stand-in for the NovaMap portal: a plain HTTP server on this machine. GET /config/<session id>
 * answers the launch configuration of that session (with a bearer token made for the session on
 * its first request); POST /notify/<session id> takes the launcher's notifications of that session,
 * refuses (401) any other token, and prints their type and message.
 */
package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Portal {
    private static final Pattern FIELD = Pattern.compile("\"(type|message)\":\"((?:[^\"\\\\]++|\\\\.)*+)\"");

    public final String baseUrl;
    /** The notifications received, as "session TYPE: message". */
    public final BlockingQueue<String> notifications = new LinkedBlockingQueue<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final String jnlpUrl;
    private final String clientConfig;

    /**
     * @param port the port, 0 for any free one
     * @param jnlpUrl the JNLP URL of the NovaMap server
     * @param username the Admin Client's user name
     * @param password the Admin Client's password
     * @param xms the Admin Client's initial heap, or null
     * @param xmx the Admin Client's maximum heap, or null
     */
    public Portal(int port, String jnlpUrl, String username, String password, String xms, String xmx) throws IOException {
        this.jnlpUrl = jnlpUrl;
        clientConfig = "{\"username\":" + quote(username) + ",\"password\":" + quote(password)
            + (xms != null ? ",\"xms\":" + quote(xms) : "") + (xmx != null ? ",\"xmx\":" + quote(xmx) : "") + "}";
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        baseUrl = "http://localhost:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        int status = 404;
        String body = "";
        if (path.startsWith("/config/") && method.equals("GET")) {
            String session = path.substring("/config/".length());
            String token = tokens.computeIfAbsent(session, s -> UUID.randomUUID().toString());
            status = 200;
            body = "{\"jnlpUrl\":" + quote(jnlpUrl) + ",\"notificationUrl\":" + quote(baseUrl + "/notify/" + session)
                + ",\"session\":{\"id\":" + quote(session) + ",\"authToken\":" + quote(token) + "}"
                + ",\"adminClientConfig\":" + clientConfig + "}";
        } else if (path.startsWith("/notify/") && method.equals("POST")) {
            String session = path.substring("/notify/".length());
            String token = tokens.get(session);
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (token == null || !("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                System.out.println("portal: refused a notification of session " + session + " with a wrong bearer token");
            } else {
                Map<String, String> fields = new HashMap<>();
                Matcher matcher = FIELD.matcher(request);
                while (matcher.find()) {
                    fields.put(matcher.group(1), matcher.group(2).replace("\\n", "\n").replaceAll("\\\\(.)", "$1"));
                }
                String notification = session + " " + fields.get("type") + ": " + fields.get("message");
                System.out.println("portal: " + notification);
                notifications.add(notification);
                status = 200;
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
