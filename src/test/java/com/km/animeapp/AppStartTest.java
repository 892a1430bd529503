/*
 * Robolectric tests of app start-up. They check that the Application initialises MobileAds and
 * that SplashScreen counts each launch under "launchNumber" in the preferences file named after
 * app_name. On the first launch the splash forwards to MainActivity at once; on later launches it
 * waits for an ad or for a 5 s fallback. They also check that MainActivity chooses the free or the
 * pro layout and counts free launches. The helpers read and write that counter directly and
 * advance the paused main looper's clock, so every delayed step runs in virtual time.
 */
package com.km.animeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;
import com.km.inapppurchase.InAppPurchaseOptionScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import ads.AdManager;
import app.image.AppPrefs;
import billing.BillingManager;

/** Start: the Application, SplashScreen's launch count and forwarding, MainActivity's layouts. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Robolectric builds a fresh Application for each test, so preferences start empty and the
     * first built splash sees launch count 0.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppPrefs.setTier(app, "tier1"); // a cached tier: no launch-config fetch in these tests
    }

    @Test
    public void applicationInitialisesMobileAds() {
        // The runner created the manifest's application class before the test, so its onCreate has
        // already run; a non-null status is taken as proof that MobileAds was initialised there.
        assertTrue(app instanceof ApplicationController);
        assertNotNull(MobileAds.getInitializationStatus());
    }

    @Test
    public void firstLaunchForwardsToMainAtOnce() {
        // setup() drives create, start and resume, so the counter increment and any immediate
        // forward have happened when it returns.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals(1, launches());
        // getNextStartedActivity removes the intent it returns, so the null checked after idling
        // means no further start, not the same one again.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("launchNumber", 0));
        // Ten virtual seconds cover the 5 s fallback timer, which must not forward a second time
        // after the immediate forward.
        idle(10);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void secondLaunchWaitsFiveSecondsThenForwardsOnlyOnce() {
        // A stored count of 1 makes this start launch 2, the first one that waits for an ad.
        setLaunches(1);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals(2, launches());
        // The ad timeout depends on the launch number: 45000 ms here on launch 2, 30000 ms on
        // launch 3 in the offline test.
        assertEquals(45000, AdManager.timeoutMillis);
        // At 4 virtual seconds the fallback has not fired, and the loaded ad is held rather than
        // shown.
        idle(4);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(AdManager.shouldShowAd(app)); // the stand-in's ad arrived and waits
        // The fifth second reaches the 5 s fallback, which forwards to MainActivity.
        idle(1);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The ad, shown and closed later, completes the splash's listener: no second forward.
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        // Showing the held ad from another activity and dismissing its dialog fires the listener
        // the splash registered; the null that follows shows the splash ignores a completion after
        // it has already forwarded.
        AdManager.showAd(other);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        idle(1);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void laterLaunchForwardsWhenTheAdFails() {
        setLaunches(2);
        // With no active network the ad load fails quickly, and that failure forwards before the
        // fallback timer.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals(30000, AdManager.timeoutMillis);
        idle(1); // the stand-in fails to load offline, before the 5 s fallback
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        idle(10);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void freeUserGetsFreeLayoutInsideTheDrawer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FrameLayout container = main.findViewById(R.id.fl_container_main);
        // The content container sits directly inside the DrawerLayout, which is the free layout's
        // structure.
        assertSame(container.getParent(), main.findViewById(R.id.drawer_layout));
        assertTrue(main.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertNotNull(nav.getMenu().findItem(R.id.nav_share));
        // The free layout shows the purchase banner and keeps the ad area hidden.
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_iap_main).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layout_ads).getVisibility());
        assertNotNull(main.findViewById(R.id.iv_cart));
    }

    @Test
    public void purchasedUserGetsProLayout() {
        // The purchased flag must be stored before the activity is built, because the layout is
        // chosen while the activity is created.
        BillingManager.setInAppPurchased(app, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FrameLayout container = main.findViewById(R.id.fl_container_main);
        // The pro container holds a single child, and the free-only views are absent, so
        // findViewById returns null for them.
        assertEquals(1, container.getChildCount());
        assertNull(main.findViewById(R.id.layout_iap_main));
        assertNull(main.findViewById(R.id.iv_cart));
        assertEquals(0, AppPrefs.getAppLaunchCount(app)); // pro launches are not counted
    }

    @Test
    public void everyThirdFreeLaunchOpensThePurchaseScreen() {
        // Starting from 1, the first build raises the count to 2 and opens nothing; the second
        // raises it to 3 and starts InAppPurchaseOptionScreen for a result.
        AppPrefs.setAppLaunchCount(app, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(3, AppPrefs.getAppLaunchCount(app));
        assertEquals(InAppPurchaseOptionScreen.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    private int launches() {
        // The same file and key the splash writes, with 0 when the key is missing.
        return app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE).getInt("launchNumber", 0);
    }

    private void setLaunches(int n) {
        // commit() writes synchronously, so the splash built next reads the new value.
        app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE).edit().putInt("launchNumber", n).commit();
    }

    private static void idle(int seconds) {
        // idleFor moves the main looper's clock forward and runs every message that falls due in
        // that span, in order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
