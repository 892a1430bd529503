package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the tocartoon conversion model (mlservices.photolab.example/mlservices/tocartoon).
 * Takes the multipart fields file, keyval and style; answers the upload posterised to four levels
 * per channel as PNG, or 474 when the picture has no detail to find a face in (one colour).
 */
class TocartoonHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, byte[]> parts = Multipart.posted(ex, "/mlservices/tocartoon");
        if (parts == null) {
            return;
        }
        if (isEmpty(parts.get("keyval")) || isEmpty(parts.get("style")) || isEmpty(parts.get("file"))) {
            StubServer.text(ex, 400, "file, keyval and style are required");
            return;
        }
        BufferedImage src = ImageIO.read(new ByteArrayInputStream(parts.get("file")));
        if (src == null) {
            StubServer.text(ex, 415, "not an image");
            return;
        }
        int w = src.getWidth(), h = src.getHeight();
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int first = src.getRGB(0, 0) & 0xFFFFFF;
        boolean oneColour = true;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = src.getRGB(x, y) & 0xFFFFFF;
                oneColour &= rgb == first;
                out.setRGB(x, y, poster(rgb >> 16) << 16 | poster(rgb >> 8) << 8 | poster(rgb));
            }
        }
        if (oneColour) {
            StubServer.text(ex, 474, "no face");
            return;
        }
        StubServer.png(ex, out);
    }

    /** One channel value snapped to four levels: 0, 85, 170, 255. */
    private static int poster(int channel) {
        return Math.round((channel & 0xFF) / 85f) * 85;
    }

    private static boolean isEmpty(byte[] part) {
        return part == null || part.length == 0;
    }
}
