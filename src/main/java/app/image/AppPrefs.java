/*
 * Reads and writes the app's saved settings through one private SharedPreferences file, named by
 * the app_name string resource, so every accessor here shares the same store. Each getter returns
 * a fixed default when its key is absent. Each setter writes with commit, which blocks the caller
 * until the value reaches disk. A getter and its setter must use the same key literal; most keys
 * are inline strings, and two are held in public static fields. incrementWebSearchLaunches builds
 * on its own getter, and hasWebSearchLaunches reads the same counter back.
 */
package app.image;

import android.content.Context;

import androidx.annotation.Nullable;

import com.km.animeapp.R;

/**
 * SharedPreferences access for the app's settings.
 * Provides getters and setters for the stored preferences.
 */
public class AppPrefs {

    /**
     * Key for the single most recent image URL. The field is public and not final, so assigning it
     * elsewhere changes which entry both setRecentImage and getRecentImage use.
     */
    public static String recentImageKey = "RECENT_IMAGE_";
    /**
     * Key for the launch counter used by getAppLaunchCount and setAppLaunchCount. Like
     * recentImageKey it is mutable, and both methods read it each time they are called.
     */
    public static String launchCountKey = "number_of_time_app_launch";

    // ==================== Recent Image Preferences ====================

    public static void setRecentImage(Context context, String url) {
        // commit writes synchronously and returns a success flag that is dropped here, so the
        // caller is not told whether the write reached disk.
        context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
                .edit()
                .putString(recentImageKey, url)
                .commit();
    }

    /**
     * Returns null until a URL has been stored, so callers must handle the absent case.
     */
    @Nullable
    public static String getRecentImage(Context context) {
        return context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
                .getString(recentImageKey, null);
    }

    // ==================== Tier Preferences ====================

    /**
     * Get user tier.
     * @return Tier string, or "" if not set
     */
    public static String getTier(Context context) {
        // The default is an empty string rather than null, so a tier that was never set reads the
        // same as a stored empty tier.
        return context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
                .getString("tier", "");
    }

    /**
     * Set user tier.
     */
    public static void setTier(Context context, String tier) {
        context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
                .edit()
                .putString("tier", tier)
                .commit();
    }

    /**
     * Check if watermark should be applied.
     */
    public static boolean isWatermark(Context context) {
        // Defaults to false, so the watermark stays off until setWatermark(true) has been
        // committed.
        return context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
                .getBoolean("_watermark", false);
    }

    /**
     * Set watermark preference.
     */
    public static void setWatermark(Context context, boolean watermark) {
        context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
                .edit()
                .putBoolean("_watermark", watermark)
                .commit();
    }

    /**
     * Get web search launches count.
     */
    public static int getWebSearchLaunches(Context context) {
        return context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
                .getInt("web_search_launches", 0);
    }

    /**
     * Increment web search launches count by 1.
     */
    public static void incrementWebSearchLaunches(Context context) {
        // The new value is the stored count plus one: a stored 2 becomes 3, and a counter that was
        // never set goes from 0 to 1.
        int count = getWebSearchLaunches(context);
        context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
                .edit()
                .putInt("web_search_launches", count + 1)
                .commit();
    }

    /**
     * Check if web search has been launched at least once.
     */
    public static boolean hasWebSearchLaunches(Context context) {
        // True once incrementWebSearchLaunches has run at least once, because an unset counter
        // reads as 0.
        return getWebSearchLaunches(context) >= 1;
    }

    /**
     * Get the anime total.
     */
    public static int getAnimeTotal(Context context) {
        // When nothing is stored the total is 2, not 0, so callers see 2 before setAnimeTotal is
        // ever called.
        return context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
                .getInt("_animetotal", 2);
    }

    /**
     * Set the anime total.
     */
    public static void setAnimeTotal(Context context, int total) {
        context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
                .edit()
                .putInt("_animetotal", total)
                .commit();
    }

    /**
     * Get the cartoons total.
     */
    public static int getCartoonsTotal(Context context) {
        // The unset default is 3, which differs from the anime default of 2.
        return context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
                .getInt("_cartoonstotal", 3);
    }

    /**
     * Set the cartoons total.
     */
    public static void setCartoonsTotal(Context context, int total) {
        context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
                .edit()
                .putInt("_cartoonstotal", total)
                .commit();
    }

    /**
     * Get color.
     */
    public static int getColor(Context context) {
        // Returns -1 when the "setColor" key has never been written to this preferences file.
        return context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
                .getInt("setColor", -1);
    }


    // ==================== Collections Preferences ====================

    /**
     * Get last collections update timestamp.
     */
    public static long getLastCollectionsDate(Context context) {
        // A value of 0 means no collections update has been recorded; the stored long is whatever
        // setLastCollectionsDate was last given.
        return context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
                .getLong("last_collections_date", 0);
    }

    /**
     * Set last collections update timestamp.
     */
    public static void setLastCollectionsDate(Context context, long timestamp) {
        context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
                .edit()
                .putLong("last_collections_date", timestamp)
                .commit();
    }

    // ==================== App Launch Preferences ====================

    /**
     * Get app launch count.
     */
    public static int getAppLaunchCount(Context context) {
        // Reads 0 on first launch, so a caller counting launches reads this value, adds one and
        // writes it back with setAppLaunchCount.
        return context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
                .getInt(launchCountKey, 0);
    }

    /**
     * Set app launch count.
     */
    public static void setAppLaunchCount(Context context, int count) {
        context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
                .edit()
                .putInt(launchCountKey, count)
                .commit();
    }


    /**
     * Get total anime count.
     */
    public static int getTotalAnimeCount(Context context) {
        // Uses a key separate from "_animetotal", so this count is stored apart from getAnimeTotal
        // and defaults to 0 instead of 2.
        return context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
                .getInt("total_anime_count", 0);
    }

    /**
     * Set total anime count.
     */
    public static void setTotalAnimeCount(Context context, int count) {
        context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
                .edit()
                .putInt("total_anime_count", count)
                .commit();
    }

    /**
     * Get total cartoon count.
     */
    public static int getTotalCartoonCount(Context context) {
        // Uses a key separate from "_cartoonstotal", so this count is stored apart from
        // getCartoonsTotal and defaults to 0 instead of 3.
        return context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
                .getInt("total_cartoon_count", 0);
    }

    /**
     * Set total cartoon count.
     */
    public static void setTotalCartoonCount(Context context, int count) {
        context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
                .edit()
                .putInt("total_cartoon_count", count)
                .commit();
    }

    /**
     * Check if popup has been asked.
     */
    public static boolean isPopupAsked(Context context) {
        // False until setPopupAsked(true) has been committed.
        return context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
                .getBoolean("_popupask", false);
    }

    /**
     * Set popup asked status.
     */
    public static void setPopupAsked(Context context, boolean asked) {
        context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
                .edit()
                .putBoolean("_popupask", asked)
                .commit();
    }

    // ==================== In-App Purchase Preferences ====================

    /**
     * Get stored product ID.
     */
    @Nullable
    public static String getProductId(Context context) {
        // Null when no product ID is stored. SharedPreferences treats putString with a null value
        // as a removal, so setProductId(null) also makes this return null.
        return context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
                .getString("_productId", null);
    }

    /**
     * Set stored product ID.
     */
    public static void setProductId(Context context, String productId) {
        context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
                .edit()
                .putString("_productId", productId)
                .commit();
    }

    /**
     * Check if purchase is active.
     */
    public static boolean isPurchaseActive(Context context) {
        // Defaults to false, so a fresh install reads as not purchased until
        // setPurchaseActive(true) is committed.
        return context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
                .getBoolean("is_purchase_active", false);
    }

    /**
     * Set purchase active status.
     */
    public static void setPurchaseActive(Context context, boolean active) {
        context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
                .edit()
                .putBoolean("is_purchase_active", active)
                .commit();
    }

    // ==================== Rating Preferences ====================

    /**
     * Check if user has rated the app.
     */
    public static boolean isRated(Context context) {
        // False until setRated has stored true.
        return context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
                .getBoolean("_rating", false);
    }

    /**
     * Set rating status.
     */
    public static void setRated(Context context, boolean rated) {
        context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
                .edit()
                .putBoolean("_rating", rated)
                .commit();
    }
}
