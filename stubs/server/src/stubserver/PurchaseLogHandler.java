package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the purchase-log server (server.example/adserver/api/2/inapppurcase). A POST of a
 * JSON object (productId, orderId, developerPayload, RESULT, response codes, launchNumber) is kept
 * and answered with {"status":"logged","count":n}; a GET on the same path returns every object kept
 * so far as a JSON array, oldest first, so a test or a run can read the log back.
 */
class PurchaseLogHandler implements HttpHandler {

    private final List<String> log = new ArrayList<>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().equals("/adserver/api/2/inapppurcase")) {
            StubServer.text(ex, 404, "not found");
            return;
        }
        String reply;
        synchronized (log) {
            if ("POST".equals(ex.getRequestMethod())) {
                String entry = new String(StubServer.body(ex), StandardCharsets.UTF_8).trim();
                if (!entry.startsWith("{") || !entry.endsWith("}") || !entry.contains("\"RESULT\"")) {
                    StubServer.text(ex, 400, "a JSON object with RESULT is required");
                    return;
                }
                log.add(entry);
                reply = "{\"status\":\"logged\",\"count\":" + log.size() + "}";
            } else if ("GET".equals(ex.getRequestMethod())) {
                reply = "[" + String.join(",", log) + "]";
            } else {
                StubServer.text(ex, 405, "method not allowed");
                return;
            }
        }
        StubServer.send(ex, 200, "application/json", reply.getBytes(StandardCharsets.UTF_8));
    }
}
