/*
 * Hosts the editor for one photo. It sends SharedBitmaps.frameBitmap through AnimeSaveTask, caches
 * the returned anime image in BitmapCache, and offers four views of it: plain anime, sticker
 * maker, person and background, the last three combining the anime image with an AI-cut image
 * returned by AICutScreen. Text bubbles, SVG stickers and freehand drawing are layered on the
 * StickerView. Saving writes either a still image or twenty captured JPEG frames that are encoded
 * into a GIF. The three mode flags record the active view, and the finished AI cut and the
 * purchase acknowledgement re-enter the click handler that matches the set flag.
 */
package com.km.animeapp;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.image.AppPrefs;
import app.image.BackgroundRepository;
import app.image.BitmapCache;
import app.image.ColorPalette;
import app.image.ColorPaletteBuilder;
import app.image.DirectoryHelper;
import app.image.FileDownloader;
import app.image.GifEncoder;
import app.image.MediaType;
import app.image.ProcessDialog;
import app.image.SaveImageTask;
import app.image.Template;

import bubble.TextLayout;
import bubble.TextPathBuilder;

import billing.BillingManager;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.km.aicut.AICutScreen;
import com.km.aicut.utils.BitmapUtils;
import com.km.animeapp.stickerview.StickerController.StickerAction;
import com.km.animeapp.stickerview.StickerView;
import com.km.animeapp.svgstickers.SvgArtSelectionScreen;
import com.km.animeapp.textcallout.SpeechCallOutBubbleScreen;
import com.km.animeapp.views.ColorPaletteSeekBar;
import com.km.inapppurchase.InAppPurchaseOptionScreen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.photo.AnimeSaveTask;
import app.imagecut.ProgressSteps;

import ads.AdManager;
import adapters.StickerListAdapter;
import app.imagecut.NetworkChecker;
import callback.ColorPickCallback;
import shared.SharedBitmaps;
import sticker.ImageSticker;
import sticker.TextSticker;

/**
 * Acts as the StickerView listener for edit, delete and drag callbacks and as the Play Billing
 * listener for purchase updates and acknowledgements; setupBilling registers it on the billing
 * client.
 */
public class EditFilteredScreen extends AppCompatActivity implements StickerView.ActionListener,
        PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {
    static {
        // Lets AppCompat load vector drawables from resources on older platform versions; the
        // static block runs before any view of this class is inflated.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Sent to AICutScreen as the "total_count" extra and not read anywhere else here.
     */
    private final int total_count = 3;
    /**
     * Set when a successful purchase update carries at least one purchase;
     * onAcknowledgePurchaseResponse then treats a failed acknowledgement as success.
     */
    public boolean purchaseCompleted;
    public StickerView stickerView;
    public ImageView animeButton;
    public ImageView animatedCrownBadge;
    public ImageView personCrownBadge;
    public ImageView bgCrownBadge;
    public LinearLayout drawingToolContainer;
    public LinearLayout adjustLayout;
    public SeekBar brushSizeBar;
    /**
     * Text size in pixels for bubble rendering; onCreate starts it at 24sp converted to pixels,
     * and the size slider later sets raw slider values.
     */
    public float textSize;
    /**
     * Text used by every bubble render. The dialog's OK button overwrites it, so re-rendering any
     * text sticker draws the most recent text entered.
     */
    public String bubbleText;
    public TextSticker selectedTextSticker;
    public ImageSticker selectedImageSticker;
    /**
     * Count of completed processing runs, loaded in onCreate and increased only after a run
     * succeeds.
     */
    public int usageCount;
    /**
     * Path returned by AnimeSaveTask and passed to AICutScreen as the image to cut.
     */
    public String originalImagePath;
    /**
     * At most one of these three flags is true, and all false means the plain anime view. Each
     * mode handler sets them before its purchase and cache checks, so a return from purchase or AI
     * cut can re-enter the same mode.
     */
    public boolean stickerMakerMode;
    public boolean personMode;
    public boolean backgroundMode;
    public ImageView stickerMakerButton;
    public ImageView backgroundButton;
    public ImageView personButton;
    public View colorsView;
    /**
     * Last swatch picked in the color row, also pushed to the sticker view as its draw color.
     */
    public int brushColor;
    /**
     * Only GIF output is produced: GifCreateTask skips encoding and sharing for any other value.
     */
    public MediaType mediaType = MediaType.GIF;
    /**
     * Response code of the latest purchase update, sent with the server log after acknowledgement.
     */
    public int billingResponseCode;
    public BillingClient billingClient;
    /**
     * Bubble template URL chosen in the callout screen; used when a text sticker has to be created
     * rather than re-rendered.
     */
    public String selectedUrl;

    // progress handlers
    public ScheduledExecutorService progressExecutor = null;
    /**
     * Timer-driven percentages for steps 2 and 3 of the progress display and the milliseconds each
     * has run; resetState zeroes all four.
     */
    public int primaryProgress;
    public int maxProgress = 100;
    public int secondaryProgress;
    public int primaryElapsed;
    public int secondaryElapsed;

    /**
     * Main-thread receiver for timer ticks: what 5 carries the step 2 percentage in arg1 and what
     * 6 the step 3 percentage. Messages are dropped while animationController is null.
     */
    public Handler progressHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 5:
                    if (animationController != null) {
                        animationController.updateProgress(msg.arg1, 2);
                    }
                    break;

                case 6:
                    if (animationController != null) {
                        animationController.updateProgress(msg.arg1, 3);
                    }
                    break;
            }
            return true;
        }
    });
    public LinearLayout animeProcessLayout;
    public ProgressSteps animationController;
    /**
     * Drives GIF capture on the main thread: message n from 0 to 19 snapshots the view as frame n
     * and schedules n + 1 after 100 ms, and message 20 starts encoding.
     */
    public Handler frameHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Frame indices match the files 0.jpg to 19.jpg that createGifFromFrames reads back in
            // order.
            if (msg.what < 20) {
                saveFrame(msg.what);
                frameHandler.sendEmptyMessageDelayed(msg.what + 1, 100);
            } else {
                new GifCreateTask().execute();
            }
            return false;
        }
    });
    /**
     * Shown while frames are captured and encoded and dismissed in GifCreateTask.onPostExecute.
     */
    public ProcessDialog gifProgressDialog;
    /**
     * Non-null after an encode means the GIF was started; gifUri is the MediaStore or FileProvider
     * URI handed to the share screen.
     */
    public String gifPath;
    public File gifFile;
    public Uri gifUri;
    /**
     * Bracket one GIF save, for the elapsed time logged after encoding.
     */
    public long startTime;
    public long endTime;
    public LinearLayout animatedBgLayout;
    public RecyclerView bgRecyclerView;
    /**
     * Background template for sticker-maker mode; its name is both the download URL suffix and the
     * cache file name, and setupStickerList sets it to the first entry.
     */
    public Template selectedStickerItem;
    public BitmapCache bitmapCache;
    public ProgressDialog progressDialog;
    /**
     * Working folder for captured frames under app-specific external pictures; it is emptied at
     * start-up and after each GIF is shared, so indices always start from 0.
     */
    public File framesDir;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_filtered_screen);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_arrow_svg);
        getSupportActionBar().setTitle("");
        bitmapCache = BitmapCache.getInstance();

        this.framesDir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator + "frames");
        // Removes frames left by an earlier session; on a missing folder isDirectory is false and
        // delete just returns false.
        deleteRecursively(framesDir);

        // 24sp in pixels, for example 72 px at a scale density of 3.
        textSize = spToPx(24, getResources());

        bubbleText = getString(R.string.demo_bubble_text);

        // Must run before processing starts, because the processing callbacks and mode handlers
        // use the views it looks up.
        setupViews();
        Bundle b = getIntent().getExtras();
        if (b != null) {
            b.getString("url");
        }

        // Connects billing before the usage gate, since a result for request 104 uses
        // billingClient.
        setupBilling();
        loadUsageCount();
        boolean isPurchased = BillingManager.isPurchased(getBaseContext());
        // The count is compared before this run is counted: with an allowed total of 3, a count of
        // 3 still processes and becomes 4, while a count of 4 opens the purchase screen. After a
        // purchase is acknowledged, onAnimeClick finds no cached anime image and starts
        // processing.
        if (usageCount > AppPrefs.getAnimeTotal(this) && !isPurchased) {
            startActivityForResult(new Intent(this, InAppPurchaseOptionScreen.class), 104);
        } else {
            startAnimeProcessing();
        }
        if (AdManager.shouldShowAd(getApplication())) {
            AdManager.showAd(this);
        }
    }

    /**
     * Starts the timer only if none is running; a second call while one runs does nothing. Each
     * 250 ms tick advances step 2 until it is full, then step 3, and the timer stops itself once
     * step 3 passes 80 percent.
     */
    public final void startProgressTimer() {
        if (progressExecutor == null) {
            progressExecutor = Executors.newSingleThreadScheduledExecutor();
            // Start progress updater (runs every 250ms)
            progressExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // The lock keeps a tick from running while resetState zeroes the fields, and
                    // a tick that waited for it after the timer was stopped does nothing.
                    synchronized (EditFilteredScreen.this) {
                        if (progressExecutor == null) {
                            return;
                        }
                        if (primaryProgress < maxProgress && primaryElapsed <= 4000) {
                            // The int += 6.25 truncates, so each tick adds 6: step 2 goes 0, 6,
                            // ... 96 over 16 ticks with 4000 ms counted, a 17th tick gives 102
                            // clamped to 100, and the next tick moves on to step 3.
                            primaryProgress += 6.25;
                            if (primaryProgress >= maxProgress) {
                                primaryProgress = maxProgress; // Don't exceed 100
                            } else {
                                // Elapsed time is not counted on the clamping tick, so
                                // primaryElapsed stays at 4000.
                                primaryElapsed += 250;
                            }
                            if (progressHandler != null) {
                                Message msg = new Message();
                                msg.what = 5;
                                msg.arg1 = primaryProgress;
                                progressHandler.sendMessage(msg);
                            }
                        } else if (secondaryProgress < maxProgress * 0.8f && secondaryElapsed <= 4000) {
                            secondaryProgress += 6.25;
                            if (secondaryProgress >= maxProgress) {
                                secondaryProgress = maxProgress; // Don't exceed 100
                            } else {
                                secondaryElapsed += 250;
                            }

                            if (progressHandler != null) {
                                Message msg = new Message();
                                msg.what = 6;
                                msg.arg1 = secondaryProgress;
                                progressHandler.sendMessage(msg);
                            }
                        } else {
                            // Calls the synchronized stop while already holding the same monitor,
                            // which Java allows because monitors are reentrant.
                            stopProgressTimer();
                        }
                    }
                }
            }, 0, 250, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Uses shutdown rather than cancelling, so a running tick finishes; nulling the field lets a
     * later startProgressTimer create a new executor.
     */
    public final synchronized void stopProgressTimer() {
        if (progressExecutor != null && !progressExecutor.isShutdown()) {
            progressExecutor.shutdown();
            progressExecutor = null;
        }
    }

    /**
     * Writes the new count to both AppPrefs and the BitmapUtils string store; loadUsageCount reads
     * the string first and falls back to AppPrefs.
     */
    public final void saveUsageCount() {
        usageCount++;
        AppPrefs.setTotalAnimeCount(this, usageCount);
        BitmapUtils.saveString(this, usageCount + "");
    }

    /**
     * With no sticker selected this adds a new bubble from selectedUrl instead. Otherwise the text
     * is set at once and the bitmap is re-rendered off the main thread, because renderBubbleBitmap
     * blocks on Glide; the view shows the old bitmap until onPostExecute swaps the new one in, and
     * a null render keeps the old one.
     */
    public final void updateTextSticker(final TextSticker textSitcker) {
        if (textSitcker == null) {
            addTextSticker(selectedUrl);
        } else {
            textSitcker.setText(bubbleText);
            new AsyncTask<Void, Void, Bitmap>() {

                @Override
                public Bitmap doInBackground(Void... voids) {
                    return renderBubbleBitmap(textSitcker.getUrl());
                }

                @Override
                public void onPostExecute(Bitmap bitmap) {
                    super.onPostExecute(bitmap);
                    if (bitmap != null) {
                        textSitcker.setBitmap(bitmap);
                        stickerView.postInvalidate();
                    }
                }
            }.execute();
            stickerView.postInvalidate();
            adjustLayout.setVisibility(View.VISIBLE);
        }
    }

    public final void startAnimeProcessing() {
        // Without a network the screen toasts and finishes, as there is no anime image to show.
        if (NetworkChecker.isNetworkAvailable(this)) {
            new AnimeSaveTask(this, SharedBitmaps.frameBitmap, new AnimeSaveTask.AnimeSaveListener() {
                @Override
                public void onStart() {
                    // Built at the start of each run, with the purchase state read at that moment.
                    animationController = new ProgressSteps(EditFilteredScreen.this, animeProcessLayout, BillingManager.isPurchased(EditFilteredScreen.this));
                }

                @Override
                public void onSaved(Bitmap animeBitmap, String originalImagePath) {
                    // The timer never takes step 3 past 84, so completion forces it to 100 before
                    // hiding.
                    animationController.updateProgress(100, 3);
                    animationController.hide();
                    // Stops the timer and zeroes its counters so a later run starts both timed
                    // steps from 0.
                    resetState();
                    // Counted only on success; an error finishes the screen without counting.
                    saveUsageCount();
                    bitmapCache.put(BitmapCache.animeSuffix, animeBitmap);
                    EditFilteredScreen.this.originalImagePath = originalImagePath;
                    // Returns to the mode chosen before processing; with no mode flag set, the
                    // plain anime view is shown.
                    if (stickerMakerMode) {
                        onStickerMakerClick(null);
                    } else if (personMode) {
                        onPersonAnimeClick(null);
                    } else if (backgroundMode) {
                        onBackgroundAnimeClick(null);
                    } else {
                        onAnimeClick(null);
                    }
                }

                @Override
                public void onProgress(int value) {
                    // The task reports step 1 directly, and its final 100 hands steps 2 and 3 over
                    // to the timer.
                    if (value < 100) {
                        animationController.updateProgress(value, 1);
                    } else {
                        startProgressTimer();
                    }
                }

                @Override
                public void onError(int val) {
                    Toast.makeText(EditFilteredScreen.this, getString(R.string.txt_server_error), Toast.LENGTH_LONG).show();
                    if (animationController != null) {
                        animationController.hide();
                    }
                    // Any conversion error ends the screen.
                    finish();
                }
            }).execute();
        } else {
            Toast.makeText(EditFilteredScreen.this, getString(R.string.txt_network_error), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Encodes every saved "<n>.jpg" frame into one GIF and publishes it to the shared gallery.
     * gifPath is left null when there is nothing to encode or the output cannot be opened, and
     * GifCreateTask treats that as failure.
     */
    public final void createGifFromFrames() {
        GifEncoder gifEncoder = new GifEncoder();
        // The same delay is used for every frame.
        gifEncoder.setFrameDelay(10);

        File imgFld = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator + "frames");
        if (!imgFld.exists() || imgFld.list() == null || imgFld.list().length == 0) {
            gifPath = null;
            return;
        }

        // The folder and full file path are used below Android Q; on Q and later only gifFile's
        // name is used and MediaStore places the file under DCIM and the app name.
        final File myDir = new File(DirectoryHelper.getCameraDirectory() + File.separator +
                getString(R.string.app_name));

        if (!myDir.exists()) {
            myDir.mkdirs();
        }

        // Timestamped name, such as <app name>_<millis>.gif, so repeated saves do not overwrite
        // each other.
        gifFile = new File(myDir, getString(R.string.app_name) + "_" + System.currentTimeMillis() + ".gif");

        Uri uri;
        OutputStream os = null;
        try {
            // Q and later insert a MediaStore row with a relative DCIM path and write through its
            // content URI; earlier versions write the file directly, register its path in
            // MediaStore and share it through the <package>.fileProvider authority.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, gifFile.getName());
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/gif");
                contentValues.put(MediaStore.MediaColumns.ALBUM, getString(R.string.app_name));
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + getString(R.string.app_name));
                uri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues);
                gifUri = uri;
                os = resolver.openOutputStream(uri);
            } else {
                os = new FileOutputStream(gifFile);
                final ContentValues image = new ContentValues();
                image.put(MediaStore.Images.Media.DATA, gifFile.getPath());
                image.put(MediaStore.Images.Media.DATE_TAKEN, gifFile.lastModified());
                getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
                gifUri = FileProvider.getUriForFile(this,
                        getPackageName() + ".fileProvider",
                        gifFile);
            }
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }

        try {
            gifEncoder.start(os, -1, -1);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            gifPath = null;
            return;
        } catch (Exception e) {
            e.printStackTrace();
            gifPath = null;
            return;
        }
        // Set once the encoder has started and before any frame is added, so an exception while
        // adding frames is only logged and the GIF is still reported as created.
        gifPath = gifFile.getAbsolutePath();
        try {
            String fileStorage = imgFld.getAbsolutePath();
            // Frames are read by index, 0.jpg up to count − 1, rather than in listing order, so
            // the GIF follows capture order even though File.list gives no order.
            for (int i = 0; i < imgFld.list().length; i++) {
                Bitmap bitmap = BitmapFactory.decodeFile(fileStorage + File.separator + i + ".jpg");
                gifEncoder.addFrame(os, bitmap);

                // Each decoded frame is freed right after encoding, so only one full-size frame is
                // held at a time.
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }

            gifEncoder.finish(os);
            Log.e("km", "animation created at:" + gifFile.getAbsolutePath());
            // Tells observers of gifUri that new content is there.
            getContentResolver().notifyChange(gifUri, null);
        } catch (Exception e) {
            Log.e("km", "IO", e);
        }
    }

    /**
     * Decodes an image file at a power-of-two reduction no smaller than the display's shorter
     * side, then applies its EXIF rotation.
     */
    public final Bitmap loadScaledBitmap(String path) throws FileNotFoundException {
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        File file = new File(path);
        BitmapFactory.Options o = new BitmapFactory.Options();
        // First pass reads only the dimensions into o; no pixels are allocated.
        o.inJustDecodeBounds = true;
        FileInputStream in = new FileInputStream(file);
        BitmapFactory.decodeStream(in, null, o);
        BitmapUtils.closeQuietly(in);

        int rotate = 0;
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Other EXIF orientations, including flips, stay unrotated, and a failed EXIF read
            // also leaves 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }
            new StringBuilder().append("Angle =").append(rotate);
        } catch (IOException e) {
        }

        // Halves while both halves stay at least the shorter display side: a 4000x3000 image on a
        // 1080x2340 display halves once to 2000x1500 with scale 2 and stops, because 1000 < 1080.
        int size = width < height ? width : height;
        int widthTemp = o.outWidth;
        int heightTemp = o.outHeight;
        int scale = 1;
        while (true) {
            if (widthTemp / 2 < size || heightTemp / 2 < size) {
                break;
            }
            widthTemp /= 2;
            heightTemp /= 2;
            scale *= 2;
        }
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        in = new FileInputStream(file);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, o2);
        BitmapUtils.closeQuietly(in);
        if (rotate != 0) {
            Matrix mat = new Matrix();
            mat.postRotate(rotate);
            // Rotation makes a new bitmap, and the unrotated one is recycled.
            Bitmap tmpBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(), mat, true);
            bitmap.recycle();
            bitmap = tmpBitmap;
        }
        return bitmap;
    }

    /**
     * The sticker view's edit callback. Tapping an editable text sticker opens
     * the text dialog and swaps the bottom bar for the size controls. A non-editable image sticker
     * is ignored.
     */
    @Override
    public void onStickerEdit(Object object, boolean isInteractive) {
        if (isInteractive && object instanceof ImageSticker && !((ImageSticker) object).isEditable()) {
            return;
        }
        if (isInteractive && object instanceof TextSticker && ((TextSticker) object).isEditable()) {
            selectedTextSticker = (TextSticker) object;
            showTextEditDialog(selectedUrl, (TextSticker) object);
            // The bottom bar stays hidden until the OK or Cancel button of the size controls
            // brings it back.
            findViewById(R.id.bottom_bar_features).setVisibility(View.GONE);
            adjustLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The delete callback shows a delete menu. Non-editable stickers never show it, and index
     * 0 of items is the only action.
     */
    @Override
    public void onStickerDelete(Object object, boolean isInteractive) {
        if (isInteractive) {
            if (object instanceof ImageSticker && !((ImageSticker) object).isEditable()) {
                return;
            }
            if (object instanceof TextSticker && !((TextSticker) object).isEditable()) {
                return;
            }
            final String[] items = {"Delete"};
            if (object != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            stickerView.removeSticker(object);
                            stickerView.invalidate();
                        }
                    }
                });

                builder.create().show();
            }
        }
    }

    /**
     * Border visibility follows the touched sticker: a touched non-editable sticker shows its
     * border, every other sticker hides it, and a touched editable sticker keeps its border as it
     * was. A null sticker hides all borders.
     */
    @Override
    public void onStickerDrag(Object sticker, StickerAction action) {
        if (sticker != null) {
            for (int i = 0; i < stickerView.getImages().size(); i++) {
                if (sticker == stickerView.getImages().get(i)) {
                    if (sticker instanceof ImageSticker) {
                        if (!((ImageSticker) sticker).isEditable()) {
                            ((ImageSticker) sticker).setBorderVisible(true);
                            stickerView.invalidate();
                            // Skips the TextSticker check, which cannot match an ImageSticker.
                            continue;
                        }
                    }
                    if (sticker instanceof TextSticker) {
                        if (!((TextSticker) sticker).isEditable()) {
                            ((TextSticker) sticker).setBorderVisible(true);
                            stickerView.invalidate();
                        }
                    }
                } else if (stickerView.getImages().get(i) instanceof ImageSticker) {
                    ((ImageSticker) stickerView.getImages().get(i)).setBorderVisible(false);
                    stickerView.invalidate();
                } else if (stickerView.getImages().get(i) instanceof TextSticker) {
                    ((TextSticker) stickerView.getImages().get(i)).setBorderVisible(false);
                    stickerView.invalidate();
                }
            }
        } else {
            for (int i = 0; i < stickerView.getImages().size(); i++) {
                if (stickerView.getImages().get(i) instanceof ImageSticker) {
                    ((ImageSticker) stickerView.getImages().get(i)).setBorderVisible(false);
                    stickerView.invalidate();
                } else if (stickerView.getImages().get(i) instanceof TextSticker) {
                    ((TextSticker) stickerView.getImages().get(i)).setBorderVisible(false);
                    stickerView.invalidate();
                }
            }
        }
    }

    /**
     * Downloads the template into the app cache and re-enters sticker-maker mode once the file
     * exists; a failed download shows a server error and leaves the mode flag set.
     */
    public final void downloadStickerFile(final Template stickerItem) {
        new AsyncTask<Void, Integer, Boolean>() {

            @Override
            public Boolean doInBackground(Void... voids) {
                // FileDownloader reports progress on the worker thread, and the helper forwards it
                // through publishProgress so the dialog is updated on the main thread.
                return FileDownloader.downloadFile(BackgroundRepository.BASE_URL + stickerItem.getName(), EditFilteredScreen.this,
                        progress -> publishProgressValue(progress));
            }

            @Override
            public void onPreExecute() {
                progressDialog = new ProgressDialog(EditFilteredScreen.this);
                progressDialog.setMessage("Downloading...");
                // Indeterminate until the first progress value arrives, then a 0 to 100 bar.
                progressDialog.setIndeterminate(true);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(false);
                progressDialog.show();
                super.onPreExecute();
            }

            private void publishProgressValue(int progress) {
                publishProgress(progress);
            }

            @Override
            public void onPostExecute(Boolean result) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (result) {
                    // The file now exists, so this call passes the download branch and reaches the
                    // purchase check.
                    onStickerMakerClick(null);
                } else {
                    Toast.makeText(EditFilteredScreen.this, getString(R.string.txt_server_error), Toast.LENGTH_SHORT).show();
                }
                super.onPostExecute(result);
            }

            @Override
            public void onProgressUpdate(Integer... values) {
                progressDialog.setIndeterminate(false);
                progressDialog.setMax(100);
                progressDialog.setProgress(values[0]);
                super.onProgressUpdate(values);
            }
        }.execute();
    }

    /**
     * Truncates to int: 24sp at a scale density of 2.75 gives 66 px.
     */
    public int spToPx(float sp, Resources resources) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resources.getDisplayMetrics());
    }

    /**
     * Truncates to int: 48dp at a density of 3 gives 144 px.
     */
    public int dpToPx(float dp, Resources resources) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    /**
     * Draws bubbleText into the bubble image at url. The text area is the bounds of a path picked
     * by the file name without ".png", for example "bubble3" for a URL ending in bubble3.png.
     * Returns null if the load is interrupted or fails; Glide's get blocks, so callers run it from
     * doInBackground.
     */
    public final Bitmap renderBubbleBitmap(String url) {

        try {
            Bitmap bubbleBitmap = Glide.with(this).asBitmap().load(url).submit().get();
            // Copies into a new ARGB_8888 bitmap so the canvas can draw on it whatever bitmap
            // Glide returns.
            Bitmap result = Bitmap.createBitmap(bubbleBitmap.getWidth(), bubbleBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(bubbleBitmap, 0, 0, null);
            RectF rectF = new RectF();
            Path path = TextPathBuilder.buildPath(url.substring(url.lastIndexOf("/") + 1).replace(".png", ""));
            path.computeBounds(rectF, true);
            String text = bubbleText;
            TextPaint textPaint = new TextPaint();
            textPaint.setColor(Color.BLACK);
            textPaint.setTextSize(textSize);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            // Wraps at the text area's width and centers each line horizontally.
            StaticLayout staticLayout = new StaticLayout(text, textPaint, (int) rectF.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, true);

            canvas.save();
            float lineHeight = measureTextHeight(text, textPaint);

            int textLines = staticLayout.getLineCount();
            // lineHeight is the tight glyph height of the whole text as one line, so the block
            // height is an estimate: 3 lines of 30 px in an area centered at y = 200 start at y =
            // 155.
            float textHeight = textLines * lineHeight;
            float y = (rectF.centerY() - textHeight / 2);

            // When the wrapped text is taller than the area, TextLayout fits it into the area's
            // width and height from its top-left corner instead of centering.
            if (staticLayout.getHeight() > rectF.height()) {
                Paint paint = new Paint();
                paint.setColor(Color.BLACK);
                paint.setTextSize(textSize);
                paint.setDither(true);
                TextLayout textLayout = new TextLayout(paint);
                textLayout.layoutText(text, (int) rectF.width(), (int) rectF.height());
                textLayout.draw(canvas, (int) rectF.left, (int) rectF.top);
                canvas.restore();
            } else {
                // Fitting text is placed at the area's left edge and centered vertically, with
                // horizontal centering left to the layout.
                canvas.translate(rectF.left, y);
                staticLayout.draw(canvas);
            }
            return result;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Height of the tight bounds of the glyphs actually drawn, so text without descenders measures
     * shorter than text with them.
     */
    public final float measureTextHeight(String text, Paint textPaint) {
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.height();
    }

    /**
     * Each color picked on the slider rebuilds the swatch row from a palette derived from it; only
     * tapping a swatch changes the brush color.
     */
    public final void setupColorSlider() {
        ColorPaletteSeekBar seekBar = findViewById(R.id.colorSlider);
        seekBar.setOnColorChangeListener(new ColorPaletteSeekBar.ColorChangeListener() {
            @Override
            public void onColorChanged(int x_hsv, int y_hsv, int selectedColor) {
                final int[] colors = ColorPalette.paletteOf(selectedColor);
                LinearLayout itemsLayout = colorsView.findViewById(R.id.layout_items);
                ColorPaletteBuilder.populate(EditFilteredScreen.this, itemsLayout, new ColorPickCallback() {
                    @Override
                    public void onColorPicked(int color) {
                        brushColor = color;
                        stickerView.setDrawColor(brushColor);
                        stickerView.invalidate();
                    }
                }, colors);
            }
        });
    }

    /**
     * Looks up views and wires their listeners; crown badges are hidden for purchased users.
     */
    public final void setupViews() {
        stickerView = findViewById(R.id.cartoonEditorView);
        stickerView.setOnActionListener(this);

        animeProcessLayout = findViewById(R.id.layout_anime_process);

        animeButton = findViewById(R.id.image_anime);
        stickerMakerButton = findViewById(R.id.image_sticker_maker);
        personButton = findViewById(R.id.image_person);
        backgroundButton = findViewById(R.id.image_bg);
        animatedCrownBadge = findViewById(R.id.image_animated_crown);
        personCrownBadge = findViewById(R.id.image_person_crown);
        bgCrownBadge = findViewById(R.id.image_bg_crown);
        if (BillingManager.isPurchased(this)) {
            personCrownBadge.setVisibility(View.GONE);
            bgCrownBadge.setVisibility(View.GONE);
            animatedCrownBadge.setVisibility(View.GONE);
        }

        // Starts with the normal sticker-maker icon.
        updateStickerMakerIcon(false);

        animatedBgLayout = findViewById(R.id.layout_animated_bg);
        bgRecyclerView = findViewById(R.id.recycler_view_anime_bg);

        // The template strip shows only in sticker-maker mode.
        animatedBgLayout.setVisibility(View.GONE);

        drawingToolContainer = findViewById(R.id.drawing_tool_container);
        adjustLayout = findViewById(R.id.layout_adjust);
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Applies the current size to the selected sticker, or adds a new one if none is
                // selected, then restores the bottom bar.
                updateTextSticker(selectedTextSticker);
                adjustLayout.setVisibility(View.GONE);
                findViewById(R.id.bottom_bar_features).setVisibility(View.VISIBLE);
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel still re-renders, at a fixed size of 24 rather than the size used before.
                textSize = 24;
                updateTextSticker(selectedTextSticker);
                adjustLayout.setVisibility(View.GONE);
                findViewById(R.id.bottom_bar_features).setVisibility(View.VISIBLE);
            }
        });
        ((SeekBar) findViewById(R.id.seekbar_textSize)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Values below 1 become 4 so text is never rendered at size 0; every change
                // re-renders, repeating the Glide load.
                if (progress < 1) {
                    textSize = 4.0f;
                } else {
                    textSize = progress;
                }
                updateTextSticker(selectedTextSticker);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        colorsView = findViewById(R.id.view_colors);
        setupColorSlider();
        brushSizeBar = findViewById(R.id.seekbar_size);
        brushSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The slider position is passed as the brush size directly.
                stickerView.setBrushSize(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Defaults: brush size 20 and the color saved in AppPrefs.
        stickerView.setBrushSize(20);
        stickerView.setDrawColor(AppPrefs.getColor(this));

        // Needs bgRecyclerView, so it runs after that view is looked up.
        setupStickerList();
    }

    public void setupBilling() {
        // The payload names this screen; onAcknowledgePurchaseResponse ignores acknowledgements
        // whose payload names another screen.
        BillingManager.developerPayload = EditFilteredScreen.class.getSimpleName();
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    public final boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public final void openTextCallout() {
        // The chosen bubble URL comes back as request 304.
        startActivityForResult(new Intent(this, SpeechCallOutBubbleScreen.class), 304);
    }

    /**
     * Request codes: 104 is the purchase screen, 583 AI cut, 303 SVG stickers and 304 text
     * callout.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results with data are handled here; cancels are handled below and any other
        // outcome is ignored.
        if (data != null && resultCode == RESULT_OK) {
            if (requestCode != 104) {
                if (requestCode == 583) {
                    // The cut image is scaled to the display and cached, then the active premium
                    // mode is re-entered; the plain anime view is not refreshed.
                    final String path = data.getStringExtra("path");
                    if (path != null) {
                        try {
                            bitmapCache.put(BitmapCache.aiCutSuffix,
                                    loadScaledBitmap(path));
                            if (stickerMakerMode) {
                                onStickerMakerClick(null);
                            } else if (backgroundMode) {
                                onBackgroundAnimeClick(null);
                            } else if (personMode) {
                                onPersonAnimeClick(null);
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (requestCode == 303) {
                    ArrayList<String> fileList = data.getStringArrayListExtra("StickerpathList");
                    if (isNetworkAvailable()) {
                        if (fileList != null) {
                            // Uses the thread pool so loading is not queued behind tasks on the
                            // serial executor.
                            new StickerLoadTask(fileList).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            // A single "url" extra is wrapped in a list when no path list is
                            // returned.
                            ArrayList<String> fileList1 = new ArrayList<>();
                            fileList1.add(data.getStringExtra("url"));
                            new StickerLoadTask(fileList1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    } else {
                        Toast.makeText(EditFilteredScreen.this, getString(R.string.__gallery_msg_check_internet_connection), Toast.LENGTH_SHORT).show();
                    }
                } else if (requestCode == 304) {
                    if (isNetworkAvailable()) {
                        // Opens the dialog for a new sticker; the URL stays in selectedUrl for
                        // later re-creations.
                        showTextEditDialog(selectedUrl = data.getStringExtra("url"), null);
                    } else {
                        Toast.makeText(EditFilteredScreen.this, getString(R.string.__gallery_msg_check_internet_connection), Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                String gotoSubscription = data.getStringExtra("purcaseType");
                if (gotoSubscription == null) {
                    // A missing purchase type falls back to the yearly subscription product ID.
                    gotoSubscription = "anime.subscription.yearly";
                }
                // "restore_click" checks existing purchases instead of starting a new purchase
                // flow.
                if (gotoSubscription.equals("restore_click")) {
                    BillingManager.checkAlreadyPurchased(billingClient, this, this);
                } else {
                    BillingManager.launchPurchaseFlow(billingClient, this, gotoSubscription);
                }
            }
        } else if (resultCode == RESULT_CANCELED) {
            // A cancelled AI cut shows a server error; a cancelled purchase screen closes the
            // editor whichever call opened it.
            if (requestCode == 583) {
                Toast.makeText(EditFilteredScreen.this, getString(R.string.txt_server_error), Toast.LENGTH_SHORT).show();
            } else if (requestCode == 104) {
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_cartoon, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home goes through onBackPressed so the ad check there also applies.
                onBackPressed();
                break;

            case R.id.action_save:
                saveResult();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Frees the cached and shared bitmaps and removes pending frame messages, so no further frame
     * or GIF task starts after the activity is gone.
     */
    @Override
    public void onDestroy() {
        if (bitmapCache != null) {
            bitmapCache.clear();
        }
        Bitmap tmp = SharedBitmaps.frameBitmap;
        if (tmp != null && !tmp.isRecycled()) {
            // SharedBitmaps.frameBitmap is recycled here and cannot be drawn afterwards.
            SharedBitmaps.frameBitmap.recycle();
        }
        frameHandler.removeCallbacksAndMessages(null);
        stickerView.recycleBitmaps();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // An ad may be shown before the default back handling runs.
        if (AdManager.shouldShowAd(getApplication())) {
            AdManager.showAd(this);
        }
        super.onBackPressed();
    }

    public final synchronized void resetState() {
        stopProgressTimer();
        primaryElapsed = 0;
        primaryProgress = 0;
        secondaryElapsed = 0;
        secondaryProgress = 0;
        // Also clears the step display so the next run starts from an empty state.
        if (animationController != null) {
            animationController.resetProgress();
        }
    }

    /**
     * Plain view: clears every mode flag, hides the template strip and shows the cached anime
     * image with no frame and the sprite paused. A missing cached image starts a new processing
     * run.
     */
    public void onAnimeClick(View view) {
        stickerMakerMode = false;
        personMode = false;
        backgroundMode = false;
        animatedBgLayout.setVisibility(View.GONE);
        backgroundButton.setSelected(false);
        updateStickerMakerIcon(false);
        personButton.setSelected(false);
        animeButton.setSelected(true);
        Bitmap bitmap = bitmapCache.get(BitmapCache.animeSuffix);
        if (bitmap != null) {
            stickerView.setBackgroundImage(bitmap);
            stickerView.pauseSprite();
            stickerView.setPhotoFrame(null);
            stickerView.invalidate();
        } else {
            startAnimeProcessing();
        }
    }

    /**
     * Sticker-maker mode needs, in order, the template file in the cache (else a download that
     * calls back here), a purchase or tier2 (else the purchase screen), and both the anime and
     * AI-cut images (else processing or AI cut, whose results call back here).
     */
    public void onStickerMakerClick(View view) {
        stickerMakerMode = true;
        personMode = false;
        backgroundMode = false;

        File file = FileDownloader.getCacheFile(this, selectedStickerItem.getName());
        if (!file.exists()) {
            downloadStickerFile(selectedStickerItem);
        } else {
            if (BillingManager.isPurchased(this) || AppPrefs.getTier(this).equals("tier2")) {
                animatedBgLayout.setVisibility(View.VISIBLE);
                updateStickerMakerIcon(true);
                backgroundButton.setSelected(false);
                personButton.setSelected(false);
                animeButton.setSelected(false);
                Bitmap aiCutBitmap = bitmapCache.get(BitmapCache.aiCutSuffix);
                Bitmap originalBitmap = bitmapCache.get(BitmapCache.animeSuffix);
                if (originalBitmap != null) {
                    if (aiCutBitmap != null) {
                        // The blend of anime and AI-cut images is computed once and cached under
                        // animeStickersSuffix, and person mode reuses the same cached blend.
                        Bitmap result = bitmapCache.get(BitmapCache.animeStickersSuffix);
                        if (result == null) {
                            bitmapCache.put(BitmapCache.animeStickersSuffix,
                                    BitmapUtils.blendBitmaps(originalBitmap, aiCutBitmap, originalBitmap.getWidth(), originalBitmap.getHeight()));
                            result = bitmapCache.get(BitmapCache.animeStickersSuffix);
                        }
                        if (result != null) {
                            stickerView.setBackgroundImage(result);
                            // Only this mode loads the template sprite; the other modes pause it.
                            stickerView.loadSprite(selectedStickerItem);
                            stickerView.setPhotoFrame(null);
                            stickerView.invalidate();
                        }
                    } else {
                        openAICut(originalImagePath);
                    }
                } else {
                    startAnimeProcessing();
                }
            } else {
                startActivityForResult(new Intent(this, InAppPurchaseOptionScreen.class), 104);
            }
        }
    }

    /**
     * Person mode shows the same cached blend as sticker-maker mode, with the shared frame bitmap
     * as the photo frame and the sprite paused.
     */
    public void onPersonAnimeClick(View view) {
        personMode = true;
        stickerMakerMode = false;
        backgroundMode = false;
        if (BillingManager.isPurchased(this) || AppPrefs.getTier(this).equals("tier2")) {
            animatedBgLayout.setVisibility(View.GONE);
            backgroundButton.setSelected(false);
            updateStickerMakerIcon(false);
            personButton.setSelected(true);
            animeButton.setSelected(false);
            Bitmap aiCutBitmap = bitmapCache.get(BitmapCache.aiCutSuffix);
            Bitmap originalBitmap = bitmapCache.get(BitmapCache.animeSuffix);
            if (originalBitmap != null) {
                if (aiCutBitmap != null) {
                    Bitmap result = bitmapCache.get(BitmapCache.animeStickersSuffix);
                    if (result == null) {
                        bitmapCache.put(BitmapCache.animeStickersSuffix,
                                BitmapUtils.blendBitmaps(originalBitmap, aiCutBitmap, originalBitmap.getWidth(), originalBitmap.getHeight()));
                        result = bitmapCache.get(BitmapCache.animeStickersSuffix);
                    }
                    if (result != null) {
                        stickerView.setBackgroundImage(result);
                        stickerView.setPhotoFrame(SharedBitmaps.frameBitmap);
                        stickerView.pauseSprite();
                        stickerView.invalidate();
                    }
                } else {
                    openAICut(originalImagePath);
                }
            } else {
                startAnimeProcessing();
            }
        } else {
            startActivityForResult(new Intent(this, InAppPurchaseOptionScreen.class), 104);
        }
    }

    /**
     * Background mode swaps the layers: the AI-cut image is the background and the anime image is
     * drawn as the frame over it, with no blend computed.
     */
    public void onBackgroundAnimeClick(View view) {
        backgroundMode = true;
        stickerMakerMode = false;
        personMode = false;
        if (BillingManager.isPurchased(this) || AppPrefs.getTier(this).equals("tier2")) {
            backgroundButton.setSelected(true);
            animatedBgLayout.setVisibility(View.GONE);
            updateStickerMakerIcon(false);
            personButton.setSelected(false);
            animeButton.setSelected(false);
            Bitmap aiCutBitmap = bitmapCache.get(BitmapCache.aiCutSuffix);
            Bitmap originalBitmap = bitmapCache.get(BitmapCache.animeSuffix);
            if (originalBitmap != null) {
                if (aiCutBitmap != null) {
                    stickerView.setBackgroundImage(aiCutBitmap);
                    stickerView.setPhotoFrame(originalBitmap);
                    stickerView.pauseSprite();
                    stickerView.invalidate();
                } else {
                    openAICut(originalImagePath);
                }
            } else {
                startAnimeProcessing();
            }
        } else {
            startActivityForResult(new Intent(this, InAppPurchaseOptionScreen.class), 104);
        }
    }

    /**
     * The cut image comes back as request 583 with a "path" extra. tier2 users are always sent as
     * paid, others only when purchased; without a network a server error is shown, not the network
     * message.
     */
    public final void openAICut(String imagePath) {
        if (NetworkChecker.isNetworkAvailable(this)) {
            Intent intent = new Intent(this, AICutScreen.class);
            intent.putExtra("result_return", true);
            if (AppPrefs.getTier(this).equals("tier2")) {
                intent.putExtra("paid_user", true);
            } else {
                intent.putExtra("paid_user", BillingManager.isPurchased(this));
            }
            intent.putExtra("total_count", total_count);
            intent.putExtra("url", imagePath);
            startActivityForResult(intent, 583);
        } else {
            Toast.makeText(EditFilteredScreen.this, getString(R.string.txt_server_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * true loads the selected icon; Glide uses the application context, so the load is not tied to
     * this activity's lifecycle.
     */
    public final void updateStickerMakerIcon(boolean down) {
        if (down) {
            Glide.with(getApplicationContext()).load(R.drawable.animatebutton_selected)
                    .apply(new RequestOptions()).into(stickerMakerButton);
        } else {
            Glide.with(getApplicationContext()).load(R.drawable.animatebutton_normal)
                    .apply(new RequestOptions()).into(stickerMakerButton);
        }
    }

    /**
     * Sticker-maker mode saves an animated GIF, with message 0 starting the twenty-frame capture
     * in frameHandler. Other modes save the current still image and open the share screen with its
     * URI and, when known, its path.
     */
    public final void saveResult() {
        if (stickerMakerMode) {
            gifProgressDialog = new ProcessDialog(this);
            frameHandler.sendEmptyMessage(0);
            startTime = System.currentTimeMillis();
        } else {
            new SaveImageTask(this, stickerView.getTextureBitmap(),
                    true, new SaveImageTask.OnSaveListener() {

                @Override
                public void onImageSaved(Uri uri, String imagePath) {
                    Intent intent = new Intent(EditFilteredScreen.this, ShareActivity.class);
                    intent.setData(uri);
                    if (imagePath != null) {
                        intent.putExtra("imageUrl", imagePath);
                    }
                    startActivity(intent);
                }
            }).execute();
        }
    }

    public final void setupStickerList() {
        ArrayList<Template> stickerItemArrayList = BackgroundRepository.getBackgrounds();
        // get(0) needs at least one template; the first one stays selected until the user picks
        // another.
        selectedStickerItem = stickerItemArrayList.get(0);
        bgRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        StickerListAdapter itemListAdapter = new StickerListAdapter(stickerItemArrayList, this);
        itemListAdapter.setOnStickerClickListener(new StickerListAdapter.StickerClickListener() {
            @Override
            public void onStickerClick(int position, Template item) {
                selectedStickerItem = item;
                // Picking a template enters sticker-maker mode, which downloads it first if
                // needed.
                onStickerMakerClick(null);
            }
        });
        bgRecyclerView.setAdapter(itemListAdapter);
    }

    public void onClickCancelMoreTools(View view) {
        findViewById(R.id.more_rool_layout).setVisibility(View.GONE);
    }

    public void onClickColor(View view) {
        // Replaces the drawing tools with the color row; Done and Close on the color row both
        // return to the drawing tools.
        drawingToolContainer.setVisibility(View.GONE);
        colorsView.setVisibility(View.VISIBLE);
        findViewById(R.id.bottom_bar_features).setVisibility(View.GONE);
    }

    public void onClickMoreTool(View view) {
        findViewById(R.id.more_rool_layout).setVisibility(View.VISIBLE);
    }

    public void onDrawClick(View view) {
        // Draw mode hides every other panel, leaving only the drawing tools.
        stickerView.setFreeHandDrawMode(true);
        drawingToolContainer.setVisibility(View.VISIBLE);
        colorsView.setVisibility(View.GONE);
        findViewById(R.id.bottom_bar_features).setVisibility(View.GONE);
        findViewById(R.id.more_rool_layout).setVisibility(View.GONE);
    }

    public void onDoneColorTool(View view) {
        drawingToolContainer.setVisibility(View.VISIBLE);
        colorsView.setVisibility(View.GONE);
        findViewById(R.id.bottom_bar_features).setVisibility(View.GONE);
    }

    public void onDoneDrawTool(View view) {
        // Done and Close on the drawing tools behave the same: both leave draw mode and restore
        // the bottom bar.
        drawingToolContainer.setVisibility(View.GONE);
        colorsView.setVisibility(View.GONE);
        stickerView.setFreeHandDrawMode(false);
        findViewById(R.id.bottom_bar_features).setVisibility(View.VISIBLE);
    }

    public void onDrawRedoClick(View view) {
        // Redo and undo switch draw mode on before acting.
        stickerView.setFreeHandDrawMode(true);
        stickerView.redo();
    }

    public void onDrawUndoClick(View view) {
        stickerView.setFreeHandDrawMode(true);
        stickerView.undo();
    }

    public void onCloseColorTool(View view) {
        drawingToolContainer.setVisibility(View.VISIBLE);
        colorsView.setVisibility(View.GONE);
        findViewById(R.id.bottom_bar_features).setVisibility(View.GONE);
    }

    public void onCloseDrawTool(View view) {
        drawingToolContainer.setVisibility(View.GONE);
        colorsView.setVisibility(View.GONE);
        stickerView.setFreeHandDrawMode(false);
        findViewById(R.id.bottom_bar_features).setVisibility(View.VISIBLE);
    }

    /**
     * url is used only when textSticker is null, to create a new sticker; the OK button checks and
     * applies the text in TextEditClickListener. The field starts with the sticker's text or, for
     * a new bubble, the last text entered.
     */
    public void showTextEditDialog(final String url, final TextSticker textSticker) {
        final Dialog dialog = new Dialog(this, R.style.DialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_change_text_dialog);
        EditText editText = dialog.findViewById(R.id.editTextText);
        Button yesButton = dialog.findViewById(R.id.btnYes);
        Button noButton = dialog.findViewById(R.id.btnNo);

        editText.setText(textSticker != null ? textSticker.getText() : bubbleText);

        yesButton.setOnClickListener(new TextEditClickListener(this, editText, dialog, textSticker, url));

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void onTextCallOut(View view) {
        // Leaves draw mode and closes the extra tools before opening the callout picker, whose
        // result comes back as 304.
        stickerView.setFreeHandDrawMode(false);
        drawingToolContainer.setVisibility(View.GONE);
        findViewById(R.id.bottom_bar_features).setVisibility(View.VISIBLE);
        findViewById(R.id.more_rool_layout).setVisibility(View.GONE);
        openTextCallout();
    }

    public void onWordStickers(View view) {
        // Same clean-up as onTextCallOut, then the SVG sticker picker, whose result comes back as
        // 303.
        stickerView.setFreeHandDrawMode(false);
        drawingToolContainer.setVisibility(View.GONE);
        findViewById(R.id.bottom_bar_features).setVisibility(View.VISIBLE);
        findViewById(R.id.more_rool_layout).setVisibility(View.GONE);
        openSvgStickers();
    }

    /**
     * Renders a new bubble from the template URL and adds it as the selected text sticker. The
     * size controls show from the start; if rendering fails nothing is added, but the controls
     * still show.
     */
    @SuppressLint("StaticFieldLeak")
    public final void addTextSticker(final String assetFolderPath) {
        new AsyncTask<Void, Void, Void>() {
            public ProcessDialog pd;

            @SuppressLint("WrongThread")
            @Override
            public Void doInBackground(Void... objects) {
                // Runs on the worker thread because the render blocks; the sticker is also built
                // and added here, under the WrongThread suppression.
                Bitmap sticker = renderBubbleBitmap(assetFolderPath);
                if (sticker == null) {
                    return null;
                }
                final TextSticker textSticker = new TextSticker(sticker, getResources());
                textSticker.setText(bubbleText);
                textSticker.setUrl(assetFolderPath);
                stickerView.addSticker(textSticker);
                textSticker.setBorderColor(ContextCompat.getColor(getBaseContext(), R.color.colorWhite));
                textSticker.setBorderVisible(false);
                // Edit and delete icons are 48dp squares, drawn from different drawables on API 21
                // and later.
                int actionBtnSize = dpToPx(48, getResources());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Drawable dr = ContextCompat.getDrawable(getBaseContext(), R.drawable.ic_sticker_edit);
                    Drawable dr1 = ContextCompat.getDrawable(getBaseContext(), R.drawable.ic_sticker_delete);
                    Bitmap edit_icon = app.image.BitmapUtils.toBitmap(dr, actionBtnSize, actionBtnSize);
                    textSticker.setDeleteIcon(app.image.BitmapUtils.toBitmap(dr1, actionBtnSize, actionBtnSize));
                    textSticker.setEditIcon(edit_icon);
                } else {
                    Drawable dr = ContextCompat.getDrawable(getBaseContext(), R.drawable.edit_ic);
                    Drawable dr1 = ContextCompat.getDrawable(getBaseContext(), R.drawable.delete_ic);
                    Bitmap edit_icon = app.image.BitmapUtils.toBitmap(dr, actionBtnSize, actionBtnSize);
                    textSticker.setDeleteIcon(app.image.BitmapUtils.toBitmap(dr1, actionBtnSize, actionBtnSize));
                    textSticker.setEditIcon(edit_icon);
                }
                textSticker.setBorderVisible(true);
                textSticker.setBorderWidth(5);
                // Top-left corner that centers the sticker: a 1080 px wide view and a 400 px wide
                // sticker give x = 340.
                int centerX = (int) (stickerView.getWidth() / 2 - sticker.getWidth() * 1.0f / 2);
                int centerY = (int) (stickerView.getHeight() / 2 - sticker.getHeight() * 1.0f / 2);

                int[] validPos = new int[]{centerX, centerY};

                stickerView.applyToStickers(EditFilteredScreen.this, true, validPos, 1);

                // Later slider moves and the OK and Cancel buttons act on this new sticker.
                selectedTextSticker = textSticker;
                return null;
            }

            @Override
            public void onPostExecute(Void v) {
                super.onPostExecute(v);
                if (pd != null) {
                    pd.dismiss();
                }
                stickerView.invalidate();
            }

            @Override
            public void onPreExecute() {
                super.onPreExecute();
                // The dialog is dismissed in onPostExecute whether or not the sticker was added.
                pd = new ProcessDialog(EditFilteredScreen.this);
                adjustLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.bottom_bar_features).setVisibility(View.GONE);
            }
        }.execute();
    }

    public final void openSvgStickers() {
        startActivityForResult(new Intent(this, SvgArtSelectionScreen.class), 303);
    }

    /**
     * The BitmapUtils string is preferred; a missing or empty value falls back to AppPrefs, and a
     * parse failure is reported to Crashlytics and falls back as well.
     */
    public final void loadUsageCount() {
        try {
            String countStr = BitmapUtils.loadString(this);
            if (countStr != null && !TextUtils.isEmpty(countStr)) {
                usageCount = Integer.parseInt(countStr);
            } else {
                usageCount = AppPrefs.getTotalAnimeCount(this);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            usageCount = AppPrefs.getTotalAnimeCount(this);
        }
    }

    /**
     * The canvas snapshot is taken now, on the main thread. Only watermarking and JPEG writing
     * happen in the background, on the serial executor, so GifCreateTask runs after every frame
     * is written.
     */
    public void saveFrame(int index) {
        Log.e("rkt", "onFrameChanged");
        new FrameSaveTask(stickerView.getTextureBitmap()).execute(index);
    }

    /**
     * Encodes on the serial executor after the frame tasks, then on the main thread dismisses the
     * progress dialog and either opens sharing or shows a failure toast.
     */
    public class GifCreateTask extends AsyncTask<Void, Void, Void> {

        @Override
        public Void doInBackground(Void... voids) {
            if (mediaType != MediaType.VIDEO && mediaType == MediaType.GIF) {
                createGifFromFrames();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void dummy) {
            super.onPostExecute(dummy);
            endTime = System.currentTimeMillis();
            // Elapsed time is logged in whole seconds, so 2900 ms logs as 2.
            Log.e("km", "gif creation in " + ((endTime - startTime) / 1000) + " sec");
            if (gifProgressDialog != null)
                gifProgressDialog.dismiss();
            // gifPath is null when no frames were found or the encoder could not start.
            if (gifPath != null) {
                if (mediaType != MediaType.VIDEO && mediaType == MediaType.GIF) {
                    launchShareGif();
                }
            } else {
                Toast.makeText(EditFilteredScreen.this, R.string.frame_not_created,
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onPreExecute() {
        }
    }

    /**
     * Frames are deleted before sharing so the next capture writes from index 0 into an empty
     * folder; the share screen gets the GIF URI, its file path and the "gifUrl" flag.
     */
    public final void launchShareGif() {
        deleteRecursively(framesDir);
        Intent intent = new Intent(this, ShareActivity.class);
        intent.setData(gifUri);
        if (gifFile != null) {
            intent.putExtra("imageUrl", gifFile.getAbsolutePath());
        }
        intent.putExtra("gifUrl", true);
        startActivity(intent);
    }

    /**
     * Deletes depth-first, children before their folder, because File.delete cannot remove a
     * folder that still has entries.
     */
    public void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursively(child);
            }
        }
        fileOrDirectory.delete();
    }


    /**
     * Response codes follow BillingClient: -2 feature not supported, 0 OK, 1 user canceled, 5
     * developer error, 7 already owned, 8 not owned. Only OK passes purchases to BillingManager;
     * the others are only logged.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult == null) {
            Log.wtf("km", "onPurchasesUpdated: null BillingResult");
            return;
        }
        // Kept for the server log sent after acknowledgement.
        billingResponseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        new StringBuilder().append("onPurchasesUpdated: responseCode:").append(billingResponseCode)
                .append(",debugMessage").append(debugMessage);
        switch (billingResponseCode) {
            case -2:
                Log.i("km", "onPurchasesUpdated: The feature is not supported");
                break;
            case 0:
                if (purchases == null) {
                    BillingManager.processPurchases(billingClient, null, this);
                } else {
                    if (purchases.size() > 0) {
                        // Marks that this session completed a purchase, so a failed
                        // acknowledgement is still treated as success.
                        purchaseCompleted = true;
                    }
                    BillingManager.processPurchases(billingClient, purchases, this);
                }
                break;
            case 1:
                Log.i("km", "onPurchasesUpdated: User canceled the purchase");
                break;
            case 5:
                Log.e("km", "onPurchasesUpdated: Developer error means that Google Play does not recognize " +
                        "the configuration. If you are just getting started, make sure you have " +
                        "configured the application correctly in the Google Play Console. The SKU " +
                        "product ID must match and the APK you are using must be signed with " +
                        "release keys.");
                break;
            case 7:
                Log.i("km", "onPurchasesUpdated: The user already owns this item");
                break;
            case 8:
                Log.i("km", "onPurchasesUpdated: The user does not own this item");
        }
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        // Acknowledgements started from another screen share the static payload and are ignored
        // here.
        if (!BillingManager.developerPayload.equals(EditFilteredScreen.class.getSimpleName()))
            return;
        int response = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        new StringBuilder().append("onAcknowledgePurchaseResponse: responseCode:")
                .append(response).append(",debugMessage")
                .append(debugMessage);
        // Fails only when the acknowledgement failed and no purchase completed: the result is
        // logged and the screen closes. Otherwise the purchase is recorded and the current mode is
        // re-entered, which now passes the purchase check.
        if (billingResult.getResponseCode() != 0 && !purchaseCompleted) {
            new BillingManager.ServerLogTask(this, billingResponseCode, response, false).execute();
            finish();
        } else {
            new BillingManager.ServerLogTask(this, billingResponseCode, response, true).execute();
            BillingManager.setInAppPurchased(this, true);
            if (stickerMakerMode) {
                onStickerMakerClick(null);
            } else if (personMode) {
                onPersonAnimeClick(null);
            } else if (backgroundMode) {
                onBackgroundAnimeClick(null);
            } else {
                onAnimeClick(null);
            }
        }
    }

    /**
     * Loads each picked image path and adds it as an image sticker as soon as it arrives, so
     * stickers appear one by one while the wait dialog shows.
     */
    public class StickerLoadTask extends AsyncTask<Void, Bitmap, Void> {
        public ProgressDialog loadingDialog;
        public ArrayList<String> imagePaths;

        public StickerLoadTask(ArrayList<String> imagePaths) {
            this.imagePaths = imagePaths;
        }

        @Override
        public Void doInBackground(Void... params) {
            for (int i = 0; i < imagePaths.size(); i++) {
                try {
                    // Blocking load on the worker thread; a failed path is logged and the loop
                    // goes on to the next.
                    Bitmap bitmap = Glide.with(EditFilteredScreen.this).asBitmap()
                            .load(imagePaths.get(i))
                            .submit().get();
                    publishProgress(bitmap);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            stickerView.invalidate();
            super.onPostExecute(result);
        }

        @Override
        public void onPreExecute() {
            loadingDialog = new ProgressDialog(EditFilteredScreen.this);
            loadingDialog.setTitle(getString(R.string.label_please_wait));
            loadingDialog.setMessage(getString(R.string.label_loading));
            loadingDialog.show();
            super.onPreExecute();
        }

        @Override
        public void onProgressUpdate(Bitmap... values) {
            Bitmap bitmap = values[0];
            if (bitmap != null) {
                final ImageSticker layoutBitmapSticker = new ImageSticker(bitmap, getResources());
                // Editing is turned off and the sticker gets a delete icon but no edit icon.
                layoutBitmapSticker.setEditEnabled(false);
                layoutBitmapSticker.setInteractive(true);
                stickerView.addSticker(layoutBitmapSticker);
                int centerX = stickerView.getWidth() / 2;
                int centerY = stickerView.getHeight() / 2;
                // Fit box centered on the view, the image's width wide and twice its height tall:
                // a 300x200 image in a 1080x1920 view gives (390, 760, 690, 1160).
                RectF validPos = new RectF(centerX - bitmap.getWidth() / 2, centerY - bitmap.getHeight(),
                        centerX + bitmap.getWidth() / 2, centerY + bitmap.getHeight());
                layoutBitmapSticker.setBorderVisible(true);
                layoutBitmapSticker.setBorderWidth(5);
                layoutBitmapSticker.setBorderColor(ContextCompat.getColor(getBaseContext(), R.color.colorWhite));
                int actionBtnSize = dpToPx(48, getResources());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Drawable dr = ContextCompat.getDrawable(getBaseContext(), R.drawable.ic_sticker_delete);
                    layoutBitmapSticker.setDeleteIcon(app.image.BitmapUtils.toBitmap(dr, actionBtnSize, actionBtnSize));
                } else {
                    Drawable dr = ContextCompat.getDrawable(getBaseContext(), R.drawable.delete_ic);
                    layoutBitmapSticker.setDeleteIcon(app.image.BitmapUtils.toBitmap(dr, actionBtnSize, actionBtnSize));
                }
                stickerView.fitLastSticker(EditFilteredScreen.this, validPos);
                stickerView.invalidate();
                // The last image loaded becomes the selected image sticker.
                selectedImageSticker = layoutBitmapSticker;
            }
            super.onProgressUpdate(values);
        }
    }


    /**
     * Writes one captured frame to framesDir as <index>.jpg at JPEG quality 90, adding the
     * watermark first for users without a purchase. The folder is recreated when needed, because
     * it is deleted at start-up and after each share.
     */
    public class FrameSaveTask extends AsyncTask<Integer, Void, Bitmap> {
        public Bitmap frameBitmap;

        public FrameSaveTask(Bitmap canvasBitmap) {
            this.frameBitmap = canvasBitmap;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Bitmap doInBackground(Integer... values) {
            int index = values[0];
            if (frameBitmap != null) {
                if (!BillingManager.isPurchased(getBaseContext())) {
                    frameBitmap = SaveImageTask.applyWatermark(getBaseContext(), frameBitmap);
                }
                String fname = index + ".jpg";
                if (!framesDir.exists()) {
                    framesDir.mkdirs();
                }
                File file = new File(framesDir, fname);
                try {
                    FileOutputStream fos = new FileOutputStream(file);
                    frameBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    fos.flush();
                    fos.close();
                    Log.e("rkt", "frame saved :" + file.getAbsolutePath());
                } catch (IOException e) {
                    // A failed write is only logged, leaving that index without a file when the
                    // GIF is encoded.
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {

        }
    }
}
