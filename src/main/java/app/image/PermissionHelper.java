package app.image;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Helper class for checking storage permissions.
 */
public class PermissionHelper {

    /**
     * Check if the app has permission to write to external storage.
     *
     * @param context The context to check permissions from
     * @return true if write storage permission is granted, false otherwise
     */
    public static boolean hasStoragePermission(Context context) {
        // This also counts the calling process's permissions, so it returns true if either this
        // app or a caller over IPC holds the permission.
        int result = context.checkCallingOrSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        );
        return result == PackageManager.PERMISSION_GRANTED;
    }
}
