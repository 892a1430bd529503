/*
 * Computes the app's picture folder paths without creating any directory: a base folder under the
 * external pictures files directory and a hidden recent-picks folder two levels below it.
 */
package app.image;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StoragePaths {

    public String baseDir;

    public String recentPicksDir;

    public StoragePaths(Context context) {
        baseDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator + "dexati";
        recentPicksDir = baseDir + File.separator + "BeforeAfterCollages" + File.separator + ".RecentPicks";
    }

    public static StoragePaths create(Context context) {
        return new StoragePaths(context);
    }

}
