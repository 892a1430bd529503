package sticker;

import android.content.res.Resources;
import android.graphics.Bitmap;

/** A sticker made from a drawable's bitmap; it moves and draws as an ImageSticker. */
public class DrawableSticker extends ImageSticker {
    public DrawableSticker(Bitmap bitmap, Resources resources) {
        super(bitmap, resources);
    }
}
