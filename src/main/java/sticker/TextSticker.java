package sticker;

import android.content.res.Resources;
import android.graphics.Bitmap;

/** A rendered speech bubble: the bubble image at url with text drawn into it. */
public class TextSticker extends ImageSticker {
    public String text;
    public String url;

    public TextSticker(Bitmap bitmap, Resources resources) {
        super(bitmap, resources);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** The selected bubble is the one whose border shows. */
    public boolean isSelected() {
        return borderVisible;
    }

    /** Places the sticker with its top-left corner at position (x, y) and the given opacity (0 to 1). */
    public void applyTexture(Resources resources, int[] position, float alpha) {
        centerX = position[0] + getWidth() / 2f;
        centerY = position[1] + getHeight() / 2f;
        paint.setAlpha((int) (alpha * 255));
    }
}
