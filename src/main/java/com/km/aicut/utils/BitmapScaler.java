package com.km.aicut.utils;

import android.graphics.Bitmap;

/**
 * Scales a bitmap to a target size.
 */
public class BitmapScaler {

    public enum ScaleMode {
        /** Keeps the aspect ratio; the result fits inside the target size and touches two of its sides. */
        FIT
    }

    public static Bitmap fitInto(Bitmap bitmap, int width, int height, ScaleMode mode) {
        float scale = Math.min(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
        int w = Math.max(1, Math.min(width, Math.round(bitmap.getWidth() * scale)));
        int h = Math.max(1, Math.min(height, Math.round(bitmap.getHeight() * scale)));
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }
}
