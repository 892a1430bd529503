/*
 * Robolectric tests of the purchase screen InAppPurchaseOptionScreen and of how MainActivity and
 * the other screens act on its answer, run against the in-memory BillingClient store. setUp
 * empties the store's static products, purchases and next-flow purchase, and stores a tier in
 * AppPrefs, so each test adds only the products and purchases it needs through the store's test
 * hooks. A screen returns the chosen product id, or "restore_click", under the extra
 * "purcaseType". Its caller handles that answer in onActivityResult with request code 104, and the
 * store's answers are posted to the main looper. Tests therefore drain the looper with idle()
 * before checking BillingManager.isPurchased and the activities started next. Finished purchases
 * are read back with awaitLog, which polls the purchase log over HTTP for the test's own order id.
 */
package com.km.inapppurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.km.aicut.utils.BitmapUtils;
import com.km.animeapp.CompositeGalleryScreen;
import com.km.animeapp.EditFilteredScreen;
import com.km.animeapp.MainActivity;
import com.km.animeapp.R;
import com.km.animeapp.SplashScreen;
import com.km.animeapp.gallerywithflicker.FlickerSearchActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;

import app.image.AppPrefs;
import billing.BillingManager;
import billing.BillingManagerTest;
import shared.SharedBitmaps;

/** The paywall screen, and a purchase through MainActivity up to the purchase log. */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {
    /**
     * The subscription id used by the product and purchase objects in these tests; the store only
     * answers for ids that were added to it.
     */
    static final String WEEKLY = "anime.subscription.weekly01";

    @Before
    public void setUp() {
        // The store keeps its state in static fields, so without this reset one test's products
        // and purchases would carry into the next.
        BillingClient.resetTestStore();
        AppPrefs.setTier(RuntimeEnvironment.getApplication(), "tier1"); // cached: no launch-config fetch
    }

    @Test
    public void paywallListsStoredOffersAndReturnsTheChoice() {
        // With no product ids or prices saved, the screen lists a single offer, the weekly one, at
        // its default price.
        ActivityController<InAppPurchaseOptionScreen> c = Robolectric.buildActivity(InAppPurchaseOptionScreen.class).setup();
        RadioGroup offers = c.get().findViewById(R.id.radio_group_offers);
        assertEquals(1, offers.getChildCount()); // only the weekly offer, at its default price
        assertEquals("$4.99 / week", ((RadioButton) offers.getChildAt(0)).getText().toString());
        assertEquals("Start free trial now", ((Button) c.get().findViewById(R.id.btn_purchase)).getText().toString());

        // Prices, and the duration stored under the product id plus "_duration", are read when the
        // screen is created, so a new screen is built after saving them.
        AppPrefs.setProductId(c.get(), "anime.subscription.monthly");
        BillingManager.saveSkuPrice(c.get(), "anime.subscription.monthly", "$6.99");
        BillingManager.saveSkuDuration(c.get(), "anime.subscription.monthly_duration", "P1M");
        BillingManager.saveSkuPrice(c.get(), "anime.subscription.yearly", "$29.99");
        c = Robolectric.buildActivity(InAppPurchaseOptionScreen.class).setup();
        InAppPurchaseOptionScreen screen = c.get();
        offers = screen.findViewById(R.id.radio_group_offers);
        assertEquals(3, offers.getChildCount());
        // The offers come out weekly, monthly, then yearly: the yearly price is at index 2 and the
        // monthly one is checked at index 1.
        assertEquals("$29.99 / year", ((RadioButton) offers.getChildAt(2)).getText().toString());
        ((RadioButton) offers.getChildAt(1)).setChecked(true);
        // Checking an offer updates the info text right away, with its price and the period taken
        // from the saved "P1M".
        assertTrue(((TextView) screen.findViewById(R.id.tv_subscription_info)).getText().toString().startsWith("$6.99 per month"));
        screen.findViewById(R.id.btn_purchase).performClick();
        ShadowActivity shadow = shadowOf(screen);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The chosen product comes back under the extra key as spelled in the code, "purcaseType".
        assertEquals("anime.subscription.monthly", shadow.getResultIntent().getStringExtra("purcaseType"));
    }

    @Test
    public void restoreReturnsRestoreClickAndBackCancels() {
        InAppPurchaseOptionScreen screen = Robolectric.buildActivity(InAppPurchaseOptionScreen.class).setup().get();
        screen.findViewById(R.id.btn_restore).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("restore_click", shadowOf(screen).getResultIntent().getStringExtra("purcaseType"));

        screen = Robolectric.buildActivity(InAppPurchaseOptionScreen.class).setup().get();
        // Pressing back finishes the screen with RESULT_CANCELED and no result extras.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void purchaseFromThePaywallIsAcknowledgedLoggedAndRestartsIntoPro() throws Exception {
        // The weekly id is given a one-month billing period, so the "/ month" text below shows
        // that the panel follows the queried period and not the product id.
        BillingClient.addTestProduct(new ProductDetails(
                "{\"productId\":\"" + WEEKLY + "\",\"type\":\"subs\",\"subscriptionOfferDetails\":[{\"offerIdToken\":\"t\","
                        + "\"pricingPhases\":[{\"formattedPrice\":\"$3.99\",\"billingPeriod\":\"P1M\"}]}]}"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the posted setup and product-query answers arrive so that MainActivity can fill its
        // price views.
        idle();
        // the subscription panel shows the queried price and period
        assertEquals("$3.99 / month", ((TextView) main.findViewById(R.id.txt_rates)).getText().toString());
        assertTrue(((TextView) main.findViewById(R.id.tv_subscription_info)).getText().toString().startsWith("$3.99 per month"));

        // A nanoTime suffix gives each run its own order id, so awaitLog cannot match an entry
        // written by an earlier run.
        String orderId = "GPA.test-" + System.nanoTime();
        // Without this, the store treats the billing flow as cancelled by the user (code 1).
        BillingClient.setTestPurchaseForNextFlow(BillingManagerTest.purchase(WEEKLY, orderId, 0, false));
        shadowOf(main).getNextStartedActivity(); // drop what onCreate started
        // Sends MainActivity the purchase screen's answer (request 104, weekly): it launches the
        // billing flow, the store posts an OK update, and after idle() the purchase is
        // acknowledged and marked bought, SplashScreen is started and MainActivity finishes.
        main.onActivityResult(104, Activity.RESULT_OK, new Intent().putExtra("purcaseType", WEEKLY));
        idle();
        assertTrue(BillingManager.isPurchased(main));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());

        JSONObject logged = awaitLog(orderId);
        assertEquals("SUCCESS", logged.getString("RESULT"));
        assertEquals(WEEKLY, logged.getString("productId"));
        assertEquals("MainActivity", logged.getString("developerPayload"));
        assertEquals(0, logged.getInt("billingResponseCode"));
        assertEquals(0, logged.getInt("purchaseResponseCode"));
        // The log entry records MainActivity's static launchCount as it stood at purchase time.
        assertEquals(MainActivity.launchCount, logged.getInt("launchNumber"));
    }

    @Test
    public void subscriptionRestoredThreeSecondsAfterStartRestartsIntoPro() throws Exception {
        // The user already owns the purchase before MainActivity starts, so no billing flow is
        // involved.
        BillingClient.addTestPurchase("subs", BillingManagerTest.purchase(WEEKLY, "GPA.r1", 0, true));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        shadowOf(main).clearNextStartedActivities();
        // Right after start the purchase is not seen yet; the check of owned purchases only takes
        // effect after 3 s of looper time, which the next line moves forward.
        assertFalse(BillingManager.isPurchased(main));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(BillingManager.isPurchased(main));
        assertEquals(SplashScreen.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedAcknowledgementWithNoPurchaseSeenLogsFail() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        shadowOf(main).getNextStartedActivity();
        // No billing flow ran in this test, so the order id the log entry is sent under is set
        // directly.
        BillingManager.orderId = "GPA.fail-" + System.nanoTime();
        // Delivers code 8, the store's item-not-owned answer, straight to the callback without a
        // purchase.
        main.onAcknowledgePurchaseResponse(BillingResult.newBuilder().setResponseCode(8).build());
        idle();
        assertFalse(BillingManager.isPurchased(main));
        // After a failed acknowledgement nothing is marked bought and no restart into SplashScreen
        // is started.
        assertNull(shadowOf(main).getNextStartedActivity());
        JSONObject logged = awaitLog(BillingManager.orderId);
        assertEquals("FAIL", logged.getString("RESULT"));
        assertEquals(8, logged.getInt("billingResponseCode"));
    }

    /** The paywall's answer (request 104) in the other screens that open it: restore, or buy the chosen product. */
    @Test
    @SuppressWarnings("unchecked")
    public void everyOtherPaywallCallerRestoresOrBuysTheChoice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ProductDetails weekly = new ProductDetails("{productId:'" + WEEKLY
                + "',type:'subs',subscriptionOfferDetails:[{offerIdToken:'t',pricingPhases:[{formattedPrice:'$3.99',billingPeriod:'P1W'}]}]}");
        BillingClient.addTestProduct(weekly);
        // The saved count is meant to put the editor past its free uses, so its buy path is
        // reached.
        BitmapUtils.saveString(app, "3"); // the editor is past its free allowance
        // Every screen is built while this 8x8 bitmap is in the shared slot; it is cleared at the
        // end so later tests start without it.
        SharedBitmaps.frameBitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        Class<?>[] screens = {FlickerSearchActivity.class, CompositeGalleryScreen.class, EditFilteredScreen.class};
        for (Class<?> type : screens) {
            Activity screen = (Activity) Robolectric.buildActivity((Class<? extends Activity>) type,
                    new Intent(app, type).putExtra("extra_feature_type", "CARTOON")).setup().get();
            idle();
            // With a purchase already active, a restore answer only shows the already-purchased
            // toast; the toast queue is reset so the latest toast comes from this screen.
            AppPrefs.setPurchaseActive(app, true);
            ShadowToast.reset();
            // getMethod only finds public methods, so each listed screen must declare
            // onActivityResult as public for this lookup to succeed.
            Method result = type.getMethod("onActivityResult", int.class, int.class, Intent.class);
            result.invoke(screen, 104, Activity.RESULT_OK, new Intent().putExtra("purcaseType", "restore_click"));
            assertEquals(type.getName(), app.getString(R.string.already_purcahsed), ShadowToast.getTextOfLatestToast());
            AppPrefs.setPurchaseActive(app, false);
            // Clears both purchase flags and puts the weekly details into skuDetailsMap, where the
            // buy path looks up the product before it launches the flow.
            BillingManager.setInAppPurchased(app, false);
            BillingManager.skuDetailsMap = new HashMap<>();
            BillingManager.skuDetailsMap.put(WEEKLY, weekly);
            // The simple class name in the order id keeps each screen's purchase apart in the log.
            BillingClient.setTestPurchaseForNextFlow(BillingManagerTest.purchase(WEEKLY, type.getSimpleName() + System.nanoTime(), 0, false));
            result.invoke(screen, 104, Activity.RESULT_OK, new Intent().putExtra("purcaseType", WEEKLY));
            idle();
            assertTrue(type.getName(), BillingManager.isPurchased(app));
            // Only the search screen is required to finish once the purchase goes through; for the
            // other screens this line always holds.
            assertTrue(type != FlickerSearchActivity.class || screen.isFinishing()); // the web search finishes once bought
        }
        SharedBitmaps.frameBitmap = null;
    }

    /**
     * Runs every main-looper task that is due, which is where the store's posted answers are
     * delivered.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Reads the stand-in server's purchase log back until the entry with this order id is there. */
    static JSONObject awaitLog(String orderId) throws Exception {
        // Up to 100 reads, 100 ms apart, so about 10 s in all; each miss also drains the looper so
        // work posted there can finish before the next read.
        for (int i = 0; i < 100; i++) {
            try (InputStream in = new URL("https://server.example/adserver/api/2/inapppurcase").openStream()) {
                // The log is a JSON array, and the entry for this test is found by its "orderId"
                // field.
                JSONArray log = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                for (int j = 0; j < log.length(); j++) {
                    if (orderId.equals(log.getJSONObject(j).optString("orderId"))) return log.getJSONObject(j);
                }
            }
            Thread.sleep(100);
            idle();
        }
        // fail() throws, so the return below is never reached and only satisfies the compiler.
        fail("no log entry for " + orderId);
        return null;
    }
}
