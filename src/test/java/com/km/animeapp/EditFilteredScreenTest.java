/*
 * Tests EditFilteredScreen, which takes the crop from SharedBitmaps.frameBitmap, sends it for
 * conversion, caches the result in the BitmapCache singleton and shows it in stickerView. Each
 * open is counted and checked against a free allowance and a paywall, and paid modes depend on a
 * purchase or on tier2. An animated background runs from sheet download through AICutScreen to a
 * sprite animation and a GIF save. A JPEG save applies the watermark to the gallery copy only, and
 * the drawing tools have size, palette, undo and redo. setUp empties the cache and sets a fresh
 * crop before any screen is built, because the screen reads both at start. tearDown empties the
 * cache again. The static face(), touch() and await() helpers build input bitmaps and events and
 * poll the main looper.
 */
package com.km.animeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.km.aicut.AICutScreen;
import com.km.aicut.utils.BitmapUtils;
import com.km.animeapp.views.RoundedImageView;
import com.km.inapppurchase.InAppPurchaseOptionScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import app.image.AppPrefs;
import app.image.BitmapCache;
import app.image.FileDownloader;
import billing.BillingManager;
import shared.SharedBitmaps;
import storage.CacheDirs;

/** The anime editor, against the Face2Anime and CDN stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class EditFilteredScreenTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The singleton outlives each test, so a stale conversion would otherwise be found instead
        // of a new one.
        BitmapCache.getInstance().clear();
        // The crop must be set before the activity is built; a 64×64 ramp counts as having a face.
        SharedBitmaps.frameBitmap = face(64, 64, true);
    }

    @After
    public void tearDown() {
        BitmapCache.getInstance().clear();
    }

    @Test
    public void openingConvertsTheCropAndCountsTheUse() {
        EditFilteredScreen screen = open();
        // The panel is hidden once the conversion has been shown.
        assertEquals(View.GONE, screen.animeProcessLayout.getVisibility());
        // The converted bitmap is cached under animeSuffix and keeps the crop's 64-pixel width.
        Bitmap anime = BitmapCache.getInstance().get(BitmapCache.animeSuffix);
        assertEquals(64, anime.getWidth());
        // The view shows the cached instance itself, not a copy.
        assertSame(anime, screen.stickerView.getBitmap());
        assertTrue(screen.animeButton.isSelected());
        assertTrue(new File(screen.originalImagePath).exists());
        // Two counters rise: the string usage count and the total conversion count.
        assertEquals("1", BitmapUtils.loadString(app));
        assertEquals(1, AppPrefs.getTotalAnimeCount(app));
    }

    @Test
    public void pastTheFreeAllowanceThePaywallOpensAndCancelCloses() {
        // A stored usage count of "3" exhausts the free allowance, so this open starts the paywall
        // (request 104) instead of converting.
        BitmapUtils.saveString(app, "3");
        EditFilteredScreen screen = Robolectric.buildActivity(EditFilteredScreen.class).setup().get();
        IntentForResult pay = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(104, pay.requestCode);
        assertEquals(InAppPurchaseOptionScreen.class.getName(), pay.intent.getComponent().getClassName());
        assertEquals(View.GONE, screen.animeProcessLayout.getVisibility());
        // Cancelling the paywall finishes the editor.
        shadowOf(screen).receiveResult(pay.intent, Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noFaceOtherStatusesAndOfflineEndTheScreen() {
        // A flat crop with no face, and a 4100×4 ramp, both end with the generic server-error
        // toast and a finished screen.
        for (Bitmap crop : new Bitmap[]{face(64, 64, false), face(4100, 4, true)}) {
            SharedBitmaps.frameBitmap = crop;
            EditFilteredScreen screen = Robolectric.buildActivity(EditFilteredScreen.class).setup().get();
            await(screen::isFinishing);
            assertEquals(screen.getString(R.string.txt_server_error), ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, screen.animeProcessLayout.getVisibility());
        }
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // When offline, the screen finishes during setup() itself, so no wait is needed before the
        // asserts.
        EditFilteredScreen screen = Robolectric.buildActivity(EditFilteredScreen.class).setup().get();
        assertTrue(screen.isFinishing());
        assertEquals(screen.getString(R.string.txt_network_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paidModesOpenOnlyForPurchasedOrTier2Users() {
        EditFilteredScreen screen = open();
        // For a free user not on tier2, the person mode opens the paywall and is not selected.
        screen.findViewById(R.id.image_person).performClick();
        IntentForResult pay = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(InAppPurchaseOptionScreen.class.getName(), pay.intent.getComponent().getClassName());
        assertFalse(screen.personButton.isSelected());

        // tier2 alone unlocks the background mode: AICutScreen starts with request code 583 and
        // "paid_user" set to true.
        AppPrefs.setTier(app, "tier2");
        screen.findViewById(R.id.image_bg).performClick();
        IntentForResult cut = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(AICutScreen.class.getName(), cut.intent.getComponent().getClassName());
        assertEquals(583, cut.requestCode);
        assertTrue(cut.intent.getBooleanExtra("paid_user", false));
        assertTrue(screen.backgroundButton.isSelected());
    }

    @Test
    public void aBubbleThatCannotLoadAddsNothingAndClosesItsProgress() {
        EditFilteredScreen screen = open();
        // A bubble asset that does not exist shows a progress dialog; after the load fails the
        // dialog closes and no sticker is added or selected.
        screen.addTextSticker("file:///android_asset/templates/bubbles/missing.png");
        android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        await(() -> !progress.isShowing());
        assertNull(screen.selectedTextSticker);
        assertEquals(0, screen.stickerView.getImages().size());
    }

    @Test
    public void animatedBackgroundDownloadsCutsAnimatesAndSavesAFullGif() throws Exception {
        // A purchase unlocks the animated-background feature.
        BillingManager.setInAppPurchased(app, true);
        EditFilteredScreen screen = open();
        RecyclerView row = screen.bgRecyclerView;
        // The background row lists 8 sheets.
        assertEquals(8, row.getAdapter().getItemCount());
        screen.findViewById(R.id.image_sticker_maker).performClick();
        File sheet = FileDownloader.getCacheFile(app, "anime_bg1.jpg");
        // AICutScreen starts only after the first sheet has been downloaded into the cache as
        // anime_bg1.jpg, so its non-empty file is checked after this wait.
        await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        assertTrue(sheet.length() > 0);
        IntentForResult cut = shadowOf(screen).getNextStartedActivityForResult();
        // A start for a result is also listed as a plain start; taking it here keeps later checks
        // of started activities clean.
        assertSame(cut.intent, shadowOf(screen).getNextStartedActivity());
        assertEquals(AICutScreen.class.getName(), cut.intent.getComponent().getClassName());
        // The cut screen receives the path of the original photo under "url".
        assertEquals(screen.originalImagePath, cut.intent.getStringExtra("url"));

        File cutFile = new File(app.getCacheDir(), "cut.png");
        try (FileOutputStream out = new FileOutputStream(cutFile)) {
            face(64, 64, true).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The cut result is a 64×64 ramp PNG, returned as a file path under "path".
        shadowOf(screen).receiveResult(cut.intent, Activity.RESULT_OK, new Intent().putExtra("path", cutFile.getPath()));
        assertEquals(View.VISIBLE, screen.animatedBgLayout.getVisibility());
        // The sprite sheet is cached under animeStickersSuffix and shown as the view's bitmap; the
        // first sheet yields one sprite frame cut into 15 tile rectangles.
        assertNotNull(BitmapCache.getInstance().get(BitmapCache.animeStickersSuffix));
        assertSame(BitmapCache.getInstance().get(BitmapCache.animeStickersSuffix), screen.stickerView.getBitmap());
        assertEquals(1, screen.stickerView.getSpriteFrames().size());
        assertEquals(15, screen.stickerView.spriteAnimator.tileRects.size());

        // The row has no layout in this test, so it is measured and laid out by hand at 1000×100
        // to give position 2 a view holder.
        row.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        row.layout(0, 0, 1000, 100);
        row.findViewHolderForAdapterPosition(2).itemView.performClick();
        // Tapping position 2 selects anime_bg8.jpg, whose sheet gives 20 tiles.
        await(() -> screen.stickerView.spriteAnimator.tileRects.size() == 20);
        assertEquals("anime_bg8.jpg", screen.selectedStickerItem.getName());

        // The GIF's MediaStore row is the first insert this test makes: row 1.
        Uri gif = ContentUris.withAppendedId(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), 1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Bytes written to the inserted row end up in this buffer.
        shadowOf(screen.getContentResolver()).registerOutputStream(gif, bytes);
        shadowOf(screen).clickMenuItem(R.id.action_save);
        // Up to 400 rounds of 100 ms of looper time plus 100 ms of real sleep, about 40 s, because
        // encoding the GIF takes longer than await()'s 30 s limit.
        for (int i = 0; i < 400 && shadowOf(screen).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // The share intent points at the GIF's MediaStore row and flags the GIF with "gifUrl".
        assertEquals(gif, share.getData());
        assertTrue(share.getBooleanExtra("gifUrl", false));
        assertTrue(share.getStringExtra("imageUrl").endsWith(".gif"));
        // The gallery row is filed under DCIM/<app name>.
        assertEquals("DCIM/" + screen.getString(R.string.app_name), shadowOf(screen.getContentResolver())
                .getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // The saved GIF holds 20 frames, one per sprite tile.
        assertEquals(20, reader.getNumImages(true));

        // Back to Anime: without the background row the view is taller, the square picture fits
        // its width again, and Save writes the whole picture as a JPEG (row 2); StickerView's clip
        // ends one pixel above the picture's bottom.
        screen.animeButton.performClick();
        // Runs the layout and mode-switch work posted by the tap before saving.
        shadowOf(Looper.getMainLooper()).idle();
        bytes.reset();
        // The JPEG goes to the next inserted row, 2, so the stream is registered there after the
        // buffer is cleared.
        shadowOf(screen.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), 2), bytes);
        shadowOf(screen).clickMenuItem(R.id.action_save);
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(ShareActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(screen.stickerView.getWidth(), jpeg.getWidth());
        assertEquals(screen.stickerView.getWidth() - 1, jpeg.getHeight());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void saveWritesAJpegAndOpensShare() throws Exception {
        // The test's NATIVE graphics mode makes Canvas drawing produce real pixels, which the
        // watermark check reads back.
        AppPrefs.setWatermark(app, true);
        EditFilteredScreen screen = open();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        shadowOf(screen.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), 1), bytes);
        shadowOf(screen).clickMenuItem(R.id.action_save);
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertNotNull(share.getData());
        assertTrue(share.getStringExtra("imageUrl").endsWith(".jpg"));
        assertFalse(share.hasExtra("gifUrl"));
        // A free user with the config's watermark: the gallery copy has the logo (#FF4081) at its
        // bottom right, the clean copy kept in thumbnailDirPath has not.
        BufferedImage saved = ImageIO.read(new ByteArrayInputStream(bytes.toByteArray()));
        BufferedImage clean = ImageIO.read(new File(CacheDirs.getInstance(app).thumbnailDirPath,
                new File(share.getStringExtra("imageUrl")).getName()));
        // Samples the logo area at the bottom right: for a 480×480 image, x = 450 − 5 = 445 and y
        // = 480 − 8 − 10 = 462.
        int x = saved.getWidth() * 15 / 16 - 5, y = saved.getHeight() - 8 - saved.getWidth() / 48;
        assertTrue(near(saved.getRGB(x, y), 0xFF4081));
        // The same point in the clean copy must not match the logo colour.
        assertFalse(near(clean.getRGB(x, y), 0xFF4081));
    }

    private static boolean near(int rgb, int want) {
        // Compares blue, green and red (shifts 0, 8 and 16); alpha is ignored. For 0xF04A70
        // against 0xFF4081 the differences are 17, 10 and 15, all within 40, so it counts as near.
        for (int shift = 0; shift < 24; shift += 8) {
            // & 0xFF drops the sign bits that >> carries down from an opaque colour.
            if (Math.abs((rgb >> shift & 0xFF) - (want >> shift & 0xFF)) > 40) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void drawingPicksSizeAndPaletteColourAndUndoesAndRedoes() {
        EditFilteredScreen screen = open();
        // The draw tool is reached through the more-tools panel; drawing hides the main feature
        // bar.
        screen.findViewById(R.id.btn_more_tools).performClick();
        screen.findViewById(R.id.btn_more_draw).performClick();
        assertEquals(View.VISIBLE, screen.drawingToolContainer.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.bottom_bar_features).getVisibility());
        ((SeekBar) screen.findViewById(R.id.seekbar_size)).setProgress(35);
        assertEquals(35, screen.stickerView.brushSize);

        screen.findViewById(R.id.btn_draw_color).performClick();
        assertEquals(View.VISIBLE, screen.colorsView.getVisibility());
        // Runs pending posts so the slider has a width before the touch position is derived from
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        View slider = screen.findViewById(R.id.colorSlider);
        // A touch at one third of the slider fills the swatch row with 11 colours, and the 7th
        // swatch is 0xFF00FF00.
        slider.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, slider.getWidth() / 3f, 5));
        LinearLayout swatches = screen.findViewById(R.id.layout_items);
        assertEquals(11, swatches.getChildCount());
        RoundedImageView swatch = (RoundedImageView) ((LinearLayout) swatches.getChildAt(6)).getChildAt(0);
        // Each swatch stores its colour as its view id, and a tap passes that id to the view as
        // its draw colour.
        assertEquals(0xFF00FF00, swatch.getId());
        swatch.performClick();
        assertTrue(swatch.isSelected());
        assertEquals(swatch.getId(), screen.stickerView.drawColor);
        screen.findViewById(R.id.btn_color_done).performClick();
        assertEquals(View.VISIBLE, screen.drawingToolContainer.getVisibility());

        View canvas = screen.stickerView;
        // A down, move and up sequence records one path, drawn with the brush size chosen earlier.
        canvas.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 20, 20));
        canvas.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 60, 80));
        canvas.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 60, 80));
        assertEquals(1, screen.stickerView.drawnPaths.size());
        assertEquals(35, screen.stickerView.drawnPaths.get(0).getPaint().getStrokeWidth(), 0);
        // Undo removes the last path and redo puts it back.
        screen.findViewById(R.id.btn_draw_undo).performClick();
        assertEquals(0, screen.stickerView.drawnPaths.size());
        screen.findViewById(R.id.btn_draw_redo).performClick();
        assertEquals(1, screen.stickerView.drawnPaths.size());
        // Done leaves free-hand mode and brings back the feature bar.
        screen.findViewById(R.id.btn_draw_done).performClick();
        assertFalse(screen.stickerView.freeHandMode);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bottom_bar_features).getVisibility());
    }

    /** Opens the editor and waits until the conversion has been shown. */
    private EditFilteredScreen open() {
        EditFilteredScreen screen = Robolectric.buildActivity(EditFilteredScreen.class).setup().get();
        // The animation controller exists as soon as setup() returns, before the conversion
        // arrives.
        assertNotNull(screen.animationController);
        // Stops on either outcome, so a failed conversion fails the next assert rather than
        // running into the 30 s limit.
        await(() -> screen.stickerView.getBitmap() != null || screen.isFinishing());
        assertFalse(screen.isFinishing());
        return screen;
    }

    /** A crop: a colour ramp, or one flat colour (no face to find). */
    static Bitmap face(int w, int h, boolean detailed) {
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++) {
            // Opaque ramp: red = column*255/w, green = row*255/h, blue 90; with w = h = 64 and i =
            // 130 (column 2, row 2), both red and green are 7.
            px[i] = detailed ? 0xFF000000 | (i % w * 255 / w) << 16 | (i / w * 255 / h) << 8 | 90 : 0xFF336699;
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }

    static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0.
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    static void await(BooleanSupplier condition) {
        // The 30 s limit is real time; each round idles the main looper and sleeps 20 ms, and an
        // interrupt becomes a test failure. Unlike the gallery test's await, it does no final idle
        // after the condition holds.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
