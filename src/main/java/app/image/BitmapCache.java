/*
 * Keeps decoded bitmaps in one shared LRU cache whose capacity is one eighth of the VM's maximum
 * heap, counted in kilobytes. put adds a bitmap only under a key that is not already present.
 * clear evicts the four entries keyed by the suffix strings themselves.
 */
package app.image;

import android.graphics.Bitmap;

import android.util.LruCache;

public class BitmapCache {
    public static String originalSuffix = "_ORIGINAL";
    public static String animeSuffix = "_ANIME";
    public static String animeStickersSuffix = "_ANIMESTICKERS";
    public static String aiCutSuffix = "_AICUT";
    public static final BitmapCache INSTANCE = new BitmapCache();
    public LruCache<String, Bitmap> cache;

    public BitmapCache() {
        // Get the maximum available memory
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this cache
        final int cacheSize = maxMemory / 8;
        cache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            public int sizeOf(String key, Bitmap bitmap) {
                // Measured in KB to match the capacity unit. A 1000×1000 ARGB_8888 bitmap is
                // 4,000,000 bytes, which counts as 3906.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public static BitmapCache getInstance() {
        return INSTANCE;
    }

    public void put(String key, Bitmap bitmap) {
        // An existing entry is never replaced; a second put under the same key keeps the first
        // bitmap. The get call also marks that entry as recently used.
        if (get(key) == null) {
            cache.put(key, bitmap);
        }
    }

    public void clear() {
        // Removes only entries whose key is exactly one of these suffix strings, such as
        // "_ORIGINAL"; all other keys stay cached.
        cache.remove(originalSuffix);
        cache.remove(animeSuffix);
        cache.remove(animeStickersSuffix);
        cache.remove(aiCutSuffix);
    }

    public Bitmap get(String key) {
        return cache.get(key);
    }
}
