package bubble;

import android.graphics.Path;

/**
 * The text area of each callout bubble in assets/templates/bubbles, in the bubble image's pixels,
 * looked up by file name without ".png".
 */
public class TextPathBuilder {

    /** An unknown name gets the area of bubble_1. */
    public static Path buildPath(String name) {
        Path path = new Path();
        if ("bubble_2".equals(name)) {
            // 500 x 250
            path.addRect(50, 40, 450, 210, Path.Direction.CW);
        } else if ("bubble_3".equals(name)) {
            // 300 x 400
            path.addRect(30, 50, 270, 350, Path.Direction.CW);
        } else {
            // 400 x 300, an oval area
            path.addOval(40, 40, 360, 260, Path.Direction.CW);
        }
        return path;
    }
}
