package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the content CDN (cdn.example/animecamera/content/). Serves the animated-background
 * sprite sheets anime_bg1..8 as plain placeholders drawn on request: a grid of 96-pixel cells in
 * the sheet's columns and rows, each of its frames one ball of the sheet's colour that grows and
 * moves across the cell from frame to frame (PNG sheets on a clear ground, JPEG ones on grey).
 */
class CdnHandler implements HttpHandler {

    private static final Pattern SHEET = Pattern.compile("/animecamera/content/anime_bg([1-8])\\.(jpg|png)");
    /** Columns, rows and frame count of sheets 1 to 8, as the app's background list gives them. */
    private static final int[][] LAYOUT = {
            {5, 3, 12}, {5, 2, 9}, {5, 4, 18}, {5, 4, 19}, {5, 3, 13}, {5, 4, 18}, {5, 4, 19}, {5, 4, 19}};
    private static final int CELL = 96;

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Matcher m = SHEET.matcher(ex.getRequestURI().getPath());
        if (!"GET".equals(ex.getRequestMethod()) || !m.matches()) {
            StubServer.text(ex, 404, "not found");
            return;
        }
        int n = Integer.parseInt(m.group(1));
        boolean png = m.group(2).equals("png");
        int[] layout = LAYOUT[n - 1];
        BufferedImage sheet = new BufferedImage(layout[0] * CELL, layout[1] * CELL,
                png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = sheet.createGraphics();
        if (!png) {
            g.setColor(Color.GRAY);
            g.fillRect(0, 0, sheet.getWidth(), sheet.getHeight());
        }
        g.setColor(Color.getHSBColor(n / 8f, 0.8f, 1f));
        for (int f = 0; f < layout[2]; f++) {
            int x = (f % layout[0]) * CELL, y = (f / layout[0]) * CELL;
            int size = CELL / 4 + (CELL / 2) * f / layout[2];
            g.fillOval(x + (CELL - size) * f / Math.max(1, layout[2] - 1), y + (CELL - size) / 2, size, size);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(sheet, png ? "png" : "jpg", out);
        StubServer.send(ex, 200, png ? "image/png" : "image/jpeg", out.toByteArray());
    }
}
