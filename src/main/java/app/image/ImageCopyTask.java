/*
 * Copies the image behind a content Uri into the app's recent-picks folder on a background thread,
 * showing a progress dialog meanwhile, then reports a FileProvider Uri for the copy to the
 * callback. The activity is held only through a weak reference, so the steps that need it first
 * check that it is still alive. The ContentResolver is taken up front in the constructor.
 */
package app.image;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class ImageCopyTask extends AsyncTask<Void, Void, Boolean> {

    public final ContentResolver resolver;
    public final WeakReference<Activity> activityRef;
    public final Uri sourceUri;
    public final File outputFile;
    public final ImageCopyTask.CopyCallback callback;
    /**
     * Set only in onPreExecute when the activity is alive, and dismissed in onPostExecute if it
     * was set.
     */
    public ProgressDialog progressDialog;

    public interface CopyCallback {
        void onCopied(Uri uri, File file, boolean isSuccess);
    }

    public ImageCopyTask(Activity activity, Uri sourceUri, ImageCopyTask.CopyCallback callback) {

        resolver = activity.getContentResolver();
        activityRef = new WeakReference<>(activity);
        this.sourceUri = sourceUri;
        this.callback = callback;

        // The folder is created here, on the calling thread, when it is absent.
        File destinationDir = new File(StoragePaths.create(activity).recentPicksDir);

        if (!destinationDir.exists())
            destinationDir.mkdirs();

        // Named by the hash of the Uri string, so picking the same Uri again overwrites the same
        // file; the hash can be negative, giving a name such as -42.jpg.
        outputFile = new File(destinationDir.getAbsolutePath(), sourceUri.toString().hashCode() + ".jpg");

    }

    @Override
    public Boolean doInBackground(Void... aVoid) {

        try (BufferedInputStream in = new BufferedInputStream(resolver.openInputStream(sourceUri));
             FileOutputStream out = new FileOutputStream(outputFile)) {
            // Copies in 1024-byte chunks; any IOException, including a source that cannot be
            // opened, returns false.
            byte[] buf = new byte[1024];
            int n = 0;
            while (-1 != (n = in.read(buf))) {
                out.write(buf, 0, n);
            }
            out.flush();
            out.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;

    }

    @Override
    public void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        Uri uri = sourceUri;
        Activity activity = activityRef.get();
        // Once the activity is gone the callback still gets the copy, under the source Uri.
        if (success && activity != null) {
            // The authority is the package name plus ".fileProvider", which must match a
            // FileProvider declared for this app.
            uri = FileProvider.getUriForFile(
                    activity,
                    activity.getPackageName() + ".fileProvider",
                    outputFile
            );
        }
        if (callback != null) {
            callback.onCopied(uri, outputFile, success);
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        if (activityRef.get() != null) {
            progressDialog = new ProgressDialog(activityRef.get());
            progressDialog.setMessage("Getting image...");
            progressDialog.show();
        }
    }

}
