/*
 * Drives the static AdManager through load, wait, show and timeout on Robolectric's paused main
 * looper, and counts listener completions in a shared field. The static timeoutMillis survives
 * from one test to the next, so setUp resets it before each test. idle advances the looper clock,
 * so delayed load and timeout callbacks fire at predictable points.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** One interstitial per load, its listener completed exactly once. */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private Application app;
    private int completions;
    /**
     * Each completion increments the counter, so the assertions of 0 and then 1 check that the
     * listener fires exactly once and never early.
     */
    private final AdManager.AdListener listener = () -> completions++;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Static state: it is reset here so the 500 ms timeout of one test never leaks into the
        // next.
        AdManager.timeoutMillis = 30000;
    }

    @Test
    public void loadedAdWaitsIsShownAndCompletesOnceWhenClosed() {
        AdManager.loadAd(app, false, listener);
        // Right after loadAd the ad is not ready yet; two simulated seconds later it is.
        assertFalse(AdManager.shouldShowAd(app));
        idle(2);
        assertTrue(AdManager.shouldShowAd(app));
        assertEquals(0, completions);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdManager.showAd(activity);
        // Showing the ad uses it up, so it is not offered a second time.
        assertFalse(AdManager.shouldShowAd(app));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(0, completions);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Sixty seconds runs everything queued after the dismissal, including any pending timeout,
        // and still only one completion is counted.
        idle(60);
        assertEquals(1, completions);
    }

    @Test
    public void timeoutCompletesOnceAndDropsTheLateAd() {
        // 500 ms runs out well before the two-second idle that made the ad ready in the first
        // test, so the timeout path completes and the ad arriving later is dropped.
        AdManager.timeoutMillis = 500;
        AdManager.loadAd(app, false, listener);
        idle(5);
        assertEquals(1, completions);
        assertFalse(AdManager.shouldShowAd(app));
    }

    @Test
    public void purchasedUserGetsNoAd() {
        // The ad an earlier, unpaid launch loaded no longer waits once the user has paid.
        AdManager.loadAd(app, false, null);
        // The first load has no listener and is allowed to finish, so a ready ad exists before the
        // paid load.
        idle(2);
        // With purchased set to true the listener still completes once, and the waiting ad is not
        // offered.
        AdManager.loadAd(app, true, listener);
        assertFalse(AdManager.shouldShowAd(app));
        idle(5);
        assertEquals(1, completions);
        assertFalse(AdManager.shouldShowAd(app));
    }

    /**
     * Advances the paused main looper's clock by the given seconds and runs every task that falls
     * due in that time.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
