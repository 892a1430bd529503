package app.image;

import android.os.Environment;

import java.io.File;

/**
 * Helper class for directory operations.
 */
public class DirectoryHelper {

    /**
     * Get the camera directory.
     * Searches in order of preference:
     * 1. DCIM/Camera (standard Android path)
     * 2. The DCIM subdirectory with the most files, other than .thumbnails and Facebook
     * 3. Pictures (fallback)
     *
     * @return File representing the camera directory
     */
    public static File getCameraDirectory() {
        // Try standard location first
        File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File cameraDir = new File(dcimDir, "Camera");

        if (cameraDir.exists() && cameraDir.isDirectory()) {
            return cameraDir;
        }

        // Search for the directory with the largest file count, skipping .thumbnails and Facebook
        File[] folders = dcimDir.listFiles();
        File maxFolder = null;
        int count = 0;

        if (folders != null && folders.length > 0) {
            for (File f : folders) {
                if (f.isDirectory()) {
                    // Directories with zero files, or that cannot be read, are never chosen
                    // because count starts at 0.
                    File[] files = f.listFiles();
                    int size = files == null ? 0 : files.length;
                    // The comparison is strict, so on a tie the earlier folder in listFiles order
                    // is kept. That order is not specified.
                    if (size > count && !f.getName().equalsIgnoreCase(".thumbnails")
                            && !f.getName().equalsIgnoreCase("Facebook")) {
                        count = size;
                        maxFolder = f;
                    }
                }
            }
        }

        // If DCIM has no non-empty subfolder other than the skipped ones, Pictures is returned. It
        // may not exist yet.
        if (maxFolder != null) {
            return maxFolder;
        }

        // Fallback to Pictures directory
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }
}
