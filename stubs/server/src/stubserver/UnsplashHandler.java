package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Unsplash API (api.unsplash.com) and its picture host (images.unsplash.com).
 * Collections and their photos come from data/unsplash-collections.txt; pictures from data/pictures.
 * Answers GET /collections, /collections/{id}/photos and /photos/{id}/download with the fields the
 * app reads (id, title, cover_photo, urls, user.username, user.links.html; url).
 */
class UnsplashHandler implements HttpHandler {

    private static final Pattern COLLECTION_PHOTOS = Pattern.compile("/collections/([^/]+)/photos");
    private static final Pattern DOWNLOAD = Pattern.compile("/photos/([^/]+)/download");

    /**
     * No Authorization header is checked, so every request is answered, where the Unsplash API
     * refuses calls that carry no access key; the query string is never read either, so page and
     * per_page change nothing.
     */
    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (ex.getRequestHeaders().getFirst("Host").startsWith("images.")) {
            sendPicture(ex, path.substring(1));
            return;
        }
        List<String[]> collections = new ArrayList<>();
        for (String line : Files.readAllLines(data("unsplash-collections.txt"))) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                collections.add(line.split("\\|", -1));
            }
        }
        Matcher photos = COLLECTION_PHOTOS.matcher(path);
        Matcher download = DOWNLOAD.matcher(path);
        StringBuilder json = new StringBuilder();
        // Every collection in the data file comes back in one array, where Unsplash splits this
        // list into pages.
        if (path.equals("/collections")) {
            for (String[] c : collections) {
                String[] photoList = c[2].isEmpty() ? new String[0] : c[2].split(",");
                json.append(json.length() == 0 ? "[" : ",").append("{\"id\":").append(quote(c[0]))
                        .append(",\"title\":").append(quote(c[1])).append(",\"total_photos\":").append(photoList.length)
                        .append(",\"cover_photo\":").append(photoList.length == 0 ? "null" : photoJson(photoList[0])).append('}');
            }
            json.append(json.length() == 0 ? "[]" : "]");
        } else if (photos.matches()) {
            for (String[] c : collections) {
                if (c[0].equals(photos.group(1))) {
                    for (String p : c[2].isEmpty() ? new String[0] : c[2].split(",")) {
                        json.append(json.length() == 0 ? "[" : ",").append(photoJson(p));
                    }
                    json.append(json.length() == 0 ? "[]" : "]");
                }
            }
        } else if (download.matches()) {
            for (String[] c : collections) {
                for (String p : c[2].split(",")) {
                    String[] f = p.split(":");
                    if (f[0].equals(download.group(1)) && json.length() == 0) {
                        json.append("{\"url\":").append(quote("https://images.unsplash.com/" + f[2])).append('}');
                    }
                }
            }
        }
        if (json.length() == 0) {
            StubServer.send(ex, 404, "application/json", "{\"errors\":[\"Not found\"]}".getBytes(StandardCharsets.UTF_8));
        } else {
            StubServer.send(ex, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** One photo, "id:author:file", as the API describes it. */
    private static String photoJson(String photo) {
        String[] f = photo.split(":");
        String picture = quote("https://images.unsplash.com/" + f[2]);
        return "{\"id\":" + quote(f[0]) + ",\"urls\":{\"raw\":" + picture + ",\"full\":" + picture + ",\"regular\":" + picture
                + ",\"small\":" + picture + ",\"thumb\":" + picture + "},\"user\":{\"username\":" + quote(f[1])
                + ",\"links\":{\"html\":" + quote("https://unsplash.com/@" + f[1]) + "}}}";
    }

    static Path data(String name) {
        return Paths.get(System.getProperty("stub.data", "data"), name);
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** A picture of data/pictures by its file name; 404 for any other name. */
    static void sendPicture(HttpExchange ex, String name) throws IOException {
        Path file = data("pictures").resolve(name).normalize();
        if (!name.matches("[\\w.-]+\\.png") || !Files.isRegularFile(file)) {
            StubServer.text(ex, 404, "not found");
        } else {
            StubServer.send(ex, 200, "image/png", Files.readAllBytes(file));
        }
    }
}
