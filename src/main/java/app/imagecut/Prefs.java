package app.imagecut;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferences of the AI cut and picker parts: the background option index, the picker provider
 * flag and the AI cut usage count.
 */
public class Prefs {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("imagecut_prefs", Context.MODE_PRIVATE);
    }

    /** Index into background_options / background_options_values; 0 until set. */
    public static int getColorizeOption(Context context) {
        return prefs(context).getInt("colorize_option", 0);
    }

    /** True when the generic picker is preferred over Google Photos. */
    public static boolean getProvider(Context context) {
        return prefs(context).getBoolean("provider", false);
    }

    /** AI cut usage count; 0 until set. */
    public static int getLaunchCount(Context context) {
        return prefs(context).getInt("aicut_launch_count", 0);
    }

    public static void setLaunchCount(Context context, int count) {
        prefs(context).edit().putInt("aicut_launch_count", count).commit();
    }
}
