package app.imagecut;

import android.content.Context;

import java.io.File;

/**
 * App-private folders and file-name suffixes of the AI cut screen. Only builds path strings;
 * callers create the folders.
 */
public class CutPaths {

    public String advanceCutDir;
    public String cutDir;
    public String output3dDir;
    public String originalSuffix = "_original";
    public String croppedSuffix = "_cropped";
    public String trimmedSuffix = "_trimmed";

    public CutPaths(Context context) {
        String base = context.getFilesDir() + File.separator + "aicut";
        advanceCutDir = base + File.separator + "AdvanceCut";
        cutDir = base + File.separator + "Cut";
        output3dDir = base + File.separator + "Output3d";
    }

    public static CutPaths create(Context context) {
        return new CutPaths(context);
    }
}
