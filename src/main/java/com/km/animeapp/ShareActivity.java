/*
 * Shows a finished image handed over by intent and lets the user send it to other apps, save it to
 * the device gallery or delete it, while offering a subscription through the Play Billing library.
 * onCreate turns the intent into imageUri, from its data or from a FileProvider URI for the
 * "imageUrl" path, then loads the preview, hides share buttons for missing apps and starts
 * billing. Purchase updates arrive in onPurchasesUpdated, which hands them to BillingManager with
 * this activity as acknowledgement listener. A successful acknowledgement marks the purchase,
 * saves the image with one of two AsyncTasks chosen by API level, and collapses the paywall.
 * imageUri and imagePath are shared by the share, save and delete paths, and the save tasks
 * repoint them at the saved copy.
 */
package com.km.animeapp;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import app.image.AppPrefs;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import billing.BillingManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import ads.AdManager;
import storage.CacheDirs;
import app.image.ProcessDialog;

public class ShareActivity extends AppCompatActivity implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {

    /**
     * Last path segment of imagePath; SaveToMediaStoreTask uses it as both the gallery display
     * name and the file name to read from the thumbnail cache, and it stays null when only a data
     * URI was supplied.
     */
    public String imageName;
    public ImageView previewImage;
    /**
     * The URI every share intent sends and the preview shows; onCreate finishes the screen if it
     * cannot be set, and both save tasks overwrite it with the saved copy's URI.
     */
    public Uri imageUri;
    public LinearLayout fbLayout;
    public LinearLayout whatsappLayout;
    public LinearLayout instaLayout;
    public LinearLayout twitterLayout;
    public LinearLayout snapchatLayout;

    public TextView termsText;
    public TextView privacyText;
    public TextView cancelSubscriptionText;
    public TextView priceText;
    public LinearLayout iapBottomLayout;
    /**
     * Built from imagePath in onCreate; SaveToDcimTask takes only its name to locate the cached
     * source, then deletes it after copying.
     */
    public File imageFile;
    public boolean hasPurchases;
    /**
     * Product id used to launch the purchase flow and to look up the stored price and billing
     * period in showPriceInfo.
     */
    public String productId;

    public int      responseCode;
    /**
     * Absolute path from the "imageUrl" extra; below API 29 confirmDelete deletes this file and
     * matching MediaStore rows, and SaveToDcimTask repoints it at the DCIM copy.
     */
    public String imagePath;
    public VideoView videoView;
    /**
     * Read from the boolean "gifUrl" extra; when true, a successful purchase finishes the activity
     * instead of saving the image.
     */
    public boolean  isGif;
    public BillingClient billingClient;

    /**
     * The review flow is launched only when reviewInfoTask.isSuccessful() is true. Otherwise the
     * request result is dropped silently.
     */
    private void launchReviewFlow(ReviewManager manager,
                                  Task<ReviewInfo> reviewInfoTask) {
        if (reviewInfoTask.isSuccessful()) {
            manager
                    .launchReviewFlow(this, reviewInfoTask.getResult())
                    .addOnCompleteListener(task -> onReviewFinished(task));
        }
    }

    public static void onReviewFinished(Task<Void> task) {
    }

    static {
        // Runs once when the class loads, before any instance inflates views, and lets AppCompat
        // resolve vector drawables referenced from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Save path for API levels below 29: copies the cached image into a public DCIM folder picked
     * by getCameraDirectory, registers it with MediaStore by file path, and switches the preview,
     * imagePath and imageUri to the copy.
     */
    public class SaveToDcimTask extends AsyncTask<Void, Void, Void>
    {
        public File sourceFile;
        public File destFile;
        public ProcessDialog loadingDialog;

        public SaveToDcimTask()
        {

        }

        @Override
        public void onPreExecute()
        {
            // Created on the UI thread before background work starts; onPostExecute dismisses it,
            // whether or not the copy succeeded.
            loadingDialog = new ProcessDialog(ShareActivity.this);
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params)
        {
            try
            {
                // The name is the current time to the second, fourteen digits plus ".jpg"; two
                // saves within one second get the same name, and FileOutputStream would overwrite
                // the first copy.
                String fileName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";
                destFile = new File(getCameraDirectory(), fileName);

                // The bytes come from the thumbnail cache directory under imageFile's name, not
                // from imageFile itself; a null imageFile throws here and the catch below leaves
                // nothing saved.
                sourceFile = new File(CacheDirs.getInstance(getBaseContext()).thumbnailDirPath, imageFile.getName());
                InputStream is = new FileInputStream(sourceFile);
                OutputStream os = new FileOutputStream(destFile);
                byte[] buffer = new byte[1024];
                int length;
                // Copies in 1024-byte chunks until read returns -1 at end of stream.
                while ((length = is.read(buffer)) > 0)
                {
                    os.write(buffer, 0, length);
                }
                is.close();
                os.close();

                // After the copy both the original and the cached source are removed, so destFile
                // is the only remaining copy and onPostExecute must point imagePath and imageUri
                // at it.
                imageFile.delete();
                sourceFile.delete();

                // The row is keyed by absolute path in the DATA column so the gallery indexes the
                // file at its real location; DATE_TAKEN is the file's modification time in
                // milliseconds.
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.Images.ImageColumns.DATA, destFile.getPath());
                contentValues.put(MediaStore.Images.ImageColumns.DATE_TAKEN, destFile.lastModified());
                getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

                // The authority is the package name plus ".fileProvider"; it must match the
                // provider declared in the manifest, otherwise getUriForFile throws
                // IllegalArgumentException and the catch swallows it.
                Uri savedUri = FileProvider.getUriForFile(getBaseContext(), getPackageName() + ".fileProvider", destFile);

                getContentResolver().notifyChange(savedUri, null); // notifies the gallery of the new image
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void unused)
        {
            if (loadingDialog != null)
            {
                loadingDialog.dismiss();
            }

            // Switching imagePath and imageUri here makes later shares and deletes act on the
            // saved copy rather than the deleted cache file.
            if (destFile != null && destFile.exists())
            {
                imagePath = destFile.getAbsolutePath();
                imageUri = FileProvider.getUriForFile(getBaseContext(), getPackageName() + ".fileProvider", destFile);

                previewImage.setImageURI(imageUri);
            }

            super.onPostExecute(unused);
        }
    }
    //---FACEBOOK---
    public void onFbClick(View v)
    {
        // The View argument is not read by these handlers, so onOptionsItemSelected calls them
        // with null.
        shareToFacebook();
    }

    //---WHATSAPP---
    public void onWhatsappClick(View v)
    {
        shareToWhatsapp();
    }

    //---TWITTER---
    public void onTwitterClick(View v)
    {
        shareToTwitter();
    }

    //---INSTAGRAM---
    public void onInstaClick(View v)
    {
        shareToInstagram();
    }

    //---SNAPCHAT---
    public void onSnapchatClick(View v)
    {
        shareToSnapchat();
    }

    public void onShareClick(View v)
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Without the read-grant flag the receiving app could not open the FileProvider or
            // MediaStore content URI held in EXTRA_STREAM.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The caption joins two string resources with the store listing address built from
            // this app's package name.
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shared_via_app_prefix) + " : " + getString(R.string.app_name) + " https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
            intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            intent.setType("image/*");
            startActivity(intent);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds the same intent as onShareClick, then narrows it to the first installed activity
     * whose package starts with either of two prefixes.
     */
    public void shareToFacebook()
    {
        try
        {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.putExtra(Intent.EXTRA_TEXT, getString(R.string.shared_via_app_prefix) + " : " + getString(R.string.app_name) + " https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
            i.putExtra(Intent.EXTRA_STREAM, imageUri);
            i.setType("image/*");
            // queryIntentActivities lists every activity able to handle this intent; when none
            // matches a prefix the intent stays unpinned, and startActivity falls back to the
            // system's usual resolution.
            List<ResolveInfo> matches = getPackageManager().queryIntentActivities(i, 0);
            for (ResolveInfo info : matches)
            {
                if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana"))
                {
                    i.setPackage(info.activityInfo.packageName);
                    break;
                }
                else if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.orca"))
                {
                    i.setPackage(info.activityInfo.packageName);
                    break;
                }
            }
            startActivity(i);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as shareToFacebook with a single package prefix; the four per-app share methods
     * below differ only in that prefix.
     */
    public void shareToWhatsapp()
    {
        try
        {
            Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
            whatsappIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            whatsappIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            whatsappIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shared_via_app_prefix) + " : " + getString(R.string.app_name) + " https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
            whatsappIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            whatsappIntent.setType("image/*");
            List<ResolveInfo> matches = getPackageManager().queryIntentActivities(whatsappIntent, 0);
            for (ResolveInfo info : matches)
            {
                if (info.activityInfo.packageName.toLowerCase().startsWith("com.whatsapp"))
                {
                    whatsappIntent.setPackage(info.activityInfo.packageName);
                    break;
                }
            }
            startActivity(whatsappIntent);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void shareToInstagram()
    {
        try
        {
            Intent instagramIntent = new Intent(Intent.ACTION_SEND);
            instagramIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            instagramIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            instagramIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shared_via_app_prefix) + " : " + getString(R.string.app_name) + " https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
            instagramIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            instagramIntent.setType("image/*");
            List<ResolveInfo> matches = getPackageManager().queryIntentActivities(instagramIntent, 0);
            for (ResolveInfo info : matches)
            {
                if (info.activityInfo.packageName.toLowerCase().startsWith("com.instagram.android"))
                {
                    instagramIntent.setPackage(info.activityInfo.packageName);
                    break;
                }
            }
            startActivity(instagramIntent);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void shareToTwitter()
    {
        try
        {
            Intent twitterIntent = new Intent(Intent.ACTION_SEND);
            twitterIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            twitterIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            twitterIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shared_via_app_prefix) + " : " + getString(R.string.app_name) + " https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
            twitterIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            twitterIntent.setType("image/*");
            List<ResolveInfo> matches = getPackageManager().queryIntentActivities(twitterIntent, 0);
            for (ResolveInfo info : matches)
            {
                if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter.android"))
                {
                    twitterIntent.setPackage(info.activityInfo.packageName);
                    break;
                }
            }
            startActivity(twitterIntent);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void shareToSnapchat()
    {
        try
        {
            Intent snapchatIntent = new Intent(Intent.ACTION_SEND);
            snapchatIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            snapchatIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            snapchatIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shared_via_app_prefix) + " : " + getString(R.string.app_name) + " https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
            snapchatIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            snapchatIntent.setType("image/*");
            List<ResolveInfo> matches = getPackageManager().queryIntentActivities(snapchatIntent, 0);
            for (ResolveInfo info : matches)
            {
                if (info.activityInfo.packageName.toLowerCase().startsWith("com.snapchat.android"))
                {
                    snapchatIntent.setPackage(info.activityInfo.packageName);
                    break;
                }
            }
            startActivity(snapchatIntent);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Each of the five layouts is shown when its installed check returns true and set to GONE
     * otherwise; onCreate calls this only after the layout fields are found, since the fields are
     * null before that.
     */
    public void updateShareButtons()
    {
        if (isFacebookInstalled())
        {
            fbLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            fbLayout.setVisibility(View.GONE);
        }
        if (isInstagramInstalled())
        {
            instaLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            instaLayout.setVisibility(View.GONE);
        }
        if (isTwitterInstalled())
        {
            twitterLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            twitterLayout.setVisibility(View.GONE);
        }
        if (isWhatsappInstalled())
        {
            whatsappLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            whatsappLayout.setVisibility(View.GONE);
        }
        if (isSnapchatInstalled())
        {
            snapchatLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            snapchatLayout.setVisibility(View.GONE);
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, and any exception
     * maps to false, so the boxed result is never null. The check uses one exact package name,
     * while shareToFacebook also accepts a second prefix.
     */
    public Boolean isFacebookInstalled()
    {
        PackageManager pkManager = getPackageManager();
        boolean app_installed;
        try
        {
            pkManager.getPackageInfo("com.facebook.katana", PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (Exception e)
        {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Same exact-name check as isFacebookInstalled; isInstagramInstalled, isTwitterInstalled and
     * isSnapchatInstalled follow it with their own package names.
     */
    public Boolean isWhatsappInstalled()
    {
        PackageManager pkManager = getPackageManager();
        boolean app_installed;
        try
        {
            pkManager.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (Exception e)
        {
            app_installed = false;
        }
        return app_installed;
    }

    public Boolean isInstagramInstalled()
    {
        PackageManager pkManager = getPackageManager();
        boolean app_installed;
        try
        {
            pkManager.getPackageInfo("com.instagram.android", PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (Exception e)
        {
            app_installed = false;
        }
        return app_installed;
    }

    public Boolean isTwitterInstalled()
    {
        PackageManager pkManager = getPackageManager();
        boolean app_installed;
        try
        {
            pkManager.getPackageInfo("com.twitter.android", PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (Exception e)
        {
            app_installed = false;
        }
        return app_installed;
    }

    public Boolean isSnapchatInstalled()
    {
        PackageManager pkManager = getPackageManager();
        boolean app_installed;
        try
        {
            pkManager.getPackageInfo("com.snapchat.android", PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (Exception e)
        {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Only SaveToDcimTask calls this, and saveImage runs that task only below API 29, so this
     * public-directory lookup is never used on newer releases.
     */
    public File getCameraDirectory() {
        // Get the public DCIM directory
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

        // Check if the "Camera" folder exists
        File cameraDir = new File(storageDir, "Camera");

        // If the "Camera" folder exists, return it
        if (cameraDir.exists() && cameraDir.isDirectory()) {
            return cameraDir;
        }

        // If the "Camera" folder does not exist, search for the folder with the highest number of files
        File[] dirs = storageDir.listFiles();
        // selectedDir and maxFiles track the best candidate seen so far; starting maxFiles at 0
        // means an empty folder is never chosen.
        File selectedDir = null;
        int maxFiles = 0;

        if (dirs != null && dirs.length > 0) {
            for (File dir : dirs) {
                // Skip thumbnail and Facebook folders
                if (dir.isDirectory() && dir.listFiles().length > maxFiles
                        && !dir.getName().equalsIgnoreCase(".thumbnails")
                        && !dir.getName().equalsIgnoreCase("Facebook")) {
                    // The comparison is strict, so on a tie the earlier folder in listFiles order
                    // is kept; with folders holding 3 and 7 entries the second is chosen. Entries
                    // include subfolders, not just images.
                    selectedDir = dir;
                    maxFiles = dir.listFiles().length;
                }
            }
        }
        // Return the directory with the highest number of files
        return selectedDir != null ? selectedDir
                : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    /**
     * The payload set here is what onAcknowledgePurchaseResponse compares against before acting.
     */
    public void setupBilling(){
        // developerPayload is a static field on BillingManager, so if another screen sets it after
        // this one, onAcknowledgePurchaseResponse here returns early. setListener(this) routes
        // purchase updates to onPurchasesUpdated, and billingClient must be built before
        // onStartFreeTrial or onActivityResult use it.
        BillingManager.developerPayload = ShareActivity.class.getSimpleName();
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases().setListener(this).build();
        // Both overrides are empty, so nothing in this class reacts to what startConnection reports.
        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult)
            {
            }

            @Override
            public void onBillingServiceDisconnected()
            {
            }
        });
    }

    /**
     * Starts the purchase for productId using the client created in setupBilling.
     */
    public void onStartFreeTrial(View v){
        BillingManager.launchPurchaseFlow(billingClient, this,productId);
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_activity);
        // Falls back to a fixed weekly product id when AppPrefs has no stored id.
        productId = AppPrefs.getProductId(this);
        if(productId==null){
            productId = "anime.subscription.weekly01";
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_arrow_svg);
        getSupportActionBar().setTitle(getString(R.string.save_share));

        previewImage = findViewById(R.id.iv_image);
        videoView = findViewById(R.id.video_view_morph);
        // The intent's data URI wins; the "imageUrl" path is only turned into a URI below when no
        // data URI came in.
        imageUri = getIntent().getData();
        imagePath = getIntent().getStringExtra("imageUrl");
        if (imagePath != null)
        {
            // Takes the text after the last separator, so "/a/b/out.jpg" gives "out.jpg"; with no
            // separator lastIndexOf returns -1 and the whole string is kept.
            imageName = imagePath.substring(imagePath.lastIndexOf(File.separatorChar) + 1);
            imageFile = new File(imagePath);

        }
        getIntent().getStringExtra("videoUrl");
        isGif = getIntent().getBooleanExtra("gifUrl", false);

        videoView.setVisibility(View.GONE);
        previewImage.setVisibility(View.VISIBLE);

        // If the path lies outside the provider's configured roots, getUriForFile throws, imageUri
        // stays null, and the check below closes the screen.
        if (imageUri == null && imagePath != null)
        {
            try {
                imageFile = new File(imagePath);
                imageUri = FileProvider.getUriForFile(ShareActivity.this, getPackageName() + ".fileProvider", imageFile);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // The return stops the rest of onCreate, which assumes a usable imageUri.
        if (imageUri == null)
        {
            Toast.makeText(ShareActivity.this, getString(R.string.msg_invalid_output), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        try
        {
            // Memory and disk caching are both off, so each load reads the current bytes behind
            // imageUri; a load error is printed and the screen stays open.
            Glide.with(this).load(imageUri)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .apply(new RequestOptions())
                    .into(previewImage);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        fbLayout = findViewById(R.id.lyt_fb);
        instaLayout = findViewById(R.id.lyt_insta);
        twitterLayout = findViewById(R.id.lyt_twitter);
        whatsappLayout = findViewById(R.id.lyt_whatsapp);
        snapchatLayout = findViewById(R.id.lyt_snapchat);
        iapBottomLayout = findViewById(R.id.iapBottomArea);


        // Must come after the five layout lookups above, which it dereferences.
        updateShareButtons();

        setupBilling();
        // Unpurchased users get the HTML trial message, the arrow animation and the price panel;
        // purchased users get the paywall hidden and the share area given weight 6, the same
        // change a successful acknowledgement makes.
        if(!BillingManager.isPurchased(this)) {
            TextView tvFreeTrial = findViewById(R.id.tv_msg_4);
            String priceMessage = getString(R.string.start_your_free_3_day_pro_trial);
            // FROM_HTML_MODE_LEGACY exists only from API 24; older releases use the one-argument
            // fromHtml.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tvFreeTrial.setText((Html.fromHtml(priceMessage, Html.FROM_HTML_MODE_LEGACY)));
            } else {
                tvFreeTrial.setText((Html.fromHtml(priceMessage)));
            }
            ImageView iv = findViewById(R.id.iv_arrow);
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_up);
            iv.startAnimation( animation );

            showPriceInfo();
        } else {
            iapBottomLayout.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 6);
            findViewById(R.id.rl_share).setLayoutParams(params);
        }
        privacyText = findViewById(R.id.txt_privacy);
        termsText = findViewById(R.id.txt_terms);
        cancelSubscriptionText = findViewById(R.id.txt_cancel_subscription);
        // The privacy, cancel-subscription and terms links each open in whatever app handles
        // ACTION_VIEW for their address.
        privacyText.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://studio.example/privacycloudbasic.html"));
                startActivity(i);
            }
        });
        cancelSubscriptionText.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://support.google.com/googleplay/answer/7018481?co=GENIE.Platform%3DAndroid"));
                startActivity(i);
            }
        });
        termsText.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://www.studio.example/iosterms.html"));
                startActivity(i);
            }
        });
        updateAdsVisibility();

        // In one onCreate either an ad is shown or, when AppPrefs.isRated is true, the in-app
        // review is requested, never both; launchReviewFlow only opens the review if the request
        // succeeded.
        if(AdManager.shouldShowAd(getApplication())){
            AdManager.showAd(this);
        }else {
            if (AppPrefs.isRated(getBaseContext())) {
                ReviewManager manager = ReviewManagerFactory.create(this);
                Task<ReviewInfo> request = manager.requestReviewFlow();
                request.addOnCompleteListener(task -> {
                    launchReviewFlow(manager,task);
                });
            }
        }

    }
    /**
     * Mirrors updateShareButtons for the menu: each share item is visible only when its app's
     * installed check returns true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_share_screen, menu);
        if (menu != null)
        {
            if (isFacebookInstalled())
            {
                menu.findItem(R.id.share_facebook).setVisible(true);
            }
            else
            {
                menu.findItem(R.id.share_facebook).setVisible(false);
            }

            if (isWhatsappInstalled())
            {
                menu.findItem(R.id.share_whatsapp).setVisible(true);
            }
            else
            {
                menu.findItem(R.id.share_whatsapp).setVisible(false);
            }

            if (isInstagramInstalled())
            {
                menu.findItem(R.id.share_insta).setVisible(true);
            }
            else
            {
                menu.findItem(R.id.share_insta).setVisible(false);
            }

            if (isSnapchatInstalled())
            {
                menu.findItem(R.id.share_snap).setVisible(true);
            }
            else
            {
                menu.findItem(R.id.share_snap).setVisible(false);
            }

            if (isTwitterInstalled())
            {
                menu.findItem(R.id.share_twitter).setVisible(true);
            }
            else
            {
                menu.findItem(R.id.share_twitter).setVisible(false);
            }

        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handled items still fall through to the superclass, so the return value is whatever the
     * superclass gives. The home button goes through onBackPressed, which may show an ad first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == R.id.action_app_home)
        {
            openAppHome();
        }
        else if (itemId == R.id.share_whatsapp)
        {
            onWhatsappClick(null);
        }
        else if (itemId == R.id.share_facebook)
        {
            onFbClick(null);
        }
        else if (itemId == R.id.share_twitter)
        {
            onTwitterClick(null);
        }
        else if (itemId == R.id.share_insta)
        {
            onInstaClick(null);
        }
        else if (itemId == R.id.share_snap)
        {
            onSnapchatClick(null);
        }
        else if (itemId == R.id.share_all)
        {
            onShareClick(null);
        }
        else if (itemId == R.id.action_delete)
        {
            confirmDelete();
        }
        else if (itemId == android.R.id.home)
        {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Save path for API 29 and later: inserts a MediaStore row under DCIM/<app name>, writes the
     * cached bytes through the resolver, deletes the cache copy, and switches imageUri to the new
     * row. Unlike SaveToDcimTask it leaves imagePath as it was, but confirmDelete uses imageUri on
     * these releases.
     */
    public class SaveToMediaStoreTask extends AsyncTask<Void, Void, Void> {
        public ProcessDialog loadingDialog;

        public SaveToMediaStoreTask() {}

        @Override
        public void onPreExecute() {
            loadingDialog = new ProcessDialog(ShareActivity.this);
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            // Opened with only a data URI, there is no cached copy to save.
            if (imageName == null) return null;
            ContentResolver resolver = getContentResolver();
            ContentValues values = new ContentValues();
            // The MIME type is always declared as image/jpeg, and RELATIVE_PATH places the file in
            // a DCIM subfolder named after the app.
            values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, imageName);
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.ImageColumns.ALBUM, getString(R.string.app_name));
            values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + getString(R.string.app_name));
            // imageUri is replaced by the new row's URI before the copy, so it points at that row
            // even when the copy below fails.
            imageUri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);

            File sourceFile = new File(CacheDirs.getInstance(getBaseContext()).thumbnailDirPath, imageName);
            try {
                InputStream is = new FileInputStream(sourceFile);
                OutputStream os = resolver.openOutputStream(imageUri);
                byte[] buffer = new byte[1024];
                int length;
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
                is.close();
                os.close();
                // Only the cached file is deleted; imageFile is left in place on this path.
                sourceFile.delete();
                getContentResolver().notifyChange(imageUri, null); // notifies the gallery of the new image
            } catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void unused) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            // When doInBackground returned early because imageName was null, imageUri is unchanged
            // and the preview simply reloads the same image.
            if (imageUri != null) {
                previewImage.setImageURI(imageUri);
            }
            super.onPostExecute(unused);
        }
    }

    /**
     * RELATIVE_PATH and VOLUME_EXTERNAL_PRIMARY exist only from API 29, which decides the task.
     * The thread-pool executor lets the task run without waiting behind other AsyncTasks on the
     * default serial executor.
     */
    public final void saveImage() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            new SaveToMediaStoreTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {

            new SaveToDcimTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Reads the billing period stored under productId plus "_duration", for example
     * "anime.subscription.weekly01_duration", and uses it to pick format strings from
     * BillingManager. The stored price is then substituted into them with String.format.
     */
    public final void showPriceInfo(){
        priceText       = findViewById(R.id.tv_price);
        TextView subscriptionInfoText  = findViewById(R.id.tv_subscription_info);
        // The movement method lets a long subscription description scroll inside its TextView.
        subscriptionInfoText.setMovementMethod(new ScrollingMovementMethod());
        String period = BillingManager.getStoredPeriod(this, productId +
                "_duration");
        String priceLabel = BillingManager.getPriceLabel(this, period);
        BillingManager.getButtonText(this, period);

        String subscriptionInfo = BillingManager.getSubscriptionInfo(this, period);
        priceText.setText(String.format(priceLabel, BillingManager.getStoredPrice(this,
                    productId)));
        subscriptionInfoText.setText(String.format(subscriptionInfo, BillingManager.getStoredPrice(this,
                productId)));
        priceText.setText(String.format(priceLabel, BillingManager.getStoredPrice(this,
                productId)));

    }


    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult == null) {
            Log.wtf("KM", "onPurchasesUpdated: null BillingResult");
            return;
        }

        // Stored in a field because onAcknowledgePurchaseResponse passes it to ServerLogTask together with the acknowledgement
        // code.
        responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        StringBuilder log = new StringBuilder("onPurchasesUpdated: responseCode:" + responseCode + ",debugMessage");
        log.append(debugMessage);
        // Only code 0 reaches BillingManager; every other code is just logged, so a cancelled or
        // failed purchase leaves the paywall as it was.
        switch (responseCode) {
            case 0: // OK
                // An OK result with a null list is still passed on, with null, so BillingManager
                // can react to it.
                if (purchases == null) {
                    BillingManager.processPurchases(billingClient, null, this);
                } else {
                    if (purchases.size() > 0) {
                        // hasPurchases is only ever set to true here and never reset, so one
                        // non-empty update keeps the success branch in onAcknowledgePurchaseResponse open for the rest of the
                        // activity's life.
                        hasPurchases = true;
                    }
                    BillingManager.processPurchases(billingClient, purchases, this);
                }
                break;
            case 1: // user canceled
                Log.i("KM", "onPurchasesUpdated: User canceled the purchase");
                break;
            case 7: // item already owned
                Log.i("KM", "onPurchasesUpdated: The user already owns this item");
                break;
            case 8: // item not owned
                Log.i("KM", "onPurchasesUpdated: The user does not own this item");
                break;
            case 5: // developer error
                Log.e("KM", "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                break;
            case -2: // feature not supported
                Log.i("KM", "onPurchasesUpdated: The feature is not supported");
            default:
                break;
        }
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        // Returns early when the shared payload was last set by another class, so acknowledgements
        // meant for another screen are ignored here.
        if (!BillingManager.developerPayload.equals(ShareActivity.class.getSimpleName())) return;
        int    responseCodeResult = billingResult.getResponseCode();
        String debugMessage      = billingResult.getDebugMessage();
        StringBuilder log = new StringBuilder("onAcknowledgePurchaseResponse: responseCode:" + responseCodeResult + ",debugMessage");
        log.append(debugMessage);
        // The success branch runs when acknowledgement returned 0 or when the last purchase update
        // carried at least one purchase; the failure is logged only when both are false.
        // responseCode is whatever onPurchasesUpdated last stored, or 0 if it has not run since this activity was
        // created.
        if (billingResult.getResponseCode() != 0&&!hasPurchases) {
            // ServerLogTask receives the last purchase-update code, this acknowledgement code and
            // a success flag.
            new BillingManager.ServerLogTask(ShareActivity.this, responseCode,
                    responseCodeResult, false).execute();
        } else {
            new BillingManager.ServerLogTask(ShareActivity.this, responseCode,
                    responseCodeResult, true).execute();

            // The purchase is recorded before the GIF check, so a GIF session finishes already
            // marked as purchased but without saving the image.
            BillingManager.setInAppPurchased(this, true);
            if (isGif) {
                finish();
                return;
            }
            saveImage();
            iapBottomLayout.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 6);
            findViewById(R.id.rl_share).setLayoutParams(params);
        }

    }
    /**
     * Only acts for unpurchased users, making the paywall area visible and hiding the banner
     * container; for purchased users it changes nothing, leaving onCreate's layout in place.
     */
    public final void updateAdsVisibility() {
        if(!BillingManager.isPurchased(this)) {
            LinearLayout layoutBannerAd = findViewById(R.id.layout_ads);
            findViewById(R.id.iapBottomArea).setVisibility(View.VISIBLE);
            layoutBannerAd.setVisibility(View.GONE);
        }

    }
    public final void openAppHome()
    {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TASK with NEW_TASK empties the current task, so MainActivity becomes its only
        // activity and back cannot return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK| Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    @Override
    public void onBackPressed()
    {
        // The ad is requested before super, which then finishes this activity.
        if (AdManager.shouldShowAd(getApplication()))
        {
            AdManager.showAd(this);
        }
        super.onBackPressed();
    }
    /**
     * Only request code 104 with RESULT_OK and non-null data is handled; every result is still
     * passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                case 104:
                    if (data != null)
                    {
                        // The "purcaseType" extra carries either a product id or "restore_click";
                        // when it is missing, a yearly product id is used.
                        String purchaseType = data.getStringExtra("purcaseType");
                        if (purchaseType == null) purchaseType = "anime.subscription.yearly";
                        // "restore_click" checks existing purchases through billingClient; any
                        // other value starts a purchase flow for that product id.
                        if(purchaseType.equals("restore_click")){
                            BillingManager.checkAlreadyPurchased(billingClient, this, this);
                        }else {
                            BillingManager.launchPurchaseFlow(billingClient, this, purchaseType);
                        }
                    }

                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Asks for confirmation, then deletes the current image; only a successful delete shows a
     * toast and closes the screen, and a failed one leaves the screen open with no message.
     */
    public void confirmDelete()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setIconAttribute(android.R.attr.alertDialogIcon);
        builder.setTitle(getString(R.string.msg_delete_file));
        builder.setMessage(getString(R.string.msg_delete_confirmation));
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                boolean deleted = false;
                // This local shadows the field, so the field imageFile is not touched by a delete.
                File imageFile = null;
                // From API 29 the delete goes through imageUri, which after SaveToMediaStoreTask
                // is the gallery row; success means at least one row was removed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    deleted = getApplicationContext().getContentResolver().delete(imageUri, null, null) > 0;

                } else {
                    if(imagePath != null){
                        imageFile =  new File(imagePath);

                    }

                    if(imageFile != null && imageFile.exists()) {
                        deleted = imageFile.delete();
                    }
                    // Below API 29 the file is deleted first and then any MediaStore rows whose
                    // DATA equals imagePath are removed; only the file deletion sets deleted.
                    getApplicationContext().getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA
                            + "=?", new String[]{imagePath});
                }
                // Runs whether or not anything was deleted, so observers of imageUri re-query in
                // both cases.
                getApplicationContext().getContentResolver().notifyChange(imageUri, null); // notifies the gallery of the removal

                if(deleted){
                    Toast.makeText(ShareActivity.this, getString(R.string.delete_confirmation), Toast.LENGTH_SHORT).show();
                    finish();
                }

            }

        }).setNegativeButton(getString(R.string.no), null);
        builder.show();
    }
}
