/*
 * Produces a styled version of the image at sourcePath, using a cache folder keyed by the source
 * file's name. On a cache miss the image is posted with the chosen style through
 * ImageUploader.postTrueFaceStyleImage, and a decodable reply is written into the cache; on a hit
 * the cached file is loaded directly. Either way the outcome becomes an integer code sent through
 * publishProgress, and onProgressUpdate maps each code to one CartoonListener call, dismissing
 * progressDialog when set. resultBitmap and cachedPath are assigned before code 121 reads them.
 */
package app.photo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import com.km.aicut.utils.BitmapUtils;

public class CartoonTask extends AsyncTask<String, Integer, Void> {

    public final String sourcePath;
    public File cachedFile;
    public Bitmap resultBitmap;
    public ProgressDialog progressDialog;
    public CartoonListener listener;
    public Context context;
    /**
     * Static and overwritten by every constructor, so all instances use the folder given to the
     * most recently constructed task.
     */
    public static String cacheDir;
    public String style;
    public String cachedPath;

    public CartoonTask(Context context, String sourcePath, String cacheDir, CartoonListener listener, String style) {
        this.context = context;
        this.listener = listener;
        this.style = style;
        this.sourcePath = sourcePath;
        CartoonTask.cacheDir = cacheDir;
    }

    public static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Throwable e) {
        }
    }


    @Override
    public Void doInBackground(String... params) {
        try {
            File file = new File(cacheDir);
            if (!file.exists()) {
                file.mkdirs();
            }
            File uploadFile = new File(sourcePath);
            // The cache key is the bare file name, so sources with the same name in different
            // folders, or the same file with another style, resolve to one cached result.
            cachedFile = new File(file, uploadFile.getName());

            // A hit skips the network entirely, so no 131 or upload progress codes are published.
            if (!cachedFile.exists()) {
                // network operation
                publishProgress(131);

                ImageUploader.postTrueFaceStyleImage(context, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null) {
                            if (error.networkResponse != null) {
                                // Any HTTP status other than 474 is reported as 420, so every
                                // reply carrying a status cancels the task in onProgressUpdate.
                                if (error.networkResponse.statusCode == 474) {
                                    publishProgress(474);
                                } else {
                                    publishProgress(420);
                                }
                                return;
                            }
                        }
                        // Without an HTTP response (null error, timeout, no connection) the
                        // generic failure 111 is sent.
                        publishProgress(111);
                    }

                }, new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] response) {
                        // Replies of 50 bytes or fewer are mapped to 474 without decoding; the
                        // extra 0 is ignored by the 474 case.
                        if (response.length > 50) {
                            resultBitmap = decodeBitmap(response);
                            // Set even when decoding fails, but listeners read it only after code
                            // 121.
                            cachedPath = cachedFile.getAbsolutePath();
                            if (resultBitmap != null) {
                                // Writing under the cache name sends the next run with the same
                                // file name down the cached branch; a failed write is only logged,
                                // so 121 still follows.
                                saveBitmap(resultBitmap, cachedFile.getAbsolutePath());
                            }
                            if (resultBitmap != null) {
                                publishProgress(121);
                            } else {
                                publishProgress(111);
                            }
                        } else {
                            publishProgress(474, 0);
                        }
                    }
                }, new MultipartRequest.ProgressListener() {
                    @Override
                    public void onProgress(long transferredBytes, int progress) {
                        publishProgress(100, progress);
                    }
                }, sourcePath, "https://mlservices.photolab.example/mlservices/tocartoon", style);
            } else {
                cachedPath = cachedFile.getAbsolutePath();
                // The cast requires context to be an Activity; any other Context throws
                // ClassCastException, which the catch below turns into 111.
                resultBitmap = BitmapUtils.loadScaledBitmap((Activity) context, cachedPath);
                if (resultBitmap != null) {
                    publishProgress(121);
                } else {
                    publishProgress(111);
                }
            }

        } catch (Exception e) {
            // Any exception in setup, the cast or the cache load ends with the generic failure
            // code.
            e.printStackTrace();
            publishProgress(111);
        }
        return null;
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        // 100: upload progress, 111: failure, 121: result ready, 420 and 474: errors that cancel the task
        switch (values[0]) {
            case 420:
                cancel(true);
                if (progressDialog != null)
                    progressDialog.dismiss();
                listener.onError(420);
                break;
            case 121:
                // The path is the cache file in both branches, freshly written on a miss or the
                // existing file on a hit.
                listener.onSaved(resultBitmap, cachedPath);
                if (progressDialog != null)
                    progressDialog.dismiss();
                break;
            case 100:
                if (values.length > 1) {
                    listener.onProgress(values[1]);
                }
                break;
            case 474:
                cancel(true);
                if (progressDialog != null)
                    progressDialog.dismiss();
                listener.onError(474);
                break;
            case 111:
                if (progressDialog != null)
                    progressDialog.dismiss();
                listener.onError(111);
                break;
        }
        super.onProgressUpdate(values);
    }

    public final Bitmap decodeBitmap(byte[] bitmapData) {
        try {
            // Undecodable data yields null from decodeByteArray; a null array throws at its length
            // and the catch also returns null.
            return BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public final void saveBitmap(Bitmap bmp, String path) {
        File file = new File(path);
        Uri uri = Uri.fromFile(file);
        if (uri != null) {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(path);
                // bmp is your Bitmap instance
                if (path.contains("png")) {
                    // PNG is lossless, the compression factor (100) is ignored
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                } else {
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                }
            } catch (IOException e) {
                // The IOException is only logged, so the caller gets no signal that the cache file
                // was not written.
                e.printStackTrace();
            } finally {
                // Closing in finally covers both the success and the IOException path.
                closeQuietly(out);
            }
        }
    }

    @Override
    public void onPreExecute() {
        // Runs on the UI thread before doInBackground, so onStart precedes any code.
        listener.onStart();
        super.onPreExecute();
    }

    public interface CartoonListener {
        void onStart();

        void onSaved(Bitmap savedBitmap, String path);

        void onProgress(int progress);

        void onError(int error);
    }
}
