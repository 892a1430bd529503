package sticker;

import android.graphics.Paint;
import android.graphics.Path;

/** One finished free-hand stroke with the paint it was drawn with. */
public class DrawnPath {
    public final Path path;
    public final int brushSize;
    public final int color;
    public final Paint paint;

    public DrawnPath(Path path, int brushSize, int color, Paint paint) {
        this.path = path;
        this.brushSize = brushSize;
        this.color = color;
        this.paint = paint;
    }

    public Path getPath() {
        return path;
    }

    public Paint getPaint() {
        return paint;
    }
}
