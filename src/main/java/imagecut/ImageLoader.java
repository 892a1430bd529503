/*
 * Decodes an image from a content Uri in two passes: first only its size, then the pixels with the
 * largest power-of-two subsample that keeps both sides at or above the limits. If the decoded
 * bitmap still exceeds either limit, BitmapScaler fits it inside them.
 */
package imagecut;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.km.aicut.utils.BitmapScaler;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an image from a Uri at most maxWidth x maxHeight, keeping its aspect ratio.
 */
public class ImageLoader {

    public static Bitmap loadBitmap(Context context, Uri uri, int maxWidth, int maxHeight) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        int sample = 1;
        // For 4000x3000 with limits 1000x1000: halving gives 2000x1500, which fits, so sample
        // becomes 2; halving again gives 1000x750, whose height is below 1000, so the loop stops.
        // The decoded 2000x1500 bitmap is then fitted.
        while (options.outWidth / (sample * 2) >= maxWidth && options.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = sample;
        Bitmap bitmap;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, decode);
        }
        // A failed decode (null) is returned as is, and a bitmap already inside the limits skips
        // scaling.
        if (bitmap == null || (bitmap.getWidth() <= maxWidth && bitmap.getHeight() <= maxHeight)) {
            return bitmap;
        }
        return BitmapScaler.fitInto(bitmap, maxWidth, maxHeight, BitmapScaler.ScaleMode.FIT);
    }
}
