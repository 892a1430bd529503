package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the launch-config server (ads.company.example/adserver/api/2/animecameralaunch).
 * A GET that names the app (appid) gets the settings in data/launchconfig.json: the seven fields
 * the app stores (animetotal, cartoonstotal, rating, watermark, productId, popupask, tier).
 */
class LaunchConfigHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (!"GET".equals(ex.getRequestMethod()) || !ex.getRequestURI().getPath().equals("/adserver/api/2/animecameralaunch")) {
            StubServer.text(ex, 404, "not found");
            return;
        }
        String query = String.valueOf(ex.getRequestURI().getQuery());
        if (!query.matches("(.*&)?appid=[^&]+(&.*)?")) {
            StubServer.text(ex, 400, "appid is required");
            return;
        }
        byte[] settings = Files.readAllBytes(Paths.get(System.getProperty("stub.data", "data"), "launchconfig.json"));
        StubServer.send(ex, 200, "application/json", settings);
    }
}
