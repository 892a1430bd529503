/*
 * Saves a bitmap as a JPEG in the device gallery on a background thread, showing a progress dialog
 * before and a toast after. When the app is not purchased, it first writes an unwatermarked copy
 * to the thumbnail cache directory. If the watermark preference is also on, it then stamps a logo
 * into the bottom-right corner. On Android 10 and later the image goes through MediaStore into a
 * DCIM subfolder named after the app; on older versions it is written to a file in the directory
 * chosen by getSaveDirectory. The bitmap field is recycled and cleared once saving ends.
 */
package app.image;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import billing.BillingManager;

import com.km.animeapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import storage.CacheDirs;

public class SaveImageTask extends AsyncTask<Void, Void, Void> {

    public Boolean addWatermark = true;
    public Bitmap bitmap;
    public Context context;
    public boolean success;
    public Uri imageUri;
    public File imageFile;
    public OnSaveListener listener;
    public ProgressDialog progressDialog;

    public SaveImageTask(Context context, Bitmap bitmap, Boolean addWatermark,
            OnSaveListener listener) {
        this.context = context;
        this.bitmap = bitmap;
        this.listener = listener;
        this.addWatermark = addWatermark;
    }

    public static Bitmap applyWatermark(Context context, Bitmap src) {
        Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.watermark_logo);
        // Height over width: a logo 200 wide and 100 high gives 0.5, so the drawn logo keeps its
        // proportions.
        float aspectRatio = logo.getHeight() / (float) logo.getWidth();
        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(src, 0.0f, 0.0f, null);

        // The division is done on ints before conversion to float, so a 1001-pixel-wide image
        // gives 125, not 125.125.
        float wmWidth = src.getWidth() / 8;
        RectF rect = new RectF(0.0f, 0.0f, wmWidth, wmWidth * aspectRatio);
        // For a 1000×800 image with ratio 0.5, the rect is 125×62.5. Its left edge sits at 875 - 5
        // = 870 and its top at 800 - 62.5 - 8 = 729.5.
        rect.offsetTo(((src.getWidth() * 7) / 8) - 5, src.getHeight() - rect.height() - 8);

        canvas.drawBitmap(logo, null, rect, null);

        // Only the logo is recycled; src is left intact and stays with the caller.
        logo.recycle();
        return result;
    }

    /**
     * Same search as DirectoryHelper.getCameraDirectory: DCIM/Camera if it exists, else the DCIM
     * subfolder holding the most files (skipping .thumbnails and Facebook), else Pictures. Folders
     * that are empty or unreadable count as 0 and are never chosen.
     */
    public static File getSaveDirectory() {
        File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File cameraDir = new File(dcimDir, "Camera");
        if (cameraDir.exists() && cameraDir.isDirectory()) {
            return cameraDir;
        }
        File[] dcimFolders = dcimDir.listFiles();
        File bestDir = null;
        int bestCount = 0;
        if (dcimFolders != null && dcimFolders.length > 0) {
            for (File file : dcimFolders) {
                if (file.isDirectory()) {
                    final File[] files = file.listFiles();
                    final int count = files == null ? 0 : files.length;
                    if (count > bestCount && !file.getName().equalsIgnoreCase(".thumbnails") && !file
                            .getName().equalsIgnoreCase("Facebook")) {
                        bestDir = file;
                        bestCount = count;
                    }
                }
            }
        }
        if (bestDir != null) {
            return bestDir;
        }else{
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        }
    }

    public static String createFileName() {
        // Names have a fourteen-digit timestamp at one-second resolution, so two saves within the
        // same second produce the same name.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        return dateFormat.format(new Date()) + ".jpg";
    }

    @Override
    public Void doInBackground(Void... voids) {
        // With a null bitmap nothing is saved and success stays false, so onPostExecute shows the
        // failure toast.
        if (bitmap != null) {
            success = saveImage(addWatermark);
        }
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        // Runs on the main thread, so dismissing the dialog and calling the listener and toasts
        // here may touch the UI.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (success) {
            if (listener != null) {
                // The path is always imageFile's absolute path. On Android 10 and later the bytes
                // go to the MediaStore location in DCIM under the app name, not to that file.
                listener.onImageSaved(imageUri, imageFile != null ? imageFile.getAbsolutePath() : null);
            }
            Toast.makeText(context, context.getString(R.string.txt_saved), Toast.LENGTH_SHORT)
                    .show();
        } else {
            Toast.makeText(context, "Failed", Toast.LENGTH_SHORT).show();
        }
        super.onPostExecute(aVoid);
    }

    public final boolean saveImage(Boolean addWatermark) {
        File directory = SaveImageTask.getSaveDirectory();
        // The directory is created even on Android 10 and later, where the image itself is written
        // through MediaStore.
        if (!directory.exists()) {
            directory.mkdirs();
        }
        String name = SaveImageTask.createFileName();
        imageFile = new File(directory, name);
        OutputStream outputStream = null;
        try {

            // Keep an unwatermarked copy when the app is not purchased
            try {
                // The unwatermarked copy uses the same file name as the gallery image. Any
                // exception in this block is caught and ignored, so it never stops the main save.
                if (!BillingManager.isPurchased(context)) {
                    File thumbDir = new File(CacheDirs.getInstance(context).thumbnailDirPath);
                    if (!thumbDir.exists()) {
                        thumbDir.mkdirs();
                    }

                    File outputFile = new File(thumbDir, name);
                    outputStream = new FileOutputStream(outputFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                    outputStream.flush();
                    outputStream.close();
                }
            }catch (Exception ex){
            }


            // applyWatermark returns a new bitmap that replaces this field, so the compress and
            // recycle that follow act on the watermarked copy.
            if (!BillingManager.isPurchased(context) && AppPrefs.isWatermark(context)) {
                bitmap = SaveImageTask.applyWatermark(context, bitmap);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = context.getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, imageFile.getName());
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                contentValues.put(MediaStore.Images.Media.ALBUM, context.getString(R.string.app_name));
                // DCIM/<app name> is used here, which can differ from the folder getSaveDirectory
                // picked for imageFile.
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM +
                        File.separator + context.getString(R.string.app_name));

                // This content URI is what notifyChange and the listener receive on Android 10 and
                // later.
                imageUri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues);
                outputStream = resolver.openOutputStream(imageUri);

            } else {
                outputStream = new FileOutputStream(imageFile);
                ContentValues image = new ContentValues();
                // The DATA column registers the file path directly. The row is inserted before the
                // JPEG bytes are written by the compress call further down.
                image.put(MediaStore.Images.Media.DATA, imageFile.getPath());
                image.put(MediaStore.Images.Media.DATE_TAKEN, imageFile.lastModified());
                context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);

                // getUriForFile throws IllegalArgumentException when no FileProvider with this
                // authority covers the file. The catch block then reports failure, even though the
                // gallery row was already inserted.
                imageUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", imageFile);
            }
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            outputStream.flush();
            outputStream.close();
            context.getContentResolver().notifyChange(imageUri, null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            com.km.aicut.utils.BitmapUtils.closeQuietly(outputStream);
            return false;
        } finally {
            // Runs on success and failure alike. When no watermark was applied this recycles the
            // caller's own bitmap, so the caller must not draw it afterwards.
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
                System.gc();
            }
        }
    }

    @Override
    public void onPreExecute() {
        // Created and shown on the UI thread before doInBackground starts, and dismissed in
        // onPostExecute.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.label_please_wait));
        progressDialog.show();
        super.onPreExecute();
    }

    /**
     * Called on the main thread from onPostExecute, and only when the save succeeded.
     */
    public interface OnSaveListener {
        void onImageSaved(Uri uri, String path);
    }
}
