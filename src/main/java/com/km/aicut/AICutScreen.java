/*
 * Loads one local image named in the launching intent, shows a bordered preview, uploads it with
 * GrabcutUploader, then decodes the returned image bytes, fits them over the original image and
 * saves the blend as a PNG before finishing with its path. ProcessImageTask does the loading and
 * the upload. Its listener classes turn upload progress, results and errors into state codes that
 * onProgressUpdate handles on the UI thread. Upload percentages drive stage 1 of ProgressSteps,
 * and a 250 ms ticker then feeds stages 2 and 3 through progressHandler. A usage counter, stored
 * both in Prefs and through BitmapUtils, blocks non-paid users once it reaches the total_count
 * extra.
 */
package com.km.aicut;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.km.aicut.utils.BitmapScaler;
import com.km.aicut.utils.BitmapUtils;
import com.km.aicut.utils.DexatiProgressView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import aicut.R;
import app.imagecut.CutPaths;
import imagecut.ImageLoader;
import app.imagecut.NetworkChecker;
import app.imagecut.Prefs;
import app.image.ProcessDialog;
import app.imagecut.ProgressSteps;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import app.photo.GrabcutUploader;
import app.photo.MultipartRequest;

public class AICutScreen extends AppCompatActivity {
    /**
     * Holds the bordered preview first and is then replaced by the blended result from
     * decodeImage. The save step writes it, and the save task or onDestroy recycles it.
     */
    private Bitmap resultBitmap;
    private ImageView resultImage;
    private TextView statusText;
    private DexatiProgressView progressView;
    private AsyncTask<String, Integer, Void> loadTask;
    private ProgressSteps progressController;

    private LinearLayout errorLayout;

    private LinearLayout animationLayout;

    private Button retryButton;
    private Button newImageButton;


    private String temp_path;
    /**
     * Bounds passed to ImageLoader when the source image is read, so the preview and upload work
     * on an image limited to about 500 by 500.
     */
    private int img_width = 500;
    private int img_height = 500;

    /**
     * Usage count. It is overwritten in onCreate from stored usage before it is compared with
     * FREE_COUNTS, so the 100 here is never used for the limit check.
     */
    private int COUNT = 100;

    /**
     * Overwritten in onCreate by the total_count extra, which defaults to 0 when absent.
     */
    private int FREE_COUNTS = 3;

    private ProcessDialog progressDialog;
    private String sourceURL;

    private boolean paid_user = false;

    private String save_path;

    /**
     * Counts finished SaveResultTask runs, so that only the first completion finishes the
     * activity.
     */
    private int save_count;
    private boolean save_in_progess;
    private Menu optionsMenu_this;

    private ScheduledExecutorService progressScheduler = null;
    /**
     * Stage 2 ticker state: progress_c is the value reported to the UI and animation_c is the
     * elapsed time in milliseconds. Both are cleared by resetProgressState.
     */
    private int progress_c, animation_c, maxProgress = 100;

    /**
     * To handle the progress animation seperately
     */
    protected Handler progressHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            // Messages come from the scheduler thread and are handled on the thread that built
            // this handler. what 5 carries a stage 2 value and what 6 a stage 3 value, both in
            // arg1.
            switch (msg.what) {
                case 5:
                    if (progressController != null) {
                        progressController.updateProgress(msg.arg1, 2);
                    }
                    break;
                case 6:
                    if (progressController != null) {
                        progressController.updateProgress(msg.arg1, 3);
                    }
                    break;
            }


            return true;
        }
    });

    /**
     * Returns whether the caller asked for a result. When it did, and the menu exists and the user
     * is paid or still under the free limit, it also makes the save item visible as a side effect.
     */
    private boolean shouldShowSaveAction() {
        boolean result_return = getIntent().getBooleanExtra("result_return", false);
        if (result_return) {
            if (optionsMenu_this != null) {
                // Example: with COUNT 2 and FREE_COUNTS 3 the item is shown; with COUNT 3 it is
                // shown only for paid users.
                if (COUNT < FREE_COUNTS || paid_user) {
                    optionsMenu_this.findItem(R.id.action_save_ai).setVisible(true);
                }
            }
            return true;
        } else return false;
    }

    private void initViews() {

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // The url extra is the local file path of the source image. It is used both for the
            // upload and as the background in decodeImage.
            sourceURL = extras.getString("url");
            extras.getString("licence");
        }


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        resultImage = findViewById(R.id.iv_response);
        progressView = findViewById(R.id.iv_progress);
        statusText = findViewById(R.id.tv_process_msg);

        errorLayout = findViewById(R.id.layoutErrorMsgs);
        TextView countText = findViewById(R.id.txtCounter);

        newImageButton = findViewById(R.id.button_newImage);


        animationLayout = findViewById(R.id.layout_anime_process);
        retryButton = findViewById(R.id.button_retry);

        newImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Retry reruns the whole load and upload through startLoading, which checks the network
        // again first.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoading();
            }
        });

    }

    /**
     * Expects saveResultImage to have set save_path already, because a File cannot be built from a
     * null path. The result is RESULT_OK only if the PNG really exists on disk.
     */
    protected void finishWithResult() {
        boolean result_return = getIntent().getBooleanExtra("result_return", false);
        if (result_return) {
            Intent i = new Intent();
            i.putExtra("path", save_path);
            i.putExtra("open_advance_edit", false);
            setResult(new File(save_path).exists() ? RESULT_OK : RESULT_CANCELED, i);
        }
        finish();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();


        // The save action acts only when all of these hold: it is the save item, a result was
        // requested, and the free limit allows it. A null resultBitmap makes it do nothing.
        if (id == R.id.action_save_ai && shouldShowSaveAction() && (COUNT < FREE_COUNTS || paid_user)) {
            if (resultBitmap != null) {
                progressDialog = new ProcessDialog(this);
                saveResultImage(resultBitmap);
            }
        }


        return super.onOptionsItemSelected(item);


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aicut);

        initViews();

        // The stored count must be loaded before the limit check below, which compares it with
        // FREE_COUNTS.
        loadUsageCountFromPrefs();

        FREE_COUNTS = getIntent().getIntExtra("total_count", 0);
        paid_user = getIntent().getBooleanExtra("paid_user", false);

        if (!paid_user) {
            // Example: total_count 3 with a stored count of 3 ends the activity at once with
            // RESULT_CANCELED; a stored count of 2 starts the load.
            if (COUNT >= FREE_COUNTS) {
                String text = "Sorry! Seems your free usage limit is completed";
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
                finish();
            } else {
                startLoading();
            }
        } else {

            startLoading();
        }


    }



    @Override
    protected void onDestroy() {

        // Stops the ticker so no more progress messages are posted after the views are gone.
        stopProgressTicker();


        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }


        // Frees the pixel memory of the preview or blended image, unless the save task already
        // recycled it.
        if (resultBitmap != null && !resultBitmap.isRecycled()) {
            resultBitmap.recycle();
        }

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        boolean result_return = getIntent().getBooleanExtra("result_return", false);
        // The menu and the save item exist only when a result was requested. Otherwise
        // optionsMenu_this stays null, and shouldShowSaveAction skips the visibility change.
        if (result_return) {
            optionsMenu_this = menu;
            getMenuInflater().inflate(R.menu.menu_aicut, menu);
             /* Initially hide the save action */
            MenuItem saveAction = optionsMenu_this.findItem(R.id.action_save_ai);
            saveAction.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    private void startLoading() {
        // Without a network it shows the network error and finishes instead of starting the task.
        if (NetworkChecker.isNetworkAvailable(this)) {
            retryButton.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);

            progressView.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);

            runImageTask(sourceURL);
        } else {
            showErrorToast(true);
        }
    }

    /**
     * On Honeycomb and later, execute() would run tasks one at a time on the serial executor.
     * executeOnExecutor puts each save task on the shared thread pool instead.
     */
    private void executeOnPool(AsyncTask<Void, Void, Void> task) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Prefers the count read through BitmapUtils and falls back to the Prefs launch count when
     * that value is missing, empty or not a number. Example: a stored "2" gives COUNT 2, and "abc"
     * makes parseInt throw so COUNT comes from Prefs.
     */
    protected final void loadUsageCountFromPrefs() {
        try {
            String storedCount = BitmapUtils.readStoredUsage(this);

            if (storedCount != null && !TextUtils.isEmpty(storedCount)) {
                COUNT = Integer.parseInt(storedCount);
            } else {
                COUNT = Prefs.getLaunchCount(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
            COUNT = Prefs.getLaunchCount(this);
        }
    }

    /**
     * Writes one bitmap to a PNG path in the background, optionally rotated first, and on the UI
     * thread finishes the activity with the result when a result was requested.
     */
    class SaveResultTask extends AsyncTask<Void, Void, Void> {
        Bitmap bitmap;
        String path;
        boolean rotate;

        public SaveResultTask(Bitmap bitmap, String path, boolean rotate) {

            this.bitmap = bitmap;
            this.path = path;
            this.rotate = rotate;

        }

        @Override
        protected Void doInBackground(Void... params) {
            // A bitmap recycled before the task runs is not written, but onPostExecute still runs
            // and counts the save.
            if (bitmap.isRecycled()) { return null;
            }
            // Every call shown passes false, so the bitmap is written unrotated.
            if (rotate) {
                bitmap = BitmapUtils.rotateBitmap(bitmap);
            }

            writeBitmapToFile(bitmap, path);
            System.gc();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            save_count++;

            boolean result_return = getIntent().getBooleanExtra("result_return", false);
            // Only the first finished save closes the dialog, hides the progress views, frees both
            // bitmaps and returns the result.
            if (save_count == 1) {

                if (result_return) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    progressView.setVisibility(View.GONE);
                    statusText.setVisibility(View.GONE);

                    if (resultBitmap != null && !resultBitmap.isRecycled()) {
                        resultBitmap.recycle();
                    }

                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }

                    finishWithResult();

                }

            }

        }
    }

    /**
     * Builds the save path and the temp path from one millisecond timestamp, so both files share
     * an id in the same folder. It then creates a .nomedia marker in the background and afterwards
     * starts SaveResultTask on the pool. The save path is set before any task runs, so
     * finishWithResult can read it.
     */
    private void saveResultImage(Bitmap bitmap) {

        String baseDirectory = CutPaths.create(this).advanceCutDir;
        new File(baseDirectory).mkdirs();
        long imgId = System.currentTimeMillis();
        save_path = baseDirectory + File.separator + imgId +  CutPaths.create(this).croppedSuffix + ".png";
        temp_path = baseDirectory + File.separator + imgId +  CutPaths.create(this).originalSuffix + ".png"; ;

        String pathForCUTFOLDER = CutPaths.create(this).cutDir;
        new File(pathForCUTFOLDER).mkdirs();

        // The cut-out name uses the same timestamp id, in the cutDir folder.
        String cutOutPath = pathForCUTFOLDER + File.separator + imgId +  CutPaths.create(this).trimmedSuffix + ".png";


        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                // Runs off the UI thread because it touches the file system. The save is queued
                // only after this finishes, so the marker exists before the PNG is written.
                createNoMediaFile();

                return null;
            }

            protected void onPostExecute(Void result) {


                if (bitmap.isRecycled() || bitmap == null) {
                } else {


                    boolean result_return = getIntent().getBooleanExtra("result_return", false);
                    if (result_return) {
                        // Both branches save the same bitmap to save_path; only the non-result
                        // branch also clears save_in_progess first.
                        executeOnPool(new SaveResultTask(bitmap, save_path, false));


                    } else {
                        save_in_progess = false;


                        executeOnPool(new SaveResultTask(bitmap, save_path, false));
                    }
                }

                super.onPostExecute(result);
            }

            ;
        }.execute();


    }

    /**
     * Opens the path, writes the bitmap as PNG and always closes the stream in finally. An open
     * failure is logged, so the caller gets no error and the file may be missing. PNG is lossless,
     * so the quality value 100 does not change the output.
     */
    private void writeBitmapToFile(Bitmap finalBitmap, String path) {
        FileOutputStream fOut = null;
        Uri outputFileUri = Uri.fromFile(new File(path));
        if (outputFileUri == null) return;
        try {
            fOut = new FileOutputStream(path);



            /*
            * Save as png
			*/
            finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);


        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            BitmapUtils.closeQuietly(fOut);
        }
    }

    /**
     * Creates a no media file to avoid showing up the cropped images in gallery
     */
    private void createNoMediaFile() {
        // The marker goes in advanceCutDir, the same folder as the saved PNG. It is created only
        // if it is absent, and a failure is only logged.
        String nomediaDirectory = CutPaths.create(this).advanceCutDir;
        new File(nomediaDirectory).mkdirs();
        File nomedia = new File(nomediaDirectory + File.separator + ".nomedia");
        if (!nomedia.exists()) {
            try {
                nomedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /*
     *   Unable to connect to Network, or server error
     */
    private void showErrorToast(boolean isNetworkIssue) {
        // A network problem shows two joined message strings. A server problem formats its message
        // with the background option that Prefs.getColorizeOption selects from the
        // background_options array.
        if (isNetworkIssue) {
            Toast.makeText(this, getString(R.string.txt_network_error1) + getString(R.string.txt_network_error2), Toast.LENGTH_LONG).show();
        } else {
            try {
                Toast.makeText(this, String.format(getString(R.string.txt_server_error1),
                        getResources().getStringArray(R.array.background_options)[Prefs.getColorizeOption(this)]), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Both cases return RESULT_CANCELED and close the screen, so the caller sees no result
        // path.
        setResult(RESULT_CANCELED);
        finish();
    }

    /*
     *  Server busy at this moment
	 */
    private void showServerBusyToast() {
        Toast.makeText(this, getString(R.string.txt_server_error_server_busy), Toast.LENGTH_LONG).show();
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Starts at most one ticker, only while the activity is alive. It fires every 250 ms from time
     * 0 and stops itself once both phases are done.
     */
    private void startProgressTicker() {
        if (progressScheduler == null && !isDestroyed()) {
            progressScheduler = Executors.newSingleThreadScheduledExecutor();
            progressScheduler.scheduleAtFixedRate(new Runnable() {

                @Override
                public void run() {
                    if (progress_c < maxProgress && animation_c <= 4000) {
                        // Compound assignment truncates back to int, so each tick adds 6. Stage 2
                        // runs 0, 6, 12 ... 96, then the seventeenth tick reaches 102 and is
                        // clamped to 100, after about 4.25 seconds.
                        progress_c += 6.25;
                        if (progress_c >= maxProgress) {
                            progress_c = maxProgress;
                        } else {
                            animation_c += 250;
                        }
                        if (progressHandler != null) {
                            Message message = new Message();
                            message.what = 5;
                            message.arg1 = progress_c;
                            progressHandler.sendMessage(message);
                        }
                    } else if (secondProgressValue < maxProgress * 0.80f && secondElapsedValue <= 4000) {
                        secondProgressValue += 6.25;
                        if (secondProgressValue >= maxProgress) {
                            secondProgressValue = maxProgress;
                        } else {
                            secondElapsedValue += 250;
                        }
                        if (progressHandler != null) {
                            Message message = new Message();
                            message.what = 6;
                            message.arg1 = secondProgressValue;
                            progressHandler.sendMessage(message);
                        }
                    } else {
                        stopProgressTicker();
                    }
                }
            }, 0, 250, TimeUnit.MILLISECONDS);
        }
    }

    private void stopProgressTicker() {
        if (progressScheduler != null && !progressScheduler.isShutdown()) {
            // Clearing the reference lets startProgressTicker create a new scheduler on the next
            // upload.
            progressScheduler.shutdown();
            progressScheduler = null;
        }
    }

    /**
     * Stops the ticker and zeroes both phase counters, so a later upload starts its animation from
     * 0.
     */
    private void resetProgressState() {


        stopProgressTicker();
        animation_c = 0;
        progress_c = 0;
        secondElapsedValue = 0;
        secondProgressValue = 0;
        if (progressController != null) {
            progressController.resetProgress();
        }
    };

    private void runImageTask(String url) {
        // Keeps the task so onDestroy can cancel it. Each retry replaces it with a new task.
        loadTask = new ProcessImageTask(this).execute(url);
    }

    /**
     * Does the load and upload off the UI thread and reports every outcome through
     * publishProgress. The state codes, and for upload progress a percentage, arrive in
     * onProgressUpdate on the UI thread. It holds a strong reference to the screen, whose fields
     * it reads and writes directly.
     */
    private static class ProcessImageTask extends AsyncTask<String, Integer, Void> {
        private static final int STATE_FAILURE = 111;
        private static final int STATE_PROCESSED = 121;
        private static final int STATE_BORDER_ADDED = 131;
        private static final int STATE_CANCELLED = 151;
        private static final int STATE_POST_LOADING = 100;

        private final AICutScreen screen;


        public ProcessImageTask(AICutScreen screen) {
            this.screen = screen;
        }

        @Override
        protected Void doInBackground(String... params) {
            String imageUrl = params[0];

            try {
                Bitmap bitmap = ImageLoader.loadBitmap(screen.getApplicationContext(), Uri.parse("file:///" + imageUrl), screen.img_width, screen.img_height);
                String advanceDirectory = CutPaths.create(screen).output3dDir;
                File file = new File(advanceDirectory);
                if (!file.exists()) {
                    file.mkdirs();
                }
                long imgId = System.currentTimeMillis();
                // The temp PNG goes in output3dDir under a timestamp name; it is the file that is
                // uploaded and later deleted.
                screen.temp_path = advanceDirectory + File.separator + imgId + CutPaths.create(screen).originalSuffix + ".png";
                if (bitmap != null) {
                    screen.writeBitmapToFile(bitmap, screen.temp_path);
                    // The loaded bitmap becomes the preview. STATE_BORDER_ADDED makes the UI
                    // thread add a 3 pixel black border and show it.
                    screen.resultBitmap = bitmap;
                    publishProgress(STATE_BORDER_ADDED);

                    // The three listeners feed progress, the result bytes or an error back into
                    // this task through the static publish helpers.
                    GrabcutUploader.postGrabcutImage(screen, new UploadErrorListener(this), new UploadResultListener(this),new UploadProgressListener(this), screen.temp_path);

                } else {
                    publishProgress(STATE_FAILURE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                publishProgress(STATE_FAILURE);

            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            // values[0] is always a state code. Only STATE_POST_LOADING carries a second value,
            // the upload percentage.
            switch (values[0]) {
                case STATE_FAILURE: {

                    if (screen.progressController != null) {
                        screen.progressController.hide();
                    }

                    cancel(true);
                    screen.showServerBusyToast();
                    break;
                }
                case STATE_POST_LOADING: {
                    // Example: an upload at 40 percent sets stage 1 to 40. At 100 the upload is
                    // complete, so the time-based ticker takes over stages 2 and 3 while the reply
                    // is awaited.
                    if (values[1] < 100) {
                        screen.progressController.updateProgress(values[1], 1);
                    } else if (values[1] >= 100) {
                        screen.startProgressTicker();
                    }

                    break;
                }
                case STATE_BORDER_ADDED:
                    screen.resultBitmap = BitmapUtils.addBorder(screen.resultBitmap, 3, Color.BLACK);
                    screen.resultImage.setImageBitmap(screen.resultBitmap);

                    break;
                // Completes stage 3 and clears the ticker. It then reloads the stored count before
                // saving and incrementing it, so the increment builds on the latest stored value.
                case STATE_PROCESSED:
                    screen.progressController.updateProgress(100, 3);
                    screen.progressController.hide();
                    screen.resetProgressState();
                    screen.loadUsageCountFromPrefs();
                    screen.saveResultImage(screen.resultBitmap);
                    screen.incrementUsageCount();
                    break;
                case STATE_CANCELLED:

                    if (screen.progressController != null) {
                        screen.progressController.hide();
                    }

                    cancel(true);
                    screen.showErrorToast(false);

                    break;


            }

            super.onProgressUpdate(values);
        }

        /**
         * These four helpers only forward to publishProgress. They give the nested listener
         * classes one place to hand their state codes to onProgressUpdate.
         */
        private static void publishProgressValue(ProcessImageTask task, Integer... values) {
            task.publishProgress(values);
        }

        private static void publishProcessed(ProcessImageTask task, Integer... values) {
            task.publishProgress(values);
        }

        private static void publishCancelled(ProcessImageTask task, Integer... values) {
            task.publishProgress(values);
        }

        private static void publishFailure(ProcessImageTask task, Integer... values) {
            task.publishProgress(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Built on the UI thread before doInBackground, so the progress and failure states can
            // use it.
            screen.progressController = new ProgressSteps(screen, screen.animationLayout, screen.paid_user);

        }

        private static final class UploadProgressListener implements MultipartRequest.ProgressListener {
            private final ProcessImageTask task;

            public UploadProgressListener(ProcessImageTask task) {
                this.task = task;
            }

            @Override
            public void onProgress(long progress, int percentage) {
                // percentage is forwarded with STATE_POST_LOADING; the byte count in progress is
                // not used.
                publishProgressValue(task, STATE_POST_LOADING, percentage);
            }
        }

        private static final class UploadResultListener implements Response.Listener<byte[]> {
            private final ProcessImageTask task;

            public UploadResultListener(ProcessImageTask task) {
                this.task = task;
            }

            @Override
            public void onResponse(byte[] result) {
                // The uploaded temp file is no longer needed once a reply arrives, so it is
                // removed before decoding.
                File file = new File(task.screen.temp_path);
                if (file.exists()) {
                    file.delete();
                }
                task.screen.resultBitmap = task.screen.decodeImage(task.screen, result, task.screen.sourceURL);
                if (task.screen.resultBitmap != null) {
                    // A usable blend leads to saving and counting, while a null one (blank,
                    // undecodable or missing background) shows the server error and finishes.
                    publishProcessed(task, STATE_PROCESSED);
                } else {
                    publishCancelled(task, STATE_CANCELLED);
                }


            }
        }

        private static final class UploadErrorListener implements Response.ErrorListener {
            private final ProcessImageTask task;

            public UploadErrorListener(ProcessImageTask task) {
                this.task = task;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Every upload error, of any kind, is reported the same way as a local load
                // failure.
                publishFailure(task, STATE_FAILURE);
            }
        }
    }

    /**
     * Decodes the returned bytes as the cut-out and loads the background from backgroundUrl with
     * the display's pixel size as bounds. The cut-out is scaled in FIT mode to the background's
     * size and drawn over it with BitmapUtils.blendBitmaps. A blank cut-out or a missing
     * background file yields null.
     */
    private Bitmap decodeImage(Context context, byte[] bytes, String backgroundUrl) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        try {
            Bitmap croppedBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

            Bitmap backgroundBitmap = BitmapUtils.loadScreenSizedBitmap(backgroundUrl, dm.widthPixels, dm.heightPixels);
            if (BitmapUtils.isBlank(croppedBitmap)) {
                return null;
            }

            Bitmap scaledBitmap = BitmapScaler.fitInto(croppedBitmap, backgroundBitmap.getWidth(), backgroundBitmap.getHeight(), BitmapScaler.ScaleMode.FIT);
            // The scaled bitmap is copied to a mutable ARGB_8888 bitmap when needed, so it keeps
            // an alpha channel and can be changed during blending.
            if (!scaledBitmap.isMutable()) {
                scaledBitmap = scaledBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }

            return BitmapUtils.blendBitmaps(backgroundBitmap, scaledBitmap, backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Stage 3 ticker state: the reported value and its elapsed milliseconds, with the same
     * 6-per-tick and 250 ms steps as stage 2.
     */
    private int secondProgressValue = 0;
    private int secondElapsedValue = 0;

    /**
     * Adds one only while below FREE_COUNTS, so the count never passes the limit: COUNT 2 with
     * FREE_COUNTS 3 becomes 3, while a paid user at 5 stays at 5. The value is then written to
     * both stores that loadUsageCountFromPrefs reads.
     */
    private void incrementUsageCount() {
        if (COUNT < FREE_COUNTS)
            COUNT = COUNT + 1;
        Prefs.setLaunchCount(this, COUNT);
        BitmapUtils.storeUsageCount(this, "" + COUNT);
    }


}
