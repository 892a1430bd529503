/*
 * Keeps two sets of static helpers that share no state. A private SharedPreferences file holds
 * three string counters, each read and written by its own getter and setter pair. Bitmap loading
 * runs from loadScaledBitmap to loadScreenSizedBitmap: a bounds-only decode, a power-of-two sample
 * size, a full decode, then BitmapScaler.fitInto only if the result is still too large. Each
 * decode pass opens its own stream and closes it through closeQuietly. The pixel helpers (isBlank,
 * addBorder, blendBitmaps) work on ARGB int arrays taken with getPixels and written back with
 * setPixels.
 */
package com.km.aicut.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Bitmap helpers of the AI cut screen, plus the string store that keeps the three usage counters
 * (anime, cartoon and AI cut), each under its own key.
 */
public class BitmapUtils {

    /**
     * Name of the preferences file; changing it starts every counter afresh, since the old values
     * stay under the old name.
     */
    private static final String STORE = "bitmap_utils_store";
    private static final String KEY_ANIME = "anime_usage";
    private static final String KEY_CARTOON = "cartoon_usage";
    private static final String KEY_AICUT = "aicut_usage";

    /**
     * Fetched on each call by name in private mode, so every counter method reads and writes the
     * same file.
     */
    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    /** Anime usage count (EditFilteredScreen). */
    public static String loadString(Context context) {
        // Null until saveString has stored a value.
        return store(context).getString(KEY_ANIME, null);
    }

    public static void saveString(Context context, String value) {
        // commit writes synchronously, so a read right after this call sees the new value; its
        // boolean result is not used.
        store(context).edit().putString(KEY_ANIME, value).commit();
    }

    /** Cartoon usage count (CompositeGalleryScreen). */
    public static String getUsageCount(Context context) {
        // Null until setUsageCount has stored a value.
        return store(context).getString(KEY_CARTOON, null);
    }

    public static void setUsageCount(Context context, String value) {
        store(context).edit().putString(KEY_CARTOON, value).commit();
    }

    /** AI cut usage count (AICutScreen). */
    public static String readStoredUsage(Context context) {
        // Null until storeUsageCount has stored a value.
        return store(context).getString(KEY_AICUT, null);
    }

    public static void storeUsageCount(Context context, String value) {
        store(context).edit().putString(KEY_AICUT, value).commit();
    }

    public static File getPicturesDir(Context context) {
        // The shared Pictures folder on external storage, not an app-private folder; mkdirs
        // creates it and any missing parents when absent.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        return dir;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Flags 0 asks for the basic package info only; an uninstalled package throws
            // NameNotFoundException, which the catch turns into false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Decodes the file at most the size of the activity's display. */
    public static Bitmap loadScaledBitmap(Activity activity, String path) throws FileNotFoundException {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // The limit is the display size in pixels, so the decoded image is at most screen-sized on
        // both sides.
        return loadScreenSizedBitmap(path, dm.widthPixels, dm.heightPixels);
    }

    /** Decodes the file scaled down, keeping its aspect, to fit within maxWidth x maxHeight. */
    public static Bitmap loadScreenSizedBitmap(String path, int maxWidth, int maxHeight) throws FileNotFoundException {
        // A null path, or one that is not an existing regular file, is reported as
        // FileNotFoundException before any decoding.
        if (path == null || !new File(path).isFile()) {
            throw new FileNotFoundException(path);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, the decode fills outWidth and outHeight and allocates no
        // pixels.
        options.inJustDecodeBounds = true;
        decode(path, options);
        int sample = 1;
        // Doubles the sample while one more halving still leaves both sides at least the limit.
        // For 4000x4000 into 1000x1000: sample 1 gives 2000 on each side, so 2; sample 2 gives
        // 1000, so 4; sample 4 gives 500, so the loop stops and the decode is 1000x1000.
        while (options.outWidth / (sample * 2) >= maxWidth && options.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        // A fresh Options object, so inJustDecodeBounds is off and real pixels are decoded.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = decode(path, options);
        // The decoder returns null on data it cannot read; that is reported the same way as a
        // missing file.
        if (bitmap == null) {
            throw new FileNotFoundException(path);
        }
        // A bitmap already within the limits is returned without an extra scaled copy.
        if (bitmap.getWidth() <= maxWidth && bitmap.getHeight() <= maxHeight) {
            return bitmap;
        }
        // Reached when the power-of-two sample was not enough. For 4000x3000 into 1080x1920 the
        // sample stays 1, then fitInto scales by min(0.27, 0.64) to 1080x810.
        return BitmapScaler.fitInto(bitmap, maxWidth, maxHeight, BitmapScaler.ScaleMode.FIT);
    }

    private static Bitmap decode(String path, BitmapFactory.Options options) throws FileNotFoundException {
        // Each call opens its own stream, because the bounds pass and the full decode each need
        // the file from its start.
        FileInputStream in = new FileInputStream(path);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            closeQuietly(in);
        }
    }

    /** True when there is no bitmap or none of its pixels is visible. */
    public static boolean isBlank(Bitmap bitmap) {
        if (bitmap == null) {
            return true;
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // Reads the whole bitmap into one w*h array and returns false at the first pixel whose
        // alpha is not 0.
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int p : pixels) {
            if (Color.alpha(p) != 0) {
                return false;
            }
        }
        return true;
    }

    /** A copy of the bitmap framed by a border of the given width and colour. */
    public static Bitmap addBorder(Bitmap bitmap, int borderSize, int color) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // The new bitmap grows by borderSize on every side: 100x50 with a border of 10 becomes
        // 120x70.
        Bitmap bordered = Bitmap.createBitmap(w + 2 * borderSize, h + 2 * borderSize, Bitmap.Config.ARGB_8888);
        // Fills everything with the border colour first; setPixels then overwrites the middle, so
        // only the frame keeps the colour.
        bordered.eraseColor(color);
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // setPixels replaces pixels rather than blending them, so transparent parts of the source
        // also make the middle transparent instead of showing the border colour.
        bordered.setPixels(pixels, 0, w, borderSize, borderSize, w, h);
        return bordered;
    }

    /**
     * The cut-out: src's pixels where cut is opaque, transparent elsewhere, as a width x height
     * bitmap (each input is stretched to that size when it differs).
     */
    public static Bitmap blendBitmaps(Bitmap src, Bitmap cut, int width, int height) {
        // Both inputs go through pixels at the same size, so index i refers to the same point in
        // each array.
        int[] s = pixels(src, width, height);
        int[] c = pixels(cut, width, height);
        for (int i = 0; i < s.length; i++) {
            // Multiplies the two alphas: source alpha 255 with cut alpha 128 gives 128, and cut
            // alpha 0 gives 0. The RGB of src is kept unchanged.
            int a = Color.alpha(s[i]) * Color.alpha(c[i]) / 255;
            s[i] = (a << 24) | (s[i] & 0xFFFFFF);
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(s, 0, width, 0, 0, width, height);
        return result;
    }

    private static int[] pixels(Bitmap bitmap, int width, int height) {
        // Only a size mismatch makes a scaled copy; the copy lives only inside this method.
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }

    public static Bitmap rotateBitmap(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        // A positive angle turns the bitmap 90 degrees clockwise, so the result's width and height
        // are swapped.
        matrix.postRotate(90);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static void closeQuietly(Closeable closeable) {
        // A null closeable is ignored, and an IOException from close is swallowed, so a finally
        // block calling this never throws.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
