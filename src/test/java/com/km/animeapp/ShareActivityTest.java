/*
 * Exercises ShareActivity on a small saved JPEG: opening with and without an image, share targets,
 * the home and delete menu items, the free-user purchase panel, a trial purchase against the test
 * billing store, and the ad or review prompts. setUp encodes a fresh 4×4 red JPEG, resets the test
 * store and BillingManager's static product map, clears FileProvider's cached roots, and writes
 * the image into the files folder. open() builds the activity through setup and drains the main
 * looper; buyTrial primes a product and the next purchase, then taps the trial button. Tests that
 * wait on background work poll with sleeps and looper idles.
 */
package com.km.animeapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import ads.AdManager;
import app.image.AppPrefs;
import billing.BillingManager;
import storage.CacheDirs;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    /**
     * Product id used both as a preference key and in the test product and purchase JSON.
     */
    private static final String WEEKLY = "anime.subscription.weekly01";
    /**
     * Static so the static write() can reach it; it is rebuilt in every setUp and later compared
     * byte for byte with what the gallery copy holds.
     */
    private static byte[] jpeg;
    private Application app;
    private File image;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        jpeg = out.toByteArray();
        // Both are static and outlive a test, so a product or purchase left by one test would leak
        // into the next.
        BillingClient.resetTestStore();
        BillingManager.skuDetailsMap = null;
        // FileProvider keeps its roots per authority for the JVM; each test has its own data folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        image = write(app.getFilesDir(), "20240101120000.jpg");
    }

    private static File write(File dir, String name) throws Exception {
        // The thumbnail folder may not exist yet; mkdirs' result is ignored and the write below
        // fails if the folder is still missing.
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream os = new FileOutputStream(f)) {
            os.write(jpeg);
        }
        return f;
    }

    private Intent imageIntent() {
        // The activity receives a file path under "imageUrl" and turns it into a content uri
        // itself.
        return new Intent(app, ShareActivity.class).putExtra("imageUrl", image.getPath());
    }

    private static ShareActivity open(Intent intent) {
        // setup runs create, start and resume; the idle then runs work they posted.
        ShareActivity a = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void showsSavedImageUnderBackArrowAndTitle() {
        ShareActivity a = open(imageIntent());
        // The path was converted through the fileProvider authority, not kept as a file uri.
        assertEquals("com.km.animeapp.fileProvider", a.imageUri.getAuthority());
        assertEquals(app.getString(R.string.save_share), ((Toolbar) a.findViewById(R.id.toolbar)).getTitle());
        assertTrue((a.getSupportActionBar().getDisplayOptions() & androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Glide's target tag on the view shows an image load was started into it.
        assertNotNull(a.findViewById(R.id.iv_image).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag));
        assertFalse(a.isFinishing());
    }

    @Test
    public void withoutImageToastsAndCloses() {
        // No image extra: the activity toasts an error and finishes.
        ShareActivity a = open(new Intent(app, ShareActivity.class));
        assertEquals(app.getString(R.string.msg_invalid_output), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void sharesToInstalledAppAndToAny() throws Exception {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = "com.whatsapp";
        pm.installPackage(info);
        ComponentName picker = new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker");
        pm.addActivityIfNotPresent(picker);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        pm.addIntentFilterForActivity(picker, filter);

        ShareActivity a = open(imageIntent());
        // The row and menu item for the installed package show; those for packages not installed
        // stay hidden.
        assertEquals(View.VISIBLE, a.findViewById(R.id.lyt_whatsapp).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.lyt_fb).getVisibility());
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.share_whatsapp).isVisible());
        assertFalse(toolbar.getMenu().findItem(R.id.share_insta).isVisible());

        // The row sends directly to that package, with the content uri as the stream and text
        // ending in the app name and its Play Store link.
        a.findViewById(R.id.lyt_whatsapp).performClick();
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals(a.imageUri, sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith(app.getString(R.string.app_name)
                + " https://play.google.com/store/apps/details?id=com.km.animeapp"));

        // share_all leaves the package unset, so the system offers every matching app.
        shadowOf(a).clickMenuItem(R.id.share_all);
        sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertNull(sent.getPackage());
    }

    @Test
    public void homeMenuReturnsToMainClearingTask() {
        ShareActivity a = open(imageIntent());
        shadowOf(a).clickMenuItem(R.id.action_app_home);
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Masking checks that both flags are set while ignoring any others.
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK;
        assertEquals(flags, home.getFlags() & flags);
    }

    @Test
    public void deleteAsksThenDeletesAndCloses() {
        ShareActivity a = open(imageIntent());
        // Delete only asks first; the activity keeps running until the dialog is confirmed.
        shadowOf(a).clickMenuItem(R.id.action_delete);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.msg_delete_confirmation),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(a.isFinishing());

        // Confirming removes the file, toasts and finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(image.exists());
        assertEquals(app.getString(R.string.delete_confirmation), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void freePanelShowsStoredPriceAndPeriod() {
        // Price is stored under the product id and the billing period under the id plus
        // "_duration"; commit writes synchronously, so the values are there when the activity is
        // created.
        app.getSharedPreferences("launch_prefs", 0).edit().putString(WEEKLY, "$2.99")
                .putString(WEEKLY + "_duration", "P1M").commit();
        ShareActivity a = open(imageIntent());
        assertEquals(View.VISIBLE, a.findViewById(R.id.iapBottomArea).getVisibility());
        // The ads area is hidden while the purchase panel shows.
        assertEquals(View.GONE, a.findViewById(R.id.layout_ads).getVisibility());
        String trial = ((TextView) a.findViewById(R.id.tv_msg_4)).getText().toString();
        // The trial text is rendered from markup, so it contains FREE but not the raw bold tag.
        assertTrue(trial.contains("FREE") && !trial.contains("<b>"));
        assertNotNull(a.findViewById(R.id.iv_arrow).getAnimation());
        // With the stored "$2.99" and a "P1M" period the price line uses the monthly rate string.
        assertEquals(String.format(app.getString(R.string.txt_iap_monthly_rate_new), "$2.99"),
                ((TextView) a.findViewById(R.id.tv_price)).getText().toString());
        assertTrue(((TextView) a.findViewById(R.id.tv_subscription_info)).getText().toString().contains("$2.99"));
    }

    /** Taps the trial button with a store that completes the next flow with an unacknowledged purchase. */
    private static void buyTrial(ShareActivity a) throws Exception {
        // One subscription product with a single offer whose single pricing phase is weekly.
        ProductDetails weekly = new ProductDetails("{productId:'" + WEEKLY + "',type:'subs',subscriptionOfferDetails:"
                + "[{offerIdToken:'o1',pricingPhases:[{formattedPrice:'$2.99',billingPeriod:'P1W'}]}]}");
        BillingClient.addTestProduct(weekly);
        // Filled directly so the manager finds the product without querying the store.
        BillingManager.skuDetailsMap = new HashMap<>();
        BillingManager.skuDetailsMap.put(WEEKLY, weekly);
        // Purchase state 0 with acknowledged false is what the store hands to the next purchase
        // flow.
        BillingClient.setTestPurchaseForNextFlow(new Purchase("{orderId:'GPA.1',purchaseToken:'t1',productId:'"
                + WEEKLY + "',purchaseState:0,acknowledged:false}", ""));
        a.onStartFreeTrial(null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the saved gallery item is decoded into the preview
    public void trialPurchaseSavesCleanCopyAndShowsPurchasedLayout() throws Exception {
        // A copy under the same name in the thumbnail folder; the purchase removes it in
        // background work.
        File clean = write(new File(CacheDirs.getInstance(app).thumbnailDirPath), image.getName());
        ShareActivity a = open(imageIntent());
        buyTrial(a);
        // Waits up to 100 × 50 ms for that copy to disappear, then idles to run screen updates
        // posted afterwards.
        for (int i = 0; i < 100 && clean.exists(); i++) {
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BillingManager.isPurchased(app));
        assertEquals(View.GONE, a.findViewById(R.id.iapBottomArea).getVisibility());
        assertFalse(clean.exists());
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // The latest insert is taken, since earlier ones may come from other work in the activity.
        ContentValues row = resolver.getInsertStatements().get(resolver.getInsertStatements().size() - 1).getContentValues();
        assertEquals(image.getName(), row.getAsString(MediaStore.Images.ImageColumns.DISPLAY_NAME));
        // The gallery row goes under DCIM in a folder named after the app.
        assertEquals("DCIM/" + app.getString(R.string.app_name), row.getAsString(MediaStore.Images.ImageColumns.RELATIVE_PATH));
        // Reading imageUri back through the resolver must give exactly the original JPEG bytes.
        try (InputStream in = app.getContentResolver().openInputStream(a.imageUri)) {
            assertArrayEquals(jpeg, in.readAllBytes());
        }
        assertFalse(a.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void purchaseWithOnlyADataUriAddsNoGalleryRow() throws Exception {
        // Only a data uri is passed, with no file path extra.
        Uri data = FileProvider.getUriForFile(app, "com.km.animeapp.fileProvider", image);
        ShareActivity a = open(new Intent(app, ShareActivity.class).setData(data));
        buyTrial(a);
        // Waits for the latest dialog to close, idling each round so main-thread updates can run.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // With no file path there is no gallery row, and the uri stays the one passed in.
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
        assertEquals(data, a.imageUri);
    }

    @Test
    public void gifPurchaseJustCloses() throws Exception {
        File clean = write(new File(CacheDirs.getInstance(app).thumbnailDirPath), image.getName());
        // With gifUrl set the purchase only finishes the activity and leaves the copy untouched.
        ShareActivity a = open(imageIntent().putExtra("gifUrl", true));
        buyTrial(a);
        assertTrue(a.isFinishing());
        assertTrue(clean.exists());
    }

    @Test
    public void adOnOpenAndBackElseReviewWhenRated() {
        // Lets PlayCore's verbose messages reach ShadowLog, where requestedReview() looks for the
        // review request.
        ShadowLog.setLoggable("PlayCore", Log.VERBOSE);
        AppPrefs.setRated(app, true);
        // Loads an ad and advances the clock two seconds so the load can complete before the
        // activity opens.
        AdManager.loadAd(app, false, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ShareActivity a = open(imageIntent());
        // The ad shows as a platform AlertDialog on open, and no review is requested while it
        // does.
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        assertFalse(requestedReview());

        ShadowDialog.getLatestDialog().dismiss();
        // The shown ad was used, so another is loaded; back then shows it and finishes the
        // activity.
        AdManager.loadAd(app, false, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        a.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(a.isFinishing());

        // A third open with no new ad loaded and the rated flag set requests an in-app review
        // instead.
        open(imageIntent());
        assertTrue(requestedReview());
    }

    private static boolean requestedReview() {
        // Only log messages under the PlayCore tag are searched for the request name.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PlayCore")) {
            if (item.msg.contains("requestInAppReview")) return true;
        }
        return false;
    }
}
