/*
 * Renders a Drawable into a new ARGB_8888 bitmap of the given size, stretching it to fill those
 * bounds.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public class BitmapUtils {

    public static Bitmap toBitmap(Drawable drawable, int width, int height) {

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // This changes the drawable's own bounds as well.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);

        return bitmap;

    }

}
