package storage;

import android.content.Context;

import java.io.File;

/**
 * The app's private folders: clean (unwatermarked) copies of saved images, camera captures and
 * the converted results of each style.
 */
public class CacheDirs {

    public final String thumbnailDirPath;
    public final File imageDir;
    private final File outputBaseDir;

    private CacheDirs(Context context) {
        File cache = context.getCacheDir();
        thumbnailDirPath = new File(cache, "thumbnails").getAbsolutePath();
        imageDir = new File(cache, "images");
        imageDir.mkdirs();
        outputBaseDir = new File(cache, "outputs");
    }

    /** Built from the context's own cache folder, so it follows the current application. */
    public static CacheDirs getInstance(Context context) {
        return new CacheDirs(context);
    }

    /** Folder of the results of one style type; created by the writer. */
    public String getOutputDir(String type) {
        return new File(outputBaseDir, type).getAbsolutePath();
    }
}
