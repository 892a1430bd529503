/*
 * Unlike the Bing Image Search v7 API, this handler neither requires the Ocp-Apim-Subscription-Key
 * header nor answers 401 without it, and it ignores count and offset, sending every matching entry
 * in a single response.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the web image search (api.bing.microsoft.com, GET /v7.0/images/search?q=...).
 * Searches the names in data/image-index.txt by the query's words (most words matched first) and
 * answers {"value":[{name, imageId, thumbnailUrl, contentUrl, hostPageUrl}]}; the pictures
 * (data/pictures) are served by this host under /images/{file}.
 */
class ImageSearchHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/images/")) {
            UnsplashHandler.sendPicture(ex, path.substring("/images/".length()));
            return;
        }
        String q = null;
        for (String param : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
            if (param.startsWith("q=")) {
                q = URLDecoder.decode(param.substring(2), StandardCharsets.UTF_8);
            }
        }
        if (!path.equals("/v7.0/images/search") || q == null || q.trim().isEmpty()) {
            StubServer.send(ex, 400, "application/json", "{\"errors\":[{\"message\":\"q is required\"}]}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Set<String> words = new HashSet<>(Arrays.asList(q.toLowerCase().split("[^\\p{L}\\p{N}]+")));
        List<String[]> hits = new ArrayList<>();
        for (String line : Files.readAllLines(UnsplashHandler.data("image-index.txt"))) {
            String[] entry = line.split("\\|");
            if (line.startsWith("#") || entry.length < 2) {
                continue;
            }
            int score = 0;
            for (String w : entry[1].toLowerCase().split("[^\\p{L}\\p{N}]+")) {
                score += words.contains(w) ? 1 : 0;
            }
            if (score > 0) {
                hits.add(new String[]{String.valueOf(score), entry[0], entry[1]});
            }
        }
        hits.sort((a, b) -> Integer.parseInt(b[0]) - Integer.parseInt(a[0]));
        String base = "https://" + ex.getRequestHeaders().getFirst("Host");
        StringBuilder json = new StringBuilder("{\"_type\":\"Images\",\"totalEstimatedMatches\":" + hits.size() + ",\"value\":[");
        for (int i = 0; i < hits.size(); i++) {
            String file = hits.get(i)[1];
            json.append(i == 0 ? "" : ",").append("{\"name\":").append(UnsplashHandler.quote(hits.get(i)[2]))
                    .append(",\"imageId\":").append(UnsplashHandler.quote(file.replace(".png", "")))
                    .append(",\"thumbnailUrl\":").append(UnsplashHandler.quote(base + "/images/" + file))
                    .append(",\"contentUrl\":").append(UnsplashHandler.quote(base + "/images/" + file))
                    .append(",\"hostPageUrl\":").append(UnsplashHandler.quote(base + "/pages/" + file.replace(".png", "")))
                    .append(",\"encodingFormat\":\"png\"}");
        }
        StubServer.send(ex, 200, "application/json", json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
    }
}
