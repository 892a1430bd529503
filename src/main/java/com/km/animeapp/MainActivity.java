/*
 * Hosts the home screen: a navigation drawer, effect buttons and, for users without a stored
 * purchase, a subscription panel with purchase and policy links. onCreate builds the BillingClient
 * first, then 3 seconds later asks BillingManager to restore purchases and passes the answer to
 * handleSubscriptionResult, which may restart the app through SplashScreen. Purchases started from
 * the purchase screen or the panel's button return through onPurchasesUpdated and then
 * onAcknowledgePurchaseResponse, which share billingResponseCode and purchaseFound. Effect buttons
 * reach CompositeGalleryScreen directly on Android 10 and up, or after a storage-permission
 * request whose code openFeatureByCode maps back to a feature type.
 */
package com.km.animeapp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.image.AnimationHelper;
import app.image.AppPrefs;
import app.image.ConfigFetchTask;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.km.animeapp.cropperlibrary.CropperLibMainActivity;
import com.km.inapppurchase.InAppPurchaseOptionScreen;

import billing.BillingManager;
import billing.SkuDetailsLoadedListener;

import app.imagecut.CloudDialogs;
import app.imagecut.NetworkChecker;

import ads.AdManager;

import app.config.RemoteConfig;

import shared.SharedBitmaps;

import java.io.File;
import java.util.List;

import settings.SettingsOpener;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

public class MainActivity extends AppCompatActivity implements
        PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {

    /**
     * Codes 111 to 116 double as storage-permission request codes, and openFeatureByCode maps each
     * back to one feature; for example, 114 maps to REALISTIC and 111 to ANIME. A result arriving
     * with 111 is also handled in onActivityResult, where the picked image is forwarded to the
     * cropper.
     */
    private static final int MY_ACTIVITY_CROPPER = 111;
    private static final int MY_PRINCESS_ACTIVITY = 112;
    private static final int MY_CARTOON_ACTIVITY = 113;
    private static final int MY_PORTRAIT_ACTIVITY = 114;
    private static final int MY_ARTIST_ACTIVITY = 115;
    private static final int MY_FULL_FIGURE_ACTIVITY = 116;
    /**
     * Request code for InAppPurchaseOptionScreen, handled in onActivityResult.
     */
    private static final int MY_SUBS_ACTIVITY = 104;


    /**
     * Assigned in setupNavigation, which onCreate runs before anything reads it, such as
     * onBackPressed.
     */
    public DrawerLayout drawerLayout;
    /**
     * Built in initBilling; the purchase paths check it for null before use.
     */
    public BillingClient billingClient;
    public int billingResponseCode;
    /**
     * Snapshot of BillingManager.isPurchased taken in onCreate. handleSubscriptionResult compares
     * the restored state with it to decide whether to clear the flag or restart.
     */
    public boolean subscribed;
    public boolean purchaseFound;
    public String productId;

    static {
        // Lets AppCompat load vector drawables from resources on platform versions without native
        // support; runs once when the class is loaded.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Static, so the value lives for the whole process and is shared by every instance. The
     * persisted count lives in AppPrefs, and incrementLaunchCount reloads it before adding one.
     */
    public static int launchCount = 0;

    public TextView ratesText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_with_nav);

        // This SKU is the one that onPurchaseClick buys and that updateSubscriptionInfo looks up
        // prices for.
        productId = AppPrefs.getProductId(this);

        if (productId == null) {
            productId = "anime.subscription.weekly01"; // fallback default
        }

        // The delayed restore check and the purchase buttons all use billingClient, so it must
        // exist before them. This call also sets developerPayload, which onAcknowledgePurchaseResponse() checks.
        initBilling();  // initialize billing here, before restore

        setupNavigation();

        // subscription check with restore purchases asynchronously
        new Handler().postDelayed(
                this::launchSubscriptionCheck, 3000);


        // Read from local state rather than from the billing connection, so choosing the layout
        // does not wait for Play. The delayed check posted above runs on the main thread after
        // this onCreate returns, so subscribed is already set when handleSubscriptionResult reads
        // it.
        subscribed = BillingManager.isPurchased(this);

        FrameLayout container = findViewById(R.id.fl_container_main);
        // Cleared so that only one of the two layouts ends up in the container.
        container.removeAllViews();

        if (subscribed) {
            LayoutInflater.from(this).inflate(R.layout.activity_main_pro, container);
        } else {
            LayoutInflater.from(this).inflate(R.layout.activity_main, container);

            // The count advances only for users without a purchase. Example: a stored count of 5
            // becomes 6, and 6 % 3 == 0 opens the purchase screen; counts of 4 and 5 do not.
            incrementLaunchCount();
            launchCount = AppPrefs.getAppLaunchCount(this);

            if (launchCount % 3 == 0) {
                Intent purchaseIntent = new Intent(this, InAppPurchaseOptionScreen.class);
                startActivityForResult(purchaseIntent, MY_SUBS_ACTIVITY);
            }

            // Show subscription UI
            showProLayout();

            // These views belong to activity_main, so they are wired only in this branch.
            View tv_privacy = findViewById(R.id.btn_privacy);
            tv_privacy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("https://company.example/privacycloudbasic.html"));
                    MainActivity.this.startActivity(i);
                }
            });


            View tv_Unsubs = findViewById(R.id.btn_how_to_unsubscribe);
            tv_Unsubs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("https://support.google.com/googleplay/answer/7018481?co=GENIE.Platform%3DAndroid"));
                    MainActivity.this.startActivity(i);
                }
            });

            View tv_terms = findViewById(R.id.btn_terms);
            tv_terms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("https://www.company.example/iosterms.html"));
                    MainActivity.this.startActivity(i);
                }
            });

            // The cart icon pulses with zoom_in_out and opens the same purchase screen as the
            // every-third-launch prompt, under the same request code.
            AppCompatImageView cartIcon = findViewById(R.id.iv_cart);
            AnimationHelper.playAnimation(MainActivity.this, cartIcon, R.anim.zoom_in_out, null);

            cartIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent purchaseIntent = new Intent(MainActivity.this, InAppPurchaseOptionScreen.class);
                    startActivityForResult(purchaseIntent, MY_SUBS_ACTIVITY);
                }
            });
        }

        // Runs for both layouts; AdManager alone decides whether to show.
        if (AdManager.shouldShowAd(this.getApplication())) {
            AdManager.showAd(this);
        }

        fetchLaunchAd();
    }

    /**
     * Starts the remote config fetch only when AppPrefs holds no tier and a network is available.
     * The task runs on the shared thread-pool executor rather than the default serial one, so it
     * does not queue behind other AsyncTasks.
     */
    public final void fetchLaunchAd() {
        if (TextUtils.isEmpty(AppPrefs.getTier(this)) && NetworkChecker.isNetworkAvailable(this)) {
            // Only fetch if tier is not cached
            new ConfigFetchTask(this, MainActivity::onAdResponse)
                    .executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR,
                            "https://ads.company.example/adserver/api/2/animecameralaunch"
                    );
        }
    }

    /**
     * Passed to ConfigFetchTask as a method reference to receive the fetched RemoteConfig.
     */
    public static void onAdResponse(RemoteConfig response) {
    }

    /**
     * These static helpers forward to instance methods of the given activity. Anonymous listeners
     * use them to call back into MainActivity.this.
     */
    public static void callUpdateSubscriptionInfo(MainActivity context) {
        context.updateSubscriptionInfo();
    }

    public static void runQueryPurchases(MainActivity context) {
        context.queryPurchases();
    }

    public static DrawerLayout getDrawerLayout(MainActivity context) {
        return context.drawerLayout;
    }

    public static void launchShare(MainActivity context) {
        context.shareApp();
    }

    public static void openGalleryFeature(MainActivity context, String featureType) {
        context.openFeatureScreen(featureType);
    }

    /**
     * Covers the four combinations of (foundActive, subscribed). (false, true) clears the stored
     * purchase flag. (true, false) sets the flag and restarts through SplashScreen. (true, true)
     * leaves the flag set without a restart. (false, false) changes nothing.
     */
    private void handleSubscriptionResult(boolean foundActive) {
        new StringBuilder().append("Checking if sub is active current purchase:")
                .append(subscribed)
                .append(" , foundActive=")
                .append(foundActive);

        boolean isSubActive = false;

        if (!foundActive && subscribed) {
            // Fully expired: Set purchase false
            BillingManager.setInAppPurchased(MainActivity.this, false);
        } else if (foundActive && !subscribed) {
            // New purchase
            isSubActive = true;

            BillingManager.setInAppPurchased(MainActivity.this, true);
        } else if (foundActive) {
            // Renewal or another active state
            isSubActive = true;
        }

        new StringBuilder().append("onPostExecute old purchase:")
                .append(subscribed)
                .append(", newPurchase=")
                .append(isSubActive);

        // The restart happens only when an active subscription is newly found. Clearing the task
        // and starting SplashScreen rebuilds MainActivity, whose onCreate then reads the updated
        // flag and inflates the pro layout.
        if (!subscribed && isSubActive) {
            Intent intent = new Intent(MainActivity.this, SplashScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }


    /**
     * Passes this activity both as Context and as listener, with handleSubscriptionResult as the
     * callback. billingClient must already exist; initBilling creates it synchronously in onCreate
     * before this is posted.
     */
    private void launchSubscriptionCheck() {
        BillingManager.restorePurchases(
                billingClient,
                MainActivity.this,
                this,
                this::handleSubscriptionResult
        );
    }


    // Called by the billing client when purchases are updated
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

        // Kept in a field because onAcknowledgePurchaseResponse() later reports this purchase-flow code together with the
        // acknowledgement code.
        billingResponseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        new StringBuilder().append("onPurchasesUpdated: responseCode:").append(billingResponseCode)
                .append(",debugMessage").append(debugMessage);
        // The codes follow BillingClient.BillingResponseCode: 0 OK, 1 USER_CANCELED, 5
        // DEVELOPER_ERROR, 7 ITEM_ALREADY_OWNED, 8 ITEM_NOT_OWNED, -2 FEATURE_NOT_SUPPORTED. Any
        // other code falls through without action.
        switch (billingResponseCode) {
            case 0:
                // A null list is still handed to processPurchases, as null.
                if (list == null) {
                    BillingManager.processPurchases(billingClient, null, this);
                } else {
                    if (list.size() > 0) {
                        // Set only for a non-empty list, and nothing in this class resets it to
                        // false. onAcknowledgePurchaseResponse() reads it to treat a later failed acknowledgement as success.
                        purchaseFound = true;
                    }
                    BillingManager.processPurchases(billingClient, list, this);
                }
                break;

            case 1:

                Log.i("KM", "onPurchasesUpdated: " +
                        "User canceled the purchase");
                break;
            case 5:

                /*
                 * Developer error means that Google Play does not recognize the
                 * configuration. If you are just getting started, make sure you
                 * have configured the application correctly in the
                 * Google Play Console. The SKU product ID must match and the APK
                 * you are using must be signed with release keys.
                 */
                Log.e("KM", "onPurchasesUpdated: " +
                        "Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                break;

            case 7:
                Log.i("KM", "onPurchasesUpdated: The user already owns this item");
                break;
            case 8:
                Log.i("KM", "onPurchasesUpdated: The user does not own this item");
                break;
            case -2:
                Log.i("KM", "onPurchasesUpdated: The feature is not supported");
                break;
        }
    }

    // Called by the billing client when a purchase acknowledgement completes
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        // Ignore responses for flows not started from this screen
        if (!BillingManager.developerPayload.equals(MainActivity.class.getSimpleName())) return;

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        new StringBuilder().append("onAcknowledgePurchaseResponse: responseCode:").append(responseCode)
                .append(",debugMessage").append(debugMessage);

        // The success branch is taken when the acknowledgement code is 0, or when purchaseFound is
        // already true. Example: ack code 6 with purchaseFound false only logs a failure, but ack
        // code 6 after a non-empty purchase list still marks the purchase and restarts.
        if (billingResult.getResponseCode() != 0 && !purchaseFound) {
            // Receives the earlier purchase-flow code, the acknowledgement code and a success
            // flag.
            new BillingManager.ServerLogTask(this, billingResponseCode, responseCode, false)
                    .execute();

        } else {


            new BillingManager.ServerLogTask(this, billingResponseCode, responseCode, true)
                    .execute();

            // Set before restarting, so the new MainActivity reads isPurchased as true and
            // inflates the pro layout.
            BillingManager.setInAppPurchased(MainActivity.this, true);

            Intent intent = new Intent(MainActivity.this, SplashScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }

    }


    /**
     * Called once from onCreate. The listener is this activity, so purchase updates arrive in
     * onPurchasesUpdated. The Play Billing library requires enablePendingPurchases before build.
     */
    public void initBilling() {
        // onAcknowledgePurchaseResponse() ignores acknowledgements unless this holds MainActivity's simple name, so every
        // purchase launch here sets it again first.
        BillingManager.developerPayload = MainActivity.class.getSimpleName();
        // Build the billing client and start the connection
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Purchases are queried once setup reports back, whatever its result code.
                runQueryPurchases(MainActivity.this);
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * Looks up views from activity_main. It is called only in the non-subscribed branch, where
     * that layout was inflated.
     */
    public final void showProLayout() {
        ConstraintLayout mainProLayout = findViewById(R.id.layout_iap_main);
        LinearLayout adView = findViewById(R.id.layout_ads);
        mainProLayout.setVisibility(View.VISIBLE);
        adView.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled. Other results, and any unlisted request code, go
        // straight to super.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // 100 is the cropper request code used below. EditFilteredScreen opens only when
                // SharedBitmaps.frameBitmap is non-null.
                case 100:
                    if (SharedBitmaps.frameBitmap != null) {
                        Intent i = new Intent(this, EditFilteredScreen.class);
                        startActivity(i);
                    }
                    break;
                case MY_SUBS_ACTIVITY:

                    if (data != null) {
                        // The purchase screen returns the chosen SKU under the key "purcaseType",
                        // and a missing value falls back to the yearly SKU. The value
                        // "restore_click" asks for a restore instead of a purchase.
                        String sku = data.getStringExtra("purcaseType");
                        if (sku == null) {

                            sku = "anime.subscription.yearly";
                        }

                        if (billingClient != null) {
                            // Reset here so that onAcknowledgePurchaseResponse accepts the
                            // acknowledgement that comes from this flow.
                            BillingManager.developerPayload = MainActivity.class.getSimpleName();
                            if (sku.equals("restore_click")) {
                                BillingManager.checkAlreadyPurchased(billingClient, this, this);
                            } else {
                                BillingManager.launchPurchaseFlow(billingClient, this, sku);
                            }
                        }

                    }
                    break;


                case MY_ACTIVITY_CROPPER:

                    if (data != null) {

                        Intent intent = new Intent(MainActivity.this, CropperLibMainActivity.class);


                        // Prefers the result's data URI and otherwise builds a file URI from the
                        // "path" extra.
                        if (null != data.getData())
                            intent.setData(data.getData());
                        else
                            intent.setData(Uri.fromFile(new
                                    File(data.getStringExtra("path"))));
                        // Asks for a 256 by 256 portrait crop; its result returns under request
                        // code 100, handled above.
                        intent.putExtra("IS_LANDSCAPE", false);
                        intent.putExtra("ASPECT_WIDTH", 256);
                        intent.putExtra("ASPECT_HEIGHT", 256);
                        intent.putExtra("extra_cropper_rect", true);
                        intent.putExtra("icon for shape rotate", R.drawable.ic_rotate_left);
                        intent.putExtra("top bar background", getResources().getColor(R.color.colorPrimary));
                        startActivityForResult(intent, 100);

                    }
                    break;

                default:
                    break;
            }
        }


        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only when the drawer is closed does default back
        // handling run.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }


    // handle button activities
    public void onPurchaseClick(View v) {

        // Buys productId, taken from AppPrefs or the weekly fallback. The purchase-screen path
        // instead uses the SKU that screen returns.
        if (billingClient != null) {
            BillingManager.developerPayload = MainActivity.class.getSimpleName();
            BillingManager.launchPurchaseFlow(
                    billingClient,
                    this,
                     productId
            );
        }

    }


    /**
     * Toggles the start-edge drawer open or closed.
     */
    public void onClickDrawer(View view) {

        if (drawerLayout != null) {
            if (drawerLayout.isDrawerOpen(GravityCompat.START))

                drawerLayout.closeDrawer(GravityCompat.START);
            else
                drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    /**
     * From Android 10 (Q) on, the gallery opens without a storage permission. Below that,
     * WRITE_EXTERNAL_STORAGE is requested with this effect's code, and a grant resumes in
     * openFeatureByCode.
     */
    public void onClickAnimeEffect(View view) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            openFeatureScreen(CompositeGalleryScreen.FeatureType.ANIME.toString());
        } else {
            requestStoragePermission(MY_ACTIVITY_CROPPER);
        }

    }

    public void onClickPrincessEffect(View view) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            openFeatureScreen(CompositeGalleryScreen.FeatureType.PRINCESS.toString());
        } else {
            requestStoragePermission(MY_PRINCESS_ACTIVITY);
        }


    }

    /**
     * REALISTIC uses MY_PORTRAIT_ACTIVITY as its code, and openFeatureByCode maps 114 back to
     * REALISTIC.
     */
    public void onClickRealisticEffect(View view) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            openFeatureScreen(CompositeGalleryScreen.FeatureType.REALISTIC.toString());
        } else {
            requestStoragePermission(MY_PORTRAIT_ACTIVITY);
        }

    }

    public void onClickCartoonEffect(View view) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            openFeatureScreen(CompositeGalleryScreen.FeatureType.CARTOON.toString());
        } else {
            requestStoragePermission(MY_CARTOON_ACTIVITY);
        }

    }

    public void onClickArtistEffect(View view) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            openFeatureScreen(CompositeGalleryScreen.FeatureType.ARTIST.toString());
        } else {
            requestStoragePermission(MY_ARTIST_ACTIVITY);
        }

    }

    public void onClickFullBodyEffect(View view) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            openFeatureScreen(CompositeGalleryScreen.FeatureType.FULL_BODY.toString());
        } else {
            requestStoragePermission(MY_FULL_FIGURE_ACTIVITY);
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Only the first grant result is checked, since one permission is requested. An empty
        // array, as on a cancelled request, counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            // Every request code reaches this call; openFeatureByCode ignores codes outside 111 to
            // 116.
            openFeatureByCode(requestCode);

        } else {
            // Shows an indefinite Snackbar whose action opens the app settings, so the user can
            // grant the permission by hand.
            Snackbar.make(findViewById(R.id.drawer_layout), R.string.permissions_not_granted_rw, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.goToPermissionSetting, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Start a new activity to display permission settings.
                            SettingsOpener.openAppSettings(MainActivity.this);
                        }
                    }).show();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    /**
     * queryInAppSkuDetails loads product details, then onSkuDetailsLoaded switches to the main
     * thread before updateSubscriptionInfo touches views, because the callback thread is not
     * specified here.
     */
    public final void queryPurchases() {
        BillingManager.queryInAppSkuDetails(billingClient, this, new SkuDetailsLoadedListener() {
            @Override
            public void onSkuDetailsLoaded() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callUpdateSubscriptionInfo(MainActivity.this);
                    }
                });

            }
        });
    }

    /**
     * Read-modify-write of the persisted count; it also leaves the new value in the static
     * launchCount.
     */
    public final void incrementLaunchCount() {
        launchCount = AppPrefs.getAppLaunchCount(this);
        launchCount++;
        AppPrefs.setAppLaunchCount(this, launchCount);
    }

    /**
     * There are three paths. If the permission is already granted, the feature opens at once.
     * After an earlier denial, a Snackbar explains and its action sends the request. Otherwise the
     * request is sent directly. Results return to onRequestPermissionsResult with the same
     * requestCode.
     */
    public final void requestStoragePermission(final int requestCode) {


        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                Snackbar.make(findViewById(R.id.drawer_layout), R.string.permissions_not_granted_rw, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.done, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        requestCode);
                            }
                        }).show();
            } else {

                // No explanation needed, we can request the permission.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            requestCode);
                }
            }
        } else {

            openFeatureByCode(requestCode);

        }


    }

    /**
     * The default branch returns for any code outside 111 to 116, so featureType is always
     * assigned before it is used.
     */
    public final void openFeatureByCode(int requestCode) {

        CompositeGalleryScreen.FeatureType featureType;

        switch (requestCode) {
            case MY_ACTIVITY_CROPPER:
                featureType = CompositeGalleryScreen.FeatureType.ANIME;
                break;
            case MY_PRINCESS_ACTIVITY:
                featureType = CompositeGalleryScreen.FeatureType.PRINCESS;
                break;

            case MY_CARTOON_ACTIVITY:
                featureType = CompositeGalleryScreen.FeatureType.CARTOON;
                break;


            case MY_PORTRAIT_ACTIVITY:
                featureType = CompositeGalleryScreen.FeatureType.REALISTIC;
                break;
            case MY_ARTIST_ACTIVITY:
                featureType = CompositeGalleryScreen.FeatureType.ARTIST;
                break;


            case MY_FULL_FIGURE_ACTIVITY:
                featureType = CompositeGalleryScreen.FeatureType.FULL_BODY;
                break;

            default:
                return;


        }

        openFeatureScreen(featureType.toString());
    }

    /**
     * When AppPrefs.isPopupAsked is true and consent is not yet agreed, a consent dialog comes
     * first. Agreeing stores consent and re-enters this method through openGalleryFeature;
     * isAgreed is then true, so the second pass opens the gallery. Denying leaves the user on this
     * screen.
     */
    public final void openFeatureScreen(String featureType) {

        if (AppPrefs.isPopupAsked(this)) {

            if (!CloudDialogs.ConsentPrefs.isAgreed(this)) {

                CloudDialogs.showConsentDialog(this, new CloudDialogs.CloudListener() {
                    @Override
                    public void onAgree() {
                        CloudDialogs.ConsentPrefs.setAgreed(MainActivity.this, true);

                        openGalleryFeature(MainActivity.this, featureType);
                    }

                    @Override
                    public void onDeny() {

                    }

                    @Override
                    public void onAcknowledge() {
                        // Not used in this case
                    }
                });
            } else {

                // Both launch paths send the same extras: a localized title and the feature type's
                // name under "extra_feature_type".
                Intent intent = new Intent(this, CompositeGalleryScreen.class);
                intent.putExtra("title", getString(R.string.select_photo));
                intent.putExtra("extra_feature_type", featureType);
                startActivity(intent);
            }
        } else {

            Intent intent = new Intent(this, CompositeGalleryScreen.class);
            intent.putExtra("title", getString(R.string.select_photo));
            intent.putExtra("extra_feature_type", featureType);
            startActivity(intent);
        }
    }

    public final void setupNavigation() {

        drawerLayout = findViewById(R.id.drawer_layout);

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {

                        // Keeps the item highlighted and closes the drawer before acting.
                        menuItem.setChecked(true);
                        // close drawer when item is tapped
                        getDrawerLayout(MainActivity.this).closeDrawers();

                        Intent i;
                        // Items not listed here only close the drawer. Returning true marks the
                        // tapped item as selected.
                        switch (menuItem.getItemId()) {
                            case R.id.nav_create:
                                // Takes the same path as the Anime button; null is passed because
                                // the view argument is not read.
                                onClickAnimeEffect(null);
                                break;
                            case R.id.nav_privacy_policy:
                                i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse("https://company.example/privacycloudbasic.html"));
                                MainActivity.this.startActivity(i);
                                break;
                            case R.id.nav_share:
                                launchShare(MainActivity.this);
                                break;
                            case R.id.nav_unsubs:
                                i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse("https://support.google.com/googleplay/answer/7018481?co=GENIE.Platform%3DAndroid"));
                                MainActivity.this.startActivity(i);
                                break;

                        }
                        return true;
                    }
                });
    }

    /**
     * The message joins the app's share-by string, a space, share_link, the package name and fixed
     * referrer parameters. The package name follows share_link directly, so com.km.animeapp yields
     * "...com.km.animeapp&referrer=...".
     */
    public final void shareApp() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        String appId = getPackageName();
        sharingIntent.setType("text/plain");
        String message = getString(R.string.shared_by_dexati_app) + " " + getString(R.string.share_link)
                + appId + "&referrer=utm_source%3Dsocialsharehome%26utm_medium%3Dgenericshare";

        sharingIntent.putExtra(Intent.EXTRA_TEXT, " " + message);

        // createChooser makes the system show an app picker every time, titled lbl_share_app.
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.lbl_share_app)));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * The stored period, label templates and price all come through BillingManager, keyed by
     * productId. Example: "anime.subscription.weekly01" looks up the period under
     * "anime.subscription.weekly01_duration". That period picks the label and info templates,
     * which String.format then fills with the stored price.
     */
    public final void updateSubscriptionInfo() {
        ratesText = findViewById(R.id.txt_rates);
        TextView tv_subscription_info = findViewById(R.id.tv_subscription_info);


        // When the inflated layout has no txt_rates view, nothing is updated.
        if (ratesText == null) return;

        String duration = BillingManager.getStoredPeriod(this, productId + "_duration");

        String label = BillingManager.getPriceLabel(this, duration);
        String buttonText = BillingManager.getButtonText(this, duration);
        String subsInfo = BillingManager.getSubscriptionInfo(this, duration);



        ratesText.setText(String.format(label, BillingManager.getStoredPrice(this, productId)));
        tv_subscription_info.setText(String.format(subsInfo, BillingManager.getStoredPrice(this, productId)));
    }
}
