package app.image;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloader {

    public interface ProgressListener {
        public void onProgress(int value);
    }

    /**
     * Saves the body to the cache file for this URL and reports percent after each chunk when the
     * length is known. Returns false on any exception.
     */
    public static boolean downloadFile(String url, Context context, ProgressListener listener) {
        try {
            File outputFile = getCacheFile(context, url);
            URL downloadUrl = new URL(url);
            URLConnection connection = downloadUrl.openConnection();
            connection.connect();
            long fileLength = connection.getContentLength();
            BufferedInputStream in = new BufferedInputStream(downloadUrl.openStream(), 8192);
            OutputStream out = new FileOutputStream(outputFile);
            byte[] data = new byte[1024];
            long total = 0;
            int count;
            while ((count = in.read(data)) != -1) {
                total += count;
                // Example: 512 of 2048 bytes read gives 25. Without a known length (-1 or 0)
                // nothing is reported.
                if (fileLength > 0) {
                    listener.onProgress((int) (total * 100 / fileLength));
                }
                out.write(data, 0, count);
            }
            out.flush();
            out.close();
            in.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static File getCacheFile(Context context, String url) {
        // The file name is the URL's last path segment, so different URLs ending in the same name
        // share one file.
        File outputFile = new File(context.getExternalCacheDir().getPath() + File.separatorChar + "anime_camera_temp", new File(url).getName());
        if (!outputFile.getParentFile().exists()) {
            outputFile.getParentFile().mkdirs();
        }
        return outputFile;
    }

}
