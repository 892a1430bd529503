package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Stand-in for the Face2Anime conversion (work.photolab.example/Face2Anime). Takes the multipart
 * fields file, unique_key and truefaceflag; answers the upload drawn flat (six levels per channel)
 * with dark outlines where the brightness changes sharply, as PNG. 420 when unique_key is missing
 * or not a key, 474 when the picture has no detail to find a face in (one colour), 413 when a side
 * is over 4096 pixels.
 */
class Face2AnimeHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, byte[]> parts = Multipart.posted(ex, "/Face2Anime");
        if (parts == null) {
            return;
        }
        if (!isKey(parts.get("unique_key"))) {
            StubServer.text(ex, 420, "key refused");
            return;
        }
        byte[] file = parts.get("file");
        BufferedImage src = file == null ? null : ImageIO.read(new ByteArrayInputStream(file));
        if (src == null) {
            StubServer.text(ex, 415, "not an image");
            return;
        }
        int w = src.getWidth(), h = src.getHeight();
        if (w > 4096 || h > 4096) {
            StubServer.text(ex, 413, "image too large");
            return;
        }
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int first = src.getRGB(0, 0) & 0xFFFFFF;
        boolean oneColour = true;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = src.getRGB(x, y) & 0xFFFFFF;
                oneColour &= rgb == first;
                int edge = Math.abs(luma(rgb) - luma(src.getRGB(Math.min(x + 1, w - 1), y)))
                        + Math.abs(luma(rgb) - luma(src.getRGB(x, Math.min(y + 1, h - 1))));
                out.setRGB(x, y, edge > 48 ? 0x202020 : flat(rgb >> 16) << 16 | flat(rgb >> 8) << 8 | flat(rgb));
            }
        }
        if (oneColour) {
            StubServer.text(ex, 474, "no face");
            return;
        }
        StubServer.png(ex, out);
    }

    private static int luma(int rgb) {
        return (((rgb >> 16) & 0xFF) * 3 + ((rgb >> 8) & 0xFF) * 6 + (rgb & 0xFF)) / 10;
    }

    /** One channel value snapped to six levels: 0, 51, ... 255. */
    private static int flat(int channel) {
        return Math.round((channel & 0xFF) / 51f) * 51;
    }

    private static boolean isKey(byte[] part) {
        try {
            return part != null && UUID.fromString(new String(part, StandardCharsets.UTF_8).trim()) != null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
