/*
 * Compresses a bitmap to a timestamped JPEG under the app's external pictures folder, uploads that
 * file through ImageUploader.postTrueFaceImage, and hands the decoded reply back through
 * AnimeSaveListener. doInBackground writes the file and enqueues the upload. The Volley callbacks
 * then report back by publishing integer codes, and onProgressUpdate turns each code into one
 * listener call, dismissing progressDialog when one is set. resultBitmap and savedPath are filled
 * in before the code 121 that makes onSaved read them.
 */
package app.photo;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AnimeSaveTask extends AsyncTask<String, Integer, Void> {

    public Bitmap sourceBitmap;
    public Bitmap resultBitmap;
    public ProgressDialog progressDialog;
    public AnimeSaveListener listener;
    /**
     * Static, so all instances share it: each constructor overwrites it, and a task writes into
     * whatever folder the most recently constructed instance stored.
     */
    public static String saveDir;

    public String savedPath;
    public Context context;

    public AnimeSaveTask(Context context, Bitmap bitmap, AnimeSaveListener listener) {
        this.context = context;
        this.sourceBitmap = bitmap;
        this.listener = listener;
        saveDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator + "photolab" + File.separator + "AnimeApp" + File.separator+".ANIME_SAVE";
    }

    /**
     * Swallows every Throwable from close so a failing close cannot replace the outcome of the
     * write before it; a null argument is ignored.
     */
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
    public Void doInBackground(String... strings) {
        try {
            File file = new File(saveDir);
            // The mkdirs result is not checked, so a folder that cannot be made surfaces as an
            // IOException from saveBitmap, which ends in code 111.
            if (!file.exists()) {
                file.mkdirs();
            }
            // The millisecond timestamp keeps each save distinct, and the .jpeg ending lets
            // saveBitmap take its JPEG branch.
            File imageFile = new File(file, "image_" + System.currentTimeMillis() + ".jpeg");
            saveBitmap(sourceBitmap, imageFile.getAbsolutePath());
            // Set only after the write succeeds, because a failure throws out of saveBitmap into
            // the catch below.
            savedPath = imageFile.getAbsolutePath();
            // 131 matches no case in onProgressUpdate, so the listener hears nothing for it.
            publishProgress(131);
            // The upload is only enqueued here and doInBackground returns right after; the three
            // listeners below report later through publishProgress.
            ImageUploader.postTrueFaceImage(context, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error != null) {
                        // Only 420 and 474 have cases below; any other status code counts as a
                        // general failure.
                        if (error.networkResponse != null) {
                            // show the back cause
                            int status = error.networkResponse.statusCode;
                            publishProgress(status == 420 || status == 474 ? status : 111);
                            return;
                        }
                    }
                    // Reached when error is null or carries no HTTP response, as with a timeout or
                    // no connection.
                    publishProgress(111);
                }
            }, new Response.Listener<byte[]>() {
                @Override
                public void onResponse(byte[] response) {
                    // A reply that is not a decodable image gives null and is reported as the
                    // generic failure 111.
                    resultBitmap = decodeBitmap(response);
                    if (resultBitmap != null) {
                        publishProgress(121);
                    } else {
                        publishProgress(111);
                    }
                }
            }, new MultipartRequest.ProgressListener() {
                @Override
                public void onProgress(long transferredBytes, int progress) {
                    // The second value is the percentage from MultipartRequest's counting stream;
                    // onProgressUpdate forwards it only when present.
                    publishProgress(100, progress);
                }
            }, savedPath, "https://work.photolab.example/Face2Anime");
        } catch (Exception e) {
            e.printStackTrace();
            // Covers the IllegalStateException from a failed write and anything thrown while
            // building or enqueuing the request.
            publishProgress(111);
        }
        return null;
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        // 100: upload progress, 111: failure, 121: result ready, 420 and 474: errors that cancel the task
        switch (values[0]) {
            case 420:
                // The task is marked cancelled before the listener is told the code.
                cancel(true);
                if (progressDialog != null)
                    progressDialog.dismiss();
                listener.onError(420);
                break;
            case 474:
                cancel(true);
                if (progressDialog != null)
                    progressDialog.dismiss();
                listener.onError(474);
                break;
            case 121:
                // On success the listener runs before the dialog is dismissed; the error cases
                // dismiss first.
                listener.onSaved(resultBitmap, savedPath);
                if (progressDialog != null)
                    progressDialog.dismiss();
                break;
            case 100:
                if (values.length > 1) {
                    listener.onProgress(values[1]);
                }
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
            // decodeByteArray returns null for undecodable data; a null array throws at
            // bitmapData.length, and the catch turns that into null too.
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
                    // Quality 100 gives the least JPEG loss at the largest file size.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // An unwritable file fails the task (111) instead of uploading a missing file.
                throw new IllegalStateException(e);
            } finally {
                // Runs after both success and the IOException branch, so the stream is closed
                // before the exception propagates.
                closeQuietly(out);
            }
        }
    }

    @Override
    public void onPreExecute() {
        // Runs on the UI thread before doInBackground, so listeners always get onStart ahead of
        // any code.
        listener.onStart();
        super.onPreExecute();
    }

    /**
     * onError receives 111, 420 or 474.
     */
    public interface AnimeSaveListener {
        void onStart();

        void onSaved(Bitmap savedBitmap, String path);

        void onProgress(int progress);

        void onError(int error);
    }
}
