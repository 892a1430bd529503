/*
 * Checks that opening the home screen fetches the launch config and writes its values into
 * AppPrefs. It also checks that a ConfigFetchTask whose fetch fails passes null to its callback
 * and leaves the stored defaults in place. Both tests poll with waitFor, which sleeps the test
 * thread and drains the main looper between checks, so callbacks posted back to the main thread
 * can run.
 */
package com.km.animeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import app.config.RemoteConfig;
import app.image.AppPrefs;
import app.image.ConfigFetchTask;

/** The launch config, fetched over HTTPS from the stand-in server and stored in AppPrefs. */
@RunWith(RobolectricTestRunner.class)
public class LaunchConfigTest {
    /**
     * Field initializer, so each test instance gets the application of its own run.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void homeFetchesAndStoresTheLaunchConfig() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // A non-empty stored tier is taken as the sign that the fetch has finished and been
        // stored.
        waitFor(() -> !AppPrefs.getTier(app).isEmpty());
        assertEquals("tier1", AppPrefs.getTier(app));
        assertEquals(5, AppPrefs.getAnimeTotal(app));
        assertEquals(6, AppPrefs.getCartoonsTotal(app));
        assertTrue(AppPrefs.isRated(app));
        assertTrue(AppPrefs.isWatermark(app));
        assertTrue(AppPrefs.isPopupAsked(app));
        assertEquals("anime.subscription.weekly01", AppPrefs.getProductId(app));
    }

    @Test
    public void failedFetchIsNotStored() throws Exception {
        // An error status, then a reply that is not JSON (a picture).
        for (String url : new String[]{"https://ads.company.example/adserver/api/2/nosuchconfig",
                "https://cdn.example/animecamera/content/anime_bg1.jpg"}) {
            AtomicReference<RemoteConfig> result = new AtomicReference<>();
            // A separate flag is kept because the expected result on failure is null, which alone
            // cannot show the callback ran.
            boolean[] called = {false};
            new ConfigFetchTask(app, config -> {
                called[0] = true;
                result.set(config);
            }).execute(url);
            waitFor(() -> called[0]);
            assertNull(result.get());
            // These are the values read when nothing was stored; a partial write from either
            // failed reply would change them.
            assertEquals(2, AppPrefs.getAnimeTotal(app)); // the defaults stay
            assertFalse(AppPrefs.isWatermark(app));
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about ten seconds; the assert after the loop fails the
        // test on timeout.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
