package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the NewGrabcut segmentation model (ml.photolab.example/NewGrabcut). Takes the
 * multipart fields file, unique_key and option (1 person, 2 object: the app's
 * background_options_values); answers a PNG mask of the upload's size: opaque inside the centred
 * ellipse spanning the middle three quarters, where the upload itself is visible; transparent elsewhere.
 */
class GrabcutHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, byte[]> parts = Multipart.posted(ex, "/NewGrabcut");
        if (parts == null) {
            return;
        }
        String key = text(parts.get("unique_key"));
        String option = text(parts.get("option"));
        if (key.isEmpty() || parts.get("file") == null) {
            StubServer.text(ex, 401, "file and unique_key are required");
            return;
        }
        if (!option.equals("1") && !option.equals("2")) {
            StubServer.text(ex, 400, "unknown option " + option);
            return;
        }
        BufferedImage src = ImageIO.read(new ByteArrayInputStream(parts.get("file")));
        if (src == null) {
            StubServer.text(ex, 415, "not an image");
            return;
        }
        int w = src.getWidth(), h = src.getHeight();
        double rx = w * 0.375, ry = h * 0.375;
        BufferedImage mask = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double dx = (x + 0.5 - w / 2.0) / rx, dy = (y + 0.5 - h / 2.0) / ry;
                boolean visible = (src.getRGB(x, y) >>> 24) != 0;
                mask.setRGB(x, y, dx * dx + dy * dy <= 1 && visible ? 0xFFFFFFFF : 0);
            }
        }
        StubServer.png(ex, mask);
    }

    private static String text(byte[] part) {
        return part == null ? "" : new String(part, StandardCharsets.UTF_8).trim();
    }
}
