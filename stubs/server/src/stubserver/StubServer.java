/*
 * Stand-in server program: answers over HTTPS on 127.0.0.1 for the hosts the app names (see
 * ../hosts), so tests and runs reach no outside service. Each host has its own handler class;
 * the Host header picks it. Not the real services: plain working replacements.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    static final Map<String, HttpHandler> HOSTS = new HashMap<>();

    static {
        HOSTS.put("ads.company.example", new LaunchConfigHandler());
        HOSTS.put("mlservices.photolab.example", new TocartoonHandler());
        HOSTS.put("ml.photolab.example", new GrabcutHandler());
        HOSTS.put("work.photolab.example", new Face2AnimeHandler());
        HOSTS.put("cdn.example", new CdnHandler());
        HOSTS.put("server.example", new PurchaseLogHandler());
        HOSTS.put("api.unsplash.com", new UnsplashHandler());
        HOSTS.put("images.unsplash.com", new UnsplashHandler());
        HOSTS.put("api.bing.microsoft.com", new ImageSearchHandler());
    }

    /** args: keystore path, port, and optionally the pid whose end stops this server. */
    public static void main(String[] args) throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.createContext("/", StubServer::dispatch);
        server.start();
        System.out.println("stub server listening on " + args[1]);
        if (args.length > 2) {
            long parent = Long.parseLong(args[2]);
            while (ProcessHandle.of(parent).map(ProcessHandle::isAlive).orElse(false)) {
                Thread.sleep(1000);
            }
            server.stop(0);
            System.exit(0);
        }
    }

    static void dispatch(HttpExchange ex) throws IOException {
        // One listener stands in for every host, so the handler is picked from the Host header
        // with any port removed ("cdn.example:8443" becomes "cdn.example"); a request with no Host
        // header looks up "null" and gets 404.
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        HttpHandler handler = HOSTS.get(host);
        try {
            if (handler == null) {
                send(ex, 404, "text/plain", ("no such host " + host).getBytes(StandardCharsets.UTF_8));
            } else {
                handler.handle(ex);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    static byte[] body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(out);
        return out.toByteArray();
    }

    static void text(HttpExchange ex, int status, String message) throws IOException {
        send(ex, status, "text/plain", message.getBytes(StandardCharsets.UTF_8));
    }

    static void png(HttpExchange ex, BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        send(ex, 200, "image/png", out.toByteArray());
    }

    static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }
}
