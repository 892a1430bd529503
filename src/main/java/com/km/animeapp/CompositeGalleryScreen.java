/*
 * Lets the user choose a source image from the gallery, the camera, a web image search or the
 * recent-images grid, and sends it down one of two paths set by the "extra_feature_type" intent
 * extra. The ANIME type goes through CropperLibMainActivity and then EditFilteredScreen. Every
 * other type goes to CartoonTask, behind a paywall based on the usage count and purchase state,
 * and the result is saved and opened in ShareActivity. cameraFile and captureUri hold the current
 * image so that onAcknowledgePurchaseResponse can run it again once a purchase is confirmed. The
 * scheduler and the four progress counters drive simulated progress for the later stages of
 * processing.
 */
package com.km.animeapp;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ads.AdManager;

import app.image.AppPrefs;
import app.image.ImageCopyTask;
import app.image.PermissionHelper;
import app.image.SaveImageTask;
import app.imagecut.NetworkChecker;
import app.imagecut.Prefs;
import app.imagecut.ProgressSteps;
import app.photo.CartoonTask;

import billing.BillingManager;
import billing.SkuDetailsLoadedListener;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.material.snackbar.Snackbar;
import com.km.aicut.utils.BitmapUtils;
import com.km.animeapp.cropperlibrary.CropperLibMainActivity;
import com.km.animeapp.gallerywithflicker.FlickerSearchActivity;
import com.km.inapppurchase.InAppPurchaseOptionScreen;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import settings.SettingsOpener;

import shared.SharedBitmaps;

import gallery.SearchResultsFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import recents.RecentImagesAdapter;

import storage.CacheDirs;

public class CompositeGalleryScreen extends AppCompatActivity
        implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {


    /**
     * Non-null only while the simulated progress timer runs. startProgressTimer creates it only
     * when it is null, and stopProgressTimer shuts it down and sets it back to null.
     */
    public ScheduledExecutorService scheduler = null;
    /**
     * stepProgress and stepElapsed drive progress stage 2 (message 5); secondProgress and
     * secondElapsed drive stage 3 (message 6). The elapsed values are in milliseconds and the
     * progress values are percentages.
     */
    public int secondProgress, stepProgress, stepElapsed, secondElapsed;
    /**
     * Created in CartoonTask's onStart, so it stays null until the first processing run; the
     * handler, onError and onBackPressed all check for that.
     */
    public ProgressSteps processor;
    public LinearLayout processLayout;
    /**
     * Holds the id from AppPrefs, or a fixed weekly subscription id when AppPrefs returns null.
     */
    public String subscriptionSku;
    public BillingClient billingClient;
    /**
     * Count of processed images, compared against AppPrefs.getCartoonsTotal in processImage to
     * decide when to show the purchase screen.
     */
    public int usageCount;
    /**
     * Response code from the last onPurchasesUpdated, passed on to ServerLogTask when the
     * acknowledgement arrives.
     */
    public int billingResponseCode;
    /**
     * Set when an OK purchase update carries at least one purchase; it makes a later
     * acknowledgement count as success.
     */
    public boolean hasPurchase;


    /**
     * Each label is a digit string. The "extra_feature_type" extra is compared with toString() of
     * a constant, and in this class only ANIME is treated differently.
     */
    public enum FeatureType {
        FULL_BODY("5"),
        ARTIST("4"),
        ANIME("3"),
        PRINCESS("2"),
        CARTOON("1"),
        REALISTIC("0");

        public String label;

        FeatureType(String label) {
            this.label = label;
        }

        /**
         * Returns a new array on each call, in the same order as the declaration.
         */
        public static FeatureType[] getAll() {
            return new FeatureType[]{FULL_BODY, ARTIST, ANIME, PRINCESS, CARTOON, REALISTIC};
        }

        @Override
        public String toString() {
            return label;
        }
    }

    // Enables vector drawables loaded from resources.
    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public RecyclerView recentsView;
    public ArrayList<String> recentPaths;
    public File cameraFile;
    public Uri captureUri;
    public String featureType;

    /**
     * Created while the activity is constructed, so the handler is bound to the main looper. The
     * scheduler thread posts here, and processor is updated on the UI thread: message 5 updates
     * stage 2 and message 6 updates stage 3, with arg1 as the percentage.
     */
    public Handler progressHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 5:
                    if (processor != null) {
                        processor.updateProgress(msg.arg1, 2);
                    }
                    break;
                case 6:
                    if (processor != null) {
                        processor.updateProgress(msg.arg1, 3);
                    }
                    break;
            }
            return true;
        }
    });


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_composite_selection);
        // Billing is set up before the views, and the usage count is loaded last. processImage
        // reads that count only after the user has picked an image.
        this.subscriptionSku = AppPrefs.getProductId(this);
        if (this.subscriptionSku == null) {
            this.subscriptionSku = "anime.subscription.weekly01";
        }
        initBilling();
        initViews();
        // An ad is shown on entry only when AdManager allows it for this application.
        if (AdManager.shouldShowAd(getApplication())) {
            AdManager.showAd(this);
        }
        loadUsageCount();
    }


    public final void initViews() {
        // If the extra is missing, featureType stays null, and pickImage and onImageSelected then
        // return without doing anything.
        this.featureType = getIntent().getStringExtra("extra_feature_type");
        Toolbar toolbar = findViewById(R.id.actionbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        recentsView = findViewById(R.id.recycler_view_recents);
        RecyclerView categoryView = findViewById(R.id.recycler_view_categories);
        LinearLayout galleryLayout = findViewById(R.id.layout_gallery_view);
        LinearLayout categoryLayout = findViewById(R.id.layout_category);
        processLayout = findViewById(R.id.layout_anime_process);
        // Tapping the gallery area opens the picker with a request code chosen by the feature
        // type.
        galleryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage();
            }
        });

        final EditText searchEditText = findViewById(R.id.edittext_search);
        // Only the keyboard's search action starts a search; other editor actions are left to the
        // default handling.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    startFlickrSearch(searchEditText);
                    return true;
                }

                return false;
            }
        });

        ImageView searchImageView = findViewById(R.id.imageview_search);
        searchImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startFlickrSearch(searchEditText);
            }
        });

        // The recent grid takes its column count from a resource integer, so it can differ by
        // screen configuration.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, getResources().getInteger(R.integer.recent_span_count));
        recentsView.setLayoutManager(gridLayoutManager);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        categoryView.setLayoutManager(linearLayoutManager);

        // The recent paths load in the background and fill recentsView once the layout manager is
        // in place.
        loadRecentImages();
        categoryLayout.setVisibility(View.GONE);
        ((TextView) findViewById(R.id.txt_privacy_policy)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * developerPayload is set to this class's simple name, and onAcknowledgePurchaseResponse acts
     * only while that value still matches. Purchase updates come to this activity through
     * setListener(this). queryPurchases runs when setup finishes, whatever response code setup
     * returned.
     */
    public void initBilling() {
        BillingManager.developerPayload = CompositeGalleryScreen.class.getSimpleName();
        this.billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
        this.billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingServiceDisconnected() {
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                queryPurchases();
            }
        });
    }

    public final void populateRecents() {
        // An adapter is attached only when at least one recent file still exists; with an empty
        // list, the grid keeps no adapter.
        if (recentPaths != null && recentPaths.size() > 0) {
            RecentImagesAdapter adapter = new RecentImagesAdapter(recentPaths, this);
            recentsView.setAdapter(adapter);
            adapter.setOnItemClickListener(new RecentImagesAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(int position, String item) {
                    if (item != null) {
                        cameraFile = new File(item);
                        // The tapped path becomes a content URI under the authority package name +
                        // ".fileProvider" and takes the same route as a web search result.
                        captureUri = FileProvider.getUriForFile(CompositeGalleryScreen.this, getPackageName() + ".fileProvider", cameraFile);
                        onImageSelected(captureUri, cameraFile);

                    }
                }
            });

        }
    }

    public final void queryPurchases() {
        // Asks BillingManager to load in-app SKU details; nothing is done in this class when
        // loading completes.
        BillingManager.queryInAppSkuDetails(this.billingClient, this, new SkuDetailsLoadedListener() {
            @Override
            public void onSkuDetailsLoaded() {
            }
        });
    }

    /**
     * Prefers the count stored by BitmapUtils and falls back to the AppPrefs total when that value
     * is null or empty. A value that does not parse, such as "abc", throws NumberFormatException,
     * which is reported to Crashlytics before the same fallback is used.
     */
    public final void loadUsageCount() {
        try {
            String count = BitmapUtils.getUsageCount(this);
            if (count != null && !TextUtils.isEmpty(count)) {
                this.usageCount = Integer.parseInt(count);
            } else {
                this.usageCount = AppPrefs.getTotalCartoonCount(this);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            this.usageCount = AppPrefs.getTotalCartoonCount(this);
        }
    }

    public void captureImage() {
        try {
            // The file name is the app name followed by the current time in milliseconds and
            // ".jpg". The app cache image directory is used, or the pictures directory below
            // Android Q.
            String timeStamp = getString(R.string.app_name) + System.currentTimeMillis();
            File file = new File(CacheDirs.getInstance(this).imageDir, timeStamp + ".jpg");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                file = new File(BitmapUtils.getPicturesDir(this), timeStamp + ".jpg");
            }
            file.getAbsolutePath();
            Intent takePictureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // "_data" and "mime_type" are the raw MediaStore column names for the file path
                // and MIME type. The MIME type comes from the ".jpg" extension, which gives
                // "image/jpeg".
                ContentValues values = new ContentValues(2);
                values.put("_data", file.getAbsolutePath());
                values.put("mime_type", getMimeType(file.getAbsolutePath()));
                // The camera writes through the "output" extra: below 29 into this MediaStore row,
                // from 29 on (where MediaStore refuses a private _data path) into the cache file
                // through the FileProvider. onActivityResult reads captureUri for request 400
                // instead of the returned intent.
                this.captureUri = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                        : FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", file);
                getContentResolver().notifyChange(this.captureUri, null);
                takePictureIntent.putExtra("output", this.captureUri);
                // The read and write URI grant flags let the camera app write to captureUri.
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // The result arrives as request 400. Any exception in this method is only printed,
                // and the user sees nothing.
                startActivityForResult(takePictureIntent, 400);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the cropper for a square 256 by 256 portrait crop; the crop result comes back on
     * request 111.
     */
    public final void startCropper(Uri mSaveImageUri) {
        Intent intent = new Intent(this, CropperLibMainActivity.class);
        intent.setData(mSaveImageUri);
        intent.putExtra("IS_LANDSCAPE", false);
        intent.putExtra("ASPECT_WIDTH", 256);
        intent.putExtra("ASPECT_HEIGHT", 256);
        intent.putExtra("extra_cropper_rect", true);
        intent.putExtra("icon for shape rotate", R.drawable.ic_rotate_left);
        intent.putExtra("top bar background", getResources().getColor(R.color.colorPrimary));
        startActivityForResult(intent, 111);
    }

    /**
     * ANIME uses request 100 and every other type uses 113. Both are handled by loadImageFromUri,
     * but only 100 sets RESULT_CANCELED when no data comes back.
     */
    public final void pickImage() {
        if (featureType == null) {
            return;
        }
        if (featureType.equals(FeatureType.ANIME.toString())) {
            startGalleryPicker(100);
        } else {
            startGalleryPicker(113);
        }
    }



    /**
     * Single branching point for every image source: the recent grid, search results, copied picks
     * and the replay after a purchase. ANIME crops from the URI, and the other types process the
     * local file.
     */
    public final void onImageSelected(Uri uri, File file) {
        if (featureType == null) {
            return;
        }
        if (featureType.equals(FeatureType.ANIME.toString())) {
            startCropper(uri);
        } else {
            processImage(file, featureType);
        }
    }

    /**
     * The output goes into a per-type directory under the same file name as the input. If that
     * file already exists, the image counts as processed before.
     */
    public final void processImage(final File file, final String type) {
        final File outPathDir = new File(CacheDirs.getInstance(this).getOutputDir(type));
        final File destFile = new File(outPathDir, file.getName());
        // An already processed image is reused without a purchase or network check.
        final boolean isSpecialAnimeType = destFile.exists();

        // The paywall opens only when the count is strictly greater than the allowance. With an
        // allowance of 3, counts 0 to 3 pass, so four new images are processed before the count of
        // 4 triggers the purchase screen.
        if (this.usageCount > AppPrefs.getCartoonsTotal(this)
                && !BillingManager.isPurchased(getBaseContext()) && !isSpecialAnimeType) {
            // The purchase option screen reports its choice on request 104.
            startActivityForResult(new Intent(this, InAppPurchaseOptionScreen.class), 104);
        } else if (NetworkChecker.isNetworkAvailable(CompositeGalleryScreen.this) || isSpecialAnimeType) {
            new CartoonTask(this, file.getAbsolutePath(), outPathDir.getAbsolutePath(), new CartoonTask.CartoonListener() {
                @Override
                public void onStart() {
                    // ProgressSteps is given the current purchase state when it is created.
                    processor = new ProgressSteps(CompositeGalleryScreen.this, processLayout, BillingManager.isPurchased(CompositeGalleryScreen.this));
                }

                @Override
                public void onSaved(Bitmap result, String url) {
                    // Stage 3 is forced to 100 here because the simulated timer stops it below
                    // that.
                    processor.updateProgress(100, 3);
                    processor.hide();
                    // Only images that had no earlier output increase the usage count.
                    if (!isSpecialAnimeType) {
                        incrementUsageCount();
                    }
                    new SaveImageTask(CompositeGalleryScreen.this, result, true, new SaveImageTask.OnSaveListener() {
                        @Override
                        public void onImageSaved(Uri uri, String url) {
                            // The saved image's URI, and its URL when there is one, go to
                            // ShareActivity, and this screen closes.
                            Intent intent = new Intent(CompositeGalleryScreen.this, ShareActivity.class);
                            intent.setData(uri);
                            if (url != null) {
                                intent.putExtra("imageUrl", url);
                            }
                            startActivity(intent);
                            finish();
                        }
                    }).execute(new Void[0]);
                }

                @Override
                public void onProgress(int progress) {
                    // Real progress below 100 drives stage 1 directly. Reaching 100 hands over to
                    // the simulated timer for stages 2 and 3.
                    if (progress < 100) {
                        processor.updateProgress(progress, 1);
                    } else {
                        startProgressTimer();
                    }
                }

                @Override
                public void onError(int result) {
                    if (processor != null) {
                        processor.hide();
                    }
                    // Error 474 shows the no-face message and leaves the screen open so another
                    // image can be chosen. Any other code shows the server-busy message and closes
                    // the screen.
                    if (result == 474) {
                        Toast.makeText(CompositeGalleryScreen.this, CompositeGalleryScreen.this.getString(R.string.no_face_detected), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(CompositeGalleryScreen.this, CompositeGalleryScreen.this.getString(R.string.txt_server_error_server_busy), Toast.LENGTH_LONG).show();
                        CompositeGalleryScreen.this.finish();
                    }
                }
            }, type).execute(new String[0]);
        } else {
            // With no network and no existing output, the screen closes after the message.
            Toast.makeText(this, getString(R.string.txt_network_error), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    // Recent image paths are stored as one string separated by "#@".
    public final String[] getSavedPaths() {
        String paths = AppPrefs.getRecentImage(this);
        // Returns null for an empty preference; for example, "a#@b" gives {"a", "b"}. split takes
        // a regular expression, and "#@" contains no special characters.
        return !TextUtils.isEmpty(paths) ? paths.split("#@") : null;
    }


    public final void startGalleryPicker(int requestCode) {
        // When Google Photos is installed and Prefs.getProvider is false, the intent is limited to
        // that package. If Photos then cannot handle it, nothing starts, because the method
        // returns before the generic picker.
        if (BitmapUtils.isAppInstalled(getApplicationContext(), "com.google.android.apps.photos") && !Prefs.getProvider(this)) {
            Intent intent = new Intent("android.intent.action.GET_CONTENT");
            intent.setPackage("com.google.android.apps.photos");
            intent.setType("image/*");
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(intent, requestCode);
            }
            return;
        }
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.setType("image/*");
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, requestCode);
        }
    }

    public final void startFlickrSearch(EditText searchEditText) {
        Intent intent = new Intent(this, FlickerSearchActivity.class);
        // The source is the string form of SearchResultsFragment.ImageSource.bing, and the query
        // is the raw text of the field, which may be empty. The chosen image's path returns on
        // request 121 as the "path" extra.
        intent.putExtra(FlickerSearchActivity.EXTRA_SOURCE, SearchResultsFragment.ImageSource.bing.toString());
        intent.putExtra(FlickerSearchActivity.EXTRA_QUERY, searchEditText.getText().toString());
        startActivityForResult(intent, 121);
    }

    /**
     * If both permissions are already granted, the camera starts through code 400 whatever request
     * was passed. Otherwise a rationale Snackbar is shown when Android asks for one, or the
     * request is made directly. The answer arrives in onRequestPermissionsResult.
     */
    public final void requestStoragePermission(final int request) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            boolean write = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
            boolean read = ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
            if (write && read) {
                onStoragePermissionGranted(400);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.READ_EXTERNAL_STORAGE") || ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                Snackbar.make(findViewById(R.id.parent_layout), getString(R.string.permissions_not_granted_rw), Snackbar.LENGTH_INDEFINITE)
                        .setAction(getString(R.string.done), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                ActivityCompat.requestPermissions(CompositeGalleryScreen.this, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, request);
                            }
                        }).show();
            } else if (!write || !read) {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, request);
            }
        }
    }

    @SuppressLint({"StaticFieldLeak"})
    public void loadRecentImages() {
        // Saved paths are checked on a background thread, and the grid is filled afterwards on the
        // UI thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            public Void doInBackground(Void... voidArr) {
                // recentPaths is replaced on each run. Paths whose files were deleted are skipped
                // here but stay in the stored preference.
                recentPaths = new ArrayList<>();
                String[] paths = getSavedPaths();
                if (paths != null) {
                    for (int index = 0; index < paths.length; index++) {
                        if (new File(paths[index]).exists()) {
                            recentPaths.add(paths[index]);
                        }
                    }
                }
                return null;
            }

            @Override
            public void onPostExecute(Void aVoid) {
                populateRecents();
            }
        }.execute(new Void[0]);
    }

    /**
     * Only request 400 acts; it starts the camera.
     */
    public final void onStoragePermissionGranted(int request) {
        if (request == 400) {
            captureImage();
        }
    }

    // Advances the two simulated progress stages every 250 ms until both are done or timed out.
    public final void startProgressTimer() {
        // The null check keeps a repeated 100 from onProgress from starting a second scheduler.
        if (this.scheduler == null) {
            // All four counters start at zero on each new run, so results from an earlier run do
            // not carry over.
            stepProgress = secondProgress = stepElapsed = secondElapsed = 0;
            this.scheduler = Executors.newSingleThreadScheduledExecutor();
            this.scheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // Stage 2 runs first. At 6 per tick, 16 ticks reach 96 and the 17th gives 102,
                    // which is clamped to 100; only then does stage 3 start. The elapsed limits
                    // stop a stage after more than 4000 ms of non-final ticks.
                    if (stepProgress >= 100 || stepElapsed > 4000) {
                        if (secondProgress >= 80 || secondElapsed > 4000) {
                            // The timer shuts itself down from its own thread, so the scheduler
                            // field is also written off the main thread.
                            stopProgressTimer();
                            return;
                        }
                        // The int += float compound assignment truncates back to int, so each tick
                        // adds 6, not 6.25. Stage 3 stops once it reaches 84 after 14 ticks; only
                        // onSaved moves it to 100.
                        secondProgress += 6.25f;
                        if (secondProgress >= 100) {
                            secondProgress = 100;
                        } else {
                            secondElapsed += 250;
                        }
                        // Each tick sends one message: stage 3 sends message 6 and returns before
                        // the stage 2 code.
                        if (progressHandler != null) {
                            Message msg = new Message();
                            msg.what = 6;
                            msg.arg1 = secondProgress;
                            progressHandler.sendMessage(msg);
                            return;
                        }
                        return;
                    }
                    stepProgress += 6.25f;
                    if (stepProgress >= 100) {
                        stepProgress = 100;
                    } else {
                        stepElapsed += 250;
                    }
                    // Stage 2 reports through message 5 with the new percentage.
                    if (progressHandler != null) {
                        Message msg2 = new Message();
                        msg2.what = 5;
                        msg2.arg1 = stepProgress;
                        progressHandler.sendMessage(msg2);
                    }
                }
            }, 0, 250, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home button closes the screen; the item is still passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 400) {
            // The answer is checked again through PermissionHelper rather than read from
            // grantResults. On denial, a Snackbar offers a path to the app settings.
            boolean permissionGranted = PermissionHelper.hasStoragePermission(getApplicationContext());
            if (permissionGranted) {
                captureImage();
            } else {
                Snackbar.make(findViewById(R.id.parent_layout), getString(R.string.permissions_not_granted_rw), Snackbar.LENGTH_INDEFINITE).setAction(R.string.goToPermissionSetting, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SettingsOpener.openAppSettings(CompositeGalleryScreen.this);
                    }
                }).show();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Request codes: 100 and 113 are gallery picks, 104 is the purchase option screen, 111 is the
     * cropper, 121 is web search and 400 is the camera.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != RESULT_OK) {
            return;
        }
        Exception e;
        // An exception in any case is stored in e and breaks out of the switch, so it is printed
        // once below.
        switch (requestCode) {
            case 100:
                try {
                    if (data != null) {
                        loadImageFromUri(data.getData());
                        return;
                    } else {
                        // With no data returned, this activity's own result is set to cancelled,
                        // and no image is loaded.
                        setResult(RESULT_CANCELED);
                        return;
                    }
                } catch (Exception e2) {
                    e = e2;
                    break;
                }
            case 104:
                try {
                    if (data != null) {
                        // The chosen SKU arrives in the "purcaseType" extra and falls back to a
                        // yearly subscription id. "restore_click" checks existing purchases
                        // instead of starting a new purchase flow.
                        String type = data.getStringExtra("purcaseType");
                        if (type == null) {
                            type = "anime.subscription.yearly";
                        }
                        if (this.billingClient != null) {
                            if (type.equals("restore_click")) {
                                BillingManager.checkAlreadyPurchased(this.billingClient, this, this);
                                return;
                            } else {
                                BillingManager.launchPurchaseFlow(this.billingClient, this, type);
                                return;
                            }
                        } else {
                            return;
                        }
                    }
                    return;
                } catch (Exception e3) {
                    e = e3;
                    break;
                }
            case 111:
                try {
                    // The cropped result comes back through the static SharedBitmaps.frameBitmap,
                    // not the result intent. If it is null, the screen stays open.
                    if (SharedBitmaps.frameBitmap != null) {
                        startActivity(new Intent(this, EditFilteredScreen.class));
                        finish();
                    }
                    return;
                } catch (Exception e4) {
                    e = e4;
                    break;
                }
            case 113:
                try {
                    if (data != null) {
                        loadImageFromUri(data.getData());
                        return;
                    }
                    return;
                } catch (Exception e5) {
                    e = e5;
                    break;
                }
            case 121:
                try {
                    if (data != null) {
                        String imagePath = data.getStringExtra("path");
                        // A missing "path" extra makes new File throw NullPointerException, which
                        // the catch below prints. A valid path is added to the recent list before
                        // the image is routed.
                        this.cameraFile = new File(imagePath);
                        saveRecentPath(this, imagePath);
                        this.captureUri = FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", this.cameraFile);
                        onImageSelected(this.captureUri, this.cameraFile);
                        return;
                    }
                    setResult(RESULT_CANCELED);
                    return;
                } catch (Exception e6) {
                    e = e6;
                    break;
                }
            case 400:
                try {
                    // captureUri was set in captureImage and the camera wrote to it, so the
                    // returned intent is not read.
                    if (this.captureUri != null) {
                        loadImageFromUri(this.captureUri);
                        return;
                    }
                    return;
                } catch (Exception e7) {
                    e = e7;
                    break;
                }
            default:
                return;
        }
        // Printing is the only handling: no message is shown, and the screen stays as it is.
        e.printStackTrace();
        return;
    }

    /**
     * Shows a dialog that cannot be cancelled while ImageCopyTask copies the source into a local
     * file. On completion, the dialog is dismissed, the copy is added to the recent list, and the
     * current image state is updated.
     */
    public final void loadImageFromUri(final Uri sourceUri) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.lbl_getting_image));
        progressDialog.setCancelable(false);
        progressDialog.show();
        ImageCopyTask task = new ImageCopyTask(this, sourceUri, new ImageCopyTask.CopyCallback() {
            @Override
            public void onCopied(Uri uri, File dstFile, boolean fromInAppImage) {
                progressDialog.dismiss();
                saveRecentPath(CompositeGalleryScreen.this, dstFile.getAbsolutePath());
                cameraFile = dstFile;
                captureUri = uri;
                // The cropper receives the original source URI, while processImage uses the local
                // copy passed as the file.
                onImageSelected(sourceUri, dstFile);
            }
        });
        // Runs on the thread pool, so it does not wait behind tasks on the default serial
        // AsyncTask executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * shutdown lets a tick already running finish and stops further ticks. Setting the field to
     * null lets the next startProgressTimer create a new scheduler.
     */
    public final void stopProgressTimer() {
        if (this.scheduler != null && !this.scheduler.isShutdown()) {
            this.scheduler.shutdown();
            this.scheduler = null;
        }
    }

    /**
     * Both stores are written so the primary and fallback sources in loadUsageCount agree; for
     * example, 2 becomes 3, stored as the int 3 and the string "3".
     */
    public final void incrementUsageCount() {
        this.usageCount++;
        AppPrefs.setTotalCartoonCount(this, this.usageCount);
        BitmapUtils.setUsageCount(this, this.usageCount + "");
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        // Acts only while developerPayload still names this class, which initBilling sets.
        if (BillingManager.developerPayload.equals(CompositeGalleryScreen.class.getSimpleName())) {
            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();
            StringBuilder streamBuilder = new StringBuilder();
            streamBuilder.append("onAcknowledgePurchaseResponse: responseCode:").append(responseCode).append(",debugMessage").append(debugMessage);

            // A failure is logged only when the response code is nonzero and onPurchasesUpdated saw no
            // purchases. Otherwise the purchase is recorded and any image stopped by the paywall
            // is run again.
            if (!(billingResult.getResponseCode() == 0 || this.hasPurchase)) {
                new BillingManager.ServerLogTask(this, this.billingResponseCode, responseCode, false).execute(new Void[0]);
            }else{
                new BillingManager.ServerLogTask(this, this.billingResponseCode, responseCode, true).execute(new Void[0]);
                BillingManager.setInAppPurchased(this, true);
                // The last chosen image is routed again, so an image stopped by the paywall
                // continues now that the purchase is recorded.
                if (cameraFile != null) {
                    onImageSelected(captureUri, cameraFile);
                }
            }
        }
    }

    public static void saveRecentPath(Context context, String path) {
        String recent = AppPrefs.getRecentImage(context);
        if (TextUtils.isEmpty(recent)) {
            AppPrefs.setRecentImage(context, path);
            return;
        }
        recent.split("#@");
        AppPrefs.setRecentImage(context, path + "#@" + AppPrefs.getRecentImage(context));
    }

    /**
     * Returns null when MimeTypeMap does not know the URL's extension; "x.jpg" gives "image/jpeg".
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * From Android Q on, the photo goes to the app cache through the FileProvider, so no storage
     * permission is requested. Below Q, the permission flow runs first and starts the camera once
     * permission is granted.
     */
    public void onCameraClick(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            captureImage();
        } else {
            requestStoragePermission(400);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A null result is logged and ignored, so billingResponseCode keeps its earlier value.
        if (billingResult == null) {
            Log.wtf("KM", "onPurchasesUpdated: null BillingResult");
            return;
        }
        // Stored for the ServerLogTask that runs when the acknowledgement arrives.
        billingResponseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        new StringBuilder().append("onPurchasesUpdated: responseCode:").append(billingResponseCode).append(",debugMessage").append(debugMessage);

        // These values are BillingClient response codes: -2 is FEATURE_NOT_SUPPORTED, 0 is OK, 1
        // is USER_CANCELED, 5 is DEVELOPER_ERROR, 7 is ITEM_ALREADY_OWNED and 8 is ITEM_NOT_OWNED.
        // Only OK leads to further processing.
        switch (billingResponseCode) {
            case -2:
                Log.i("KM", "onPurchasesUpdated: The feature is not supported");
                return;
            case 0:
                if (purchases == null) {
                    // An OK result with a null list is still passed to BillingManager, with null
                    // for the purchases.
                    BillingManager.processPurchases(this.billingClient, null, this);
                    return;
                } else {
                    if (purchases.size() > 0) {
                        // hasPurchase lets a later acknowledgement count as success even when its
                        // own response code is nonzero.
                        this.hasPurchase = true;
                    }
                    // Purchases go to BillingManager with this activity as the acknowledgement
                    // listener, which leads to onAcknowledgePurchaseResponse.
                    BillingManager.processPurchases(this.billingClient, purchases, this);
                    return;
                }
            case 1:
                Log.i("KM", "onPurchasesUpdated: User canceled the purchase");
                return;
            case 5:
                Log.e("KM", "onPurchasesUpdated: Developer error means that Google Play does not recognize the configuration. If you are just getting started, make sure you have configured the application correctly in the Google Play Console. The SKU product ID must match and the APK you are using must be signed with release keys.");
                return;
            case 7:
                Log.i("KM", "onPurchasesUpdated: The user already owns this item");
                return;
            case 8:
                Log.i("KM", "onPurchasesUpdated: The user does not own this item");
        }
    }

    @Override
    public void onBackPressed() {
        // Back is blocked with a wait message while the progress view is visible. Otherwise an ad
        // may be shown before the normal back handling.
        if (this.processor == null || !this.processor.isVisible()) {
            if (AdManager.shouldShowAd(getApplication())) {
                AdManager.showAd(this);
            }
            super.onBackPressed();
        } else {
            Toast.makeText(this, getString(R.string.lbl_please_wait_while_processing), Toast.LENGTH_SHORT).show();
        }
    }
}
