/*
 * Tests CompositeGalleryScreen's photo intake and its two feature flows. A photo comes from the
 * gallery picker, the camera or the recent-picks list, and is copied into app storage and recorded
 * as the recent image. With type "3" the photo goes to CropperLibMainActivity and then to
 * EditFilteredScreen. With type "1" it is uploaded for conversion, saved, and handed to
 * ShareActivity, subject to a usage count and a paywall. setUp clears FileProvider's static root
 * cache and registers activities so the picker and camera intents resolve. pick() drives the
 * gallery path, and await() polls the main looper, because the copy and the conversion finish
 * asynchronously.
 */
package com.km.animeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.km.aicut.utils.BitmapUtils;
import com.km.animeapp.cropperlibrary.CropperLibMainActivity;
import com.km.inapppurchase.InAppPurchaseOptionScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import app.image.AppPrefs;
import shared.SharedBitmaps;
import storage.CacheDirs;

/** Pick or shoot a photo, then crop it (ANIME) or convert it on the tocartoon stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CompositeGalleryScreenTest {
    /**
     * Values the screen reads from the "extra_feature_type" extra; "3" selects the crop path and
     * "1" the upload-and-share path.
     */
    private static final String ANIME = "3", CARTOON = "1";
    /**
     * Replaced in each setUp with the Application Robolectric builds for that test.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // FileProvider keeps the roots of the first test's folders in a static cache: start afresh.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // Reflection depends on the private field name "sCache"; if the name differs, setUp fails
        // with NoSuchFieldException before any test runs.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        handles("com.example.picker", Intent.ACTION_GET_CONTENT, "image/*");
        handles("com.example.camera", MediaStore.ACTION_IMAGE_CAPTURE, null);
    }

    @Test
    public void galleryPickIsCopiedToRecentPicksAndHandedOn() throws Exception {
        CompositeGalleryScreen screen = open(ANIME);
        File image = png("pick.png", true);
        pick(screen, image, "content://com.example.picker/pick");
        // The recorded recent image is the screen's own copy of the picked file, not the content
        // URI.
        File copy = new File(AppPrefs.getRecentImage(app));
        assertTrue(copy.getPath().contains(".RecentPicks"));
        // An equal length shows the bytes were copied as they are, not decoded and re-encoded.
        assertEquals(image.length(), copy.length());
        // The screen exposes the copy through the app's FileProvider authority, not through the
        // picker's URI.
        assertEquals("com.km.animeapp.fileProvider", screen.captureUri.getAuthority());
        Intent crop = nextForResult(screen).intent;
        assertEquals(CropperLibMainActivity.class.getName(), crop.getComponent().getClassName());
        // The crop request asks for an aspect width of 256.
        assertEquals(256, crop.getIntExtra("ASPECT_WIDTH", 0));
    }

    @Test
    public void cameraShootsIntoImageDirAndHandsThePhotoOn() throws Exception {
        CompositeGalleryScreen screen = open(ANIME);
        screen.findViewById(R.id.layout_camera_view).performClick();
        IntentForResult camera = nextForResult(screen);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera intent carries its target URI under "output"; because no camera runs, the
        // test writes the photo itself into imageDir under that URI's last path segment.
        Uri output = camera.intent.getParcelableExtra("output");
        Files.copy(png("shot.png", true).toPath(), new File(CacheDirs.getInstance(app).imageDir, output.getLastPathSegment()).toPath());
        // The result comes with null data, so the screen must rely on the output URI it chose
        // before launching the camera.
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
        await(() -> AppPrefs.getRecentImage(app) != null);
        // The crop step receives exactly that camera URI.
        assertEquals(output, nextForResult(screen).intent.getData());
    }

    @Test
    public void recentsShowNewestFirstWithoutMissingFilesAndATapHandsOn() throws Exception {
        File older = png("older.png", true), newer = png("newer.png", true);
        // Paths are saved oldest first, and the middle one names a file that never exists.
        CompositeGalleryScreen.saveRecentPath(app, older.getPath());
        CompositeGalleryScreen.saveRecentPath(app, new File(app.getCacheDir(), "gone.png").getPath());
        CompositeGalleryScreen.saveRecentPath(app, newer.getPath());
        CompositeGalleryScreen screen = open(ANIME);
        RecyclerView recents = screen.findViewById(R.id.recycler_view_recents);
        // Waiting for laid-out children ensures findViewHolderForAdapterPosition(0) returns a
        // holder rather than null.
        await(() -> recents.getAdapter() != null && recents.getChildCount() > 0);
        // Two items, not three: the missing file is dropped from the list.
        assertEquals(2, recents.getAdapter().getItemCount());
        recents.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent crop = nextForResult(screen).intent;
        assertEquals("com.km.animeapp.fileProvider", crop.getData().getAuthority());
        // Position 0 is the last path saved, so the list shows the newest first.
        assertTrue(crop.getData().getPath().endsWith("newer.png"));
    }

    @Test
    public void styleConversionUploadsSavesAndOpensShare() throws Exception {
        CompositeGalleryScreen screen = open(CARTOON);
        pick(screen, png("face.png", true), "content://com.example.picker/face");
        View panel = screen.findViewById(R.id.layout_anime_process);
        // The processing panel stays visible while the upload runs.
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Back is refused during processing: the screen stays open and shows a please-wait toast.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.lbl_please_wait_while_processing), ShadowToast.getTextOfLatestToast());
        // peek does not consume the intent, so getNextStartedActivity on the next line still
        // returns it.
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("content", share.getData().getScheme());
        assertEquals(View.GONE, panel.getVisibility());
        // The usage count is stored as a string and rises from none to "1" after one conversion.
        assertEquals("1", BitmapUtils.getUsageCount(app));
        String name = new File(AppPrefs.getRecentImage(app)).getName();
        // The result is stored in the feature's output folder under the same file name as the
        // recent-pick copy.
        assertTrue(new File(CacheDirs.getInstance(app).getOutputDir(CARTOON), name).exists());
        String saved = new File(share.getStringExtra("imageUrl")).getName();
        // A second copy of the result, named in the share intent's "imageUrl" extra, goes to
        // thumbnailDirPath.
        assertTrue(new File(CacheDirs.getInstance(app).thumbnailDirPath, saved).exists());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pastTheFreeLimitThePaywallOpensUnlessAResultExists() throws Exception {
        // At "4" the free uses are spent, so a new photo opens the paywall, started with request
        // code 104.
        BitmapUtils.setUsageCount(app, "4");
        CompositeGalleryScreen screen = open(CARTOON);
        pick(screen, png("new.png", true), "content://com.example.picker/new");
        assertEquals(104, nextForResult(screen).requestCode);

        String cached = "content://com.example.picker/old";
        // A result saved earlier for a URI is found by that URI string's hashCode plus ".jpg";
        // writing one here makes the second pick a cache hit.
        File result = new File(CacheDirs.getInstance(app).getOutputDir(CARTOON), cached.hashCode() + ".jpg");
        result.getParentFile().mkdirs();
        ImageIO.write(image(true), "jpg", result);
        // Going offline shows the cache hit needs no upload; the count stays at "4" and the
        // paywall is skipped.
        offline();
        pick(screen, png("old.png", true), cached);
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(ShareActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("4", BitmapUtils.getUsageCount(app));
    }

    @Test
    public void noFaceKeepsTheScreenWhileOtherErrorsAndOfflineClose() throws Exception {
        CompositeGalleryScreen screen = open(CARTOON);
        // A flat single-colour image holds no face: the screen shows the no-face toast, hides the
        // panel and stays open.
        pick(screen, png("wall.png", false), "content://com.example.picker/wall");
        await(() -> screen.getString(R.string.no_face_detected).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
        assertEquals(View.GONE, screen.findViewById(R.id.layout_anime_process).getVisibility());

        CompositeGalleryScreen broken = open(CARTOON);
        File text = new File(app.getCacheDir(), "note.png");
        // 200 zero bytes under a .png name cannot be decoded, which ends in the server-busy toast
        // and closes the screen.
        Files.write(text.toPath(), new byte[200]);
        pick(broken, text, "content://com.example.picker/note");
        await(broken::isFinishing);
        assertEquals(screen.getString(R.string.txt_server_error_server_busy), ShadowToast.getTextOfLatestToast());

        // Without a network the upload fails with the network-error toast, and that screen closes
        // as well.
        offline();
        CompositeGalleryScreen offline = open(CARTOON);
        pick(offline, png("away.png", true), "content://com.example.picker/away");
        await(offline::isFinishing);
        assertEquals(screen.getString(R.string.txt_network_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void animeCropOpensTheEditorOnlyWithACrop() throws Exception {
        CompositeGalleryScreen screen = open(ANIME);
        pick(screen, png("crop.png", true), "content://com.example.picker/crop");
        IntentForResult crop = nextForResult(screen);
        // With no cropped bitmap in SharedBitmaps, a successful crop result opens nothing.
        SharedBitmaps.frameBitmap = null;
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, null);
        assertNull(shadowOf(screen).getNextStartedActivity());
        // Once a cropped bitmap is present, the same result opens the editor and finishes this
        // screen.
        SharedBitmaps.frameBitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, null);
        assertEquals(EditFilteredScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        // Reset because SharedBitmaps.frameBitmap is static and would leak into later tests.
        SharedBitmaps.frameBitmap = null;
    }

    @Test
    public void layoutIsInflatedAsAppCompatViews() {
        // The AppCompat inflater turns the layout's EditText into an AppCompatEditText.
        assertTrue(open(ANIME).findViewById(R.id.edittext_search) instanceof AppCompatEditText);
    }

    private CompositeGalleryScreen open(String type) {
        return Robolectric.buildActivity(CompositeGalleryScreen.class,
                new Intent(app, CompositeGalleryScreen.class).putExtra("extra_feature_type", type)).setup().get();
    }

    /** Taps the gallery tile, answers the picker with the image and waits for the copy. */
    private void pick(CompositeGalleryScreen screen, File image, String uri) throws Exception {
        // Remembering the previous path lets the wait detect a new copy even when a recent image
        // already exists.
        String before = AppPrefs.getRecentImage(app);
        screen.findViewById(R.id.layout_gallery_view).performClick();
        IntentForResult picker = nextForResult(screen);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        // Registering a stream makes ContentResolver.openInputStream on this URI return the file's
        // bytes.
        shadowOf(app.getContentResolver()).registerInputStream(Uri.parse(uri), new FileInputStream(image));
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
        await(() -> AppPrefs.getRecentImage(app) != null && !AppPrefs.getRecentImage(app).equals(before));
    }

    /** A start for a result is listed both as started and as started for a result: take both. */
    private static IntentForResult nextForResult(Activity screen) {
        // The first call discards the plain start entry, which a later getNextStartedActivity
        // would otherwise return as if it were a new start.
        shadowOf(screen).getNextStartedActivity();
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    private void handles(String pkg, String action, String type) {
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(action);
        // Android matches implicit activity intents only against filters that include
        // CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // The camera filter takes no data type; the checked exception from a malformed type
            // becomes a test failure.
            if (type != null) filter.addDataType(type);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private void offline() {
        // A null active network is what the screen treats as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static BufferedImage image(boolean detailed) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                // The detailed image is a ramp: red x*4, green y*4, blue 90; at x=10, y=20 that
                // gives 0x28505A. The plain image is 0x336699 everywhere.
                img.setRGB(x, y, detailed ? (x * 4) << 16 | (y * 4) << 8 | 90 : 0x336699);
            }
        }
        return img;
    }

    private File png(String name, boolean detailed) throws Exception {
        File file = new File(app.getCacheDir(), name);
        // Uses the desktop ImageIO encoder, so test images need no Android bitmap code.
        ImageIO.write(image(detailed), "png", file);
        return file;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 600 rounds of idling plus 25 ms of real sleep, about 15 s; after a last idle the
        // condition must hold or the test fails.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }
}
