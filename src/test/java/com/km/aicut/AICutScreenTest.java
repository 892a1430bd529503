/*
 * Starts AICutScreen with an intent that carries the photo path, result_return, paid_user and
 * total_count. It then waits for the screen to finish by idling the main looper while the upload
 * and the server reply run on other threads. The tests check the result code, the latest toast,
 * the saved cut-out and the usage counts kept in BitmapUtils and Prefs. photo and write create PNG
 * inputs with unique names in the cache directory. The progress test reads the private
 * progressScheduler by reflection to see when the timer stage starts and stops.
 */
package com.km.aicut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ProgressBar;

import com.km.aicut.utils.BitmapUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import aicut.R;
import app.imagecut.CutPaths;
import app.imagecut.Prefs;

/** AICutScreen run as the editor starts it, against the stand-in NewGrabcut server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AICutScreenTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void cutReturnsCutOutOfTheScreenSizedPhoto() throws Exception {
        String photo = photo(800, 600, false);
        // A free user with a limit of 3 and no uses so far is let through.
        Activity screen = runUntilFinished(start(photo, false, 3));

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        String path = shadowOf(screen).getResultIntent().getStringExtra("path");
        File dir = new File(CutPaths.create(context).advanceCutDir);
        // The result path lies in the cut directory, which also receives a .nomedia marker file.
        assertEquals(dir, new File(path).getParentFile());
        assertTrue(new File(dir, ".nomedia").exists());
        Bitmap cut;
        try (FileInputStream in = new FileInputStream(path)) {
            cut = BitmapFactory.decodeStream(in);
        }
        int w = context.getResources().getDisplayMetrics().widthPixels;
        // An 800x600 photo comes back at screen width with its 4:3 shape kept, so the height is w
        // * 0.75, rounded.
        assertEquals(w, cut.getWidth());
        assertEquals(Math.round(w * 0.75f), cut.getHeight());
        // The original's pixels inside the server's ellipse, transparent outside it.
        assertEquals(Color.RED, cut.getPixel(w / 2, cut.getHeight() / 2));
        assertEquals(0, Color.alpha(cut.getPixel(2, 2)));
        assertEquals(0, Color.alpha(cut.getPixel(w / 2, cut.getHeight() / 20)));
        // One use counted in both stores.
        assertEquals("1", BitmapUtils.readStoredUsage(context));
        // The integer count in Prefs matches the stored usage string.
        assertEquals(1, Prefs.getLaunchCount(context));
    }

    @Test
    public void freeUserAtTheLimitIsTurnedAway() {
        // A stored usage count of "3" equals total_count 3, so the limit has been reached.
        BitmapUtils.storeUsageCount(context, "3");
        // The screen finishes during setup, before any upload starts.
        assertTurnedAway(start(photo(80, 60, false), false, 3).setup().get());
        // With no stored string the AI-cut count of Prefs decides.
        BitmapUtils.storeUsageCount(context, "");
        // A Prefs count of 3 equals total_count, so the limit is reached this way too.
        Prefs.setLaunchCount(context, 3);
        assertTurnedAway(start(photo(80, 60, false), false, 3).setup().get());
    }

    private static void assertTurnedAway(Activity screen) {
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        // Both ways of reaching the limit are expected to show this same message.
        assertEquals("Sorry! Seems your free usage limit is completed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failuresToastAndCancel() throws Exception {
        // A blank reply (nothing found in a fully transparent photo) names the option.
        Activity screen = runUntilFinished(start(photo(200, 150, true), true, 0));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        // The server error string is formatted with the name of the option.
        assertEquals(context.getString(R.string.txt_server_error1, "person"), ShadowToast.getTextOfLatestToast());
        // A failed cut leaves the usage count unset.
        assertNull(BitmapUtils.readStoredUsage(context));

        // A photo that cannot be read.
        screen = runUntilFinished(start(context.getCacheDir() + "/missing.png", true, 0));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        // An unreadable path gives the busy-server message.
        assertEquals(context.getString(R.string.txt_server_error_server_busy), ShadowToast.getTextOfLatestToast());

        // Offline.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the screen gives up during setup.
        shadowOf(cm).setActiveNetworkInfo(null);
        screen = start(photo(80, 60, false), true, 0).setup().get();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        // The expected toast joins two string resources.
        assertEquals(context.getString(R.string.txt_network_error1) + context.getString(R.string.txt_network_error2),
                ShadowToast.getTextOfLatestToast());
        assertEquals("No internet connection. Please connect and try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void progressFollowsUploadThenTimerAndStopsOnDestroy() throws Exception {
        // The lifecycle is driven by hand, so the test can pause, stop and destroy the screen in
        // the middle of a cut.
        ActivityController<AICutScreen> controller = start(photo(400, 300, false), true, 0).create().start().resume();
        AICutScreen screen = controller.get();
        ProgressBar upload = screen.findViewById(R.id.progress_step1);
        ProgressBar timer = screen.findViewById(R.id.progress_step2);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // This private field is non-null once the timer stage has started and null again after it
        // stops.
        Field ticker = AICutScreen.class.getDeclaredField("progressScheduler");
        ticker.setAccessible(true);
        boolean sawUploadPercent = false;
        // A single 30 s deadline covers all three waits below.
        long end = System.currentTimeMillis() + 30000;
        // One message at a time: stage 1 shows the upload's own percentages until its 100% starts
        // the timer. The reply can only come after that message, so none is handled here.
        while (ticker.get(screen) == null && System.currentTimeMillis() < end) {
            // An idle looper means the upload thread has not posted anything yet, so the loop
            // sleeps briefly instead of spinning.
            if (looper.isIdle()) {
                Thread.sleep(1);
            } else {
                looper.runOneTask();
                // Progress strictly between 0 and 100 shows that intermediate upload percentages
                // were displayed, not only the final one.
                sawUploadPercent |= upload.getProgress() > 0 && upload.getProgress() < 100;
            }
        }
        ExecutorService timerThread = (ExecutorService) ticker.get(screen);
        assertTrue(sawUploadPercent);
        // The timer ticks at once. Destroy while its tick, the upload's last messages and the
        // reply are still queued or on their way.
        while (!screen.progressHandler.hasMessages(5) && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
        // Destroying the screen must shut down the timer's executor, which awaitTermination
        // confirms within 5 s.
        controller.pause().stop().destroy();
        assertTrue(timerThread.awaitTermination(5, TimeUnit.SECONDS));
        // Runs the messages queued before destroy, so both bars hold their final values.
        looper.idle();
        int stopped = timer.getProgress();
        // The timer had advanced before destroy, and the upload bar ends at its final 100.
        assertTrue(stopped > 0);
        assertEquals(100, upload.getProgress());

        // The reply has been handled once the uploaded copy is deleted. No timer runs again, and
        // nothing is saved or counted.
        File uploaded = new File(CutPaths.create(context).output3dDir);
        // The uploaded copy is deleted once the reply is handled; idling the looper in the loop
        // lets that handling run.
        while (uploaded.list().length > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            looper.idle();
        }
        assertEquals(0, uploaded.list().length);
        // Handling the reply after destroy must not start the timer again.
        assertNull(ticker.get(screen));
        assertEquals(stopped, timer.getProgress());
        String[] saved = new File(CutPaths.create(context).advanceCutDir).list();
        // list returns null when the directory was never created, which also means nothing was
        // saved.
        assertTrue(saved == null || saved.length == 0);
        assertNull(BitmapUtils.readStoredUsage(context));
    }

    /**
     * totalCount is the number of free uses: the limit tests show a count equal to it turns the
     * user away.
     */
    private ActivityController<AICutScreen> start(String photo, boolean paid, int totalCount) {
        Intent intent = new Intent(context, AICutScreen.class)
                .putExtra("url", photo)
                .putExtra("result_return", true)
                .putExtra("paid_user", paid)
                .putExtra("total_count", totalCount);
        return Robolectric.buildActivity(AICutScreen.class, intent);
    }

    private static Activity runUntilFinished(ActivityController<AICutScreen> controller) throws InterruptedException {
        // setup runs create, start and resume; the cut then goes on in the background.
        Activity screen = controller.setup().get();
        long end = System.currentTimeMillis() + 30000;
        // Sleeping between idles gives the background threads time to post their results to the
        // main looper.
        while (!screen.isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(screen.isFinishing());
        return screen;
    }

    /** A red PNG photo, or a fully transparent one. */
    private String photo(int w, int h, boolean transparent) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // A transparent photo gets a blank reply, while a red one gets a cut-out.
        bitmap.eraseColor(transparent ? Color.TRANSPARENT : Color.RED);
        return write(bitmap);
    }

    private String write(Bitmap bitmap) {
        // nanoTime in the name keeps the files of several photos in one test apart.
        File file = new File(context.getCacheDir(), "photo" + System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            // Turns a write failure into a test failure.
            throw new AssertionError(e);
        }
        return file.getAbsolutePath();
    }
}
