// Stand-in for the CDC metadata service (the server behind ConnectorClient.getLastProcessedIdentifiers), on localhost.
// Start: java stubs.cdc.MetadataService [port]
package stubs.cdc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the CDC metadata service (a server that cannot be had), on localhost. It keeps, per
 * connector task, the record it was given and answers with it:
 * PUT /connectors/{connector}/tasks/{task}/identifiers with a JSON object stores it (an "id" is added
 * when the object has none); GET on the same path answers the stored object, or {} when there is none.
 * Usage: MetadataService [port]   (default 19002)
 */
public final class MetadataService {

    private static final Pattern PATH = Pattern.compile("/connectors/([^/]+)/tasks/(\\d+)/identifiers");
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Map<String, ObjectNode> records = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();
    private final HttpServer server;

    public MetadataService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/connectors/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Matcher m = PATH.matcher(exchange.getRequestURI().getPath());
        if (!m.matches()) {
            reply(exchange, 404, "{\"message\":\"unknown path\"}");
            return;
        }
        String key = m.group(1) + "/" + m.group(2);
        switch (exchange.getRequestMethod()) {
            case "GET":
                ObjectNode record = records.get(key);
                reply(exchange, 200, record == null ? "{}" : record.toString());
                break;
            case "PUT":
                ObjectNode given;
                try {
                    given = (ObjectNode) MAPPER.readTree(exchange.getRequestBody());
                } catch (IOException | ClassCastException e) {
                    reply(exchange, 400, "{\"message\":\"a JSON object is expected\"}");
                    return;
                }
                if (!given.hasNonNull("id")) {
                    given.put("id", ids.incrementAndGet());
                }
                records.put(key, given);
                reply(exchange, 200, given.toString());
                break;
            default:
                reply(exchange, 405, "{\"message\":\"GET or PUT\"}");
        }
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        MetadataService service = new MetadataService(args.length > 0 ? Integer.parseInt(args[0]) : 19002);
        System.out.println("CDC metadata service stand-in listening on localhost:" + service.port());
    }
}
