package shared;

import android.graphics.Bitmap;

/**
 * Hands bitmaps between screens without putting them in an intent: the cropper stores its crop
 * in frameBitmap and the editor reads it from there.
 */
public class SharedBitmaps {
    public static Bitmap frameBitmap;
}
