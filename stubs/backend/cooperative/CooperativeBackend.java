// Stand-in for the cooperative's backend (a server that cannot be had here): listens on 127.0.0.1
// on a free port and takes POST /positions of {lat, lng, accuracy} with "Authorization: Bearer <token>"
// for the driver token that it was started with; keeps what it received.
package cooperative;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CooperativeBackend implements AutoCloseable {

    private final HttpServer server;
    private final String token;
    private final List<JSONObject> positions = new CopyOnWriteArrayList<>();

    public CooperativeBackend(String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/positions", this::handle);
        server.start();
    }

    /** The apiUrl that the app posts positions to. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/positions";
    }

    /** The positions accepted so far, oldest first. */
    public List<JSONObject> positions() {
        return positions;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
        } else {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                JSONObject position = new JSONObject(body);
                JSONObject kept = new JSONObject();
                for (String key : new String[] {"lat", "lng", "accuracy"}) {
                    kept.put(key, position.getDouble(key));
                }
                positions.add(kept);
                status = 204;
            } catch (Exception e) {
                status = 400;
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
