/*
 * Tests BillingManager's static helpers against a BillingClient backed by an in-memory test store,
 * which setUp resets so products and purchases never carry over. Builder methods turn product and
 * purchase JSON into ProductDetails and Purchase objects fed to that store. connect must run
 * before any call that expects an answer, and idle drains the main looper where the client
 * delivers its callbacks. The updates list records each purchase-flow outcome as either the
 * purchase list or the error code, so its size counts outcomes. Prices and periods end up in the
 * launch_prefs preferences, which pref reads back.
 */
package billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.image.AppPrefs;

/** The details query, the price strings, acknowledgement, restore and the purchase flow. */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    /**
     * The product ids used throughout: YEARLY is set up as a one-time in-app product, WEEKLY as a
     * subscription.
     */
    static final String WEEKLY = "anime.subscription.weekly01";
    static final String YEARLY = "anime.subscription.yearly";

    private Activity activity;
    private BillingClient client;
    private final List<Object> updates = new ArrayList<>();
    private final List<Integer> acks = new ArrayList<>();

    @Before
    public void setUp() {
        // The test store is static, so it is emptied before each test.
        BillingClient.resetTestStore();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        client = BillingClient.newBuilder(activity).enablePendingPurchases()
                .setListener((result, purchases) -> updates.add(result.getResponseCode() == 0 ? purchases : result.getResponseCode()))
                .build();
    }

    /** Subscription whose last offer's first phase has the given price and period. */
    static ProductDetails subs(String id, String price, String period) throws JSONException {
        // The trial offer comes first and the paid offer last; the tests expect the price and
        // period of the last offer to be stored.
        JSONArray offers = new JSONArray()
                .put(offer("trial-" + id, "Free", "P3D"))
                .put(offer("offer-" + id, price, period));
        return new ProductDetails(new JSONObject().put("productId", id).put("type", "subs")
                .put("subscriptionOfferDetails", offers).toString());
    }

    static JSONObject offer(String token, String price, String period) throws JSONException {
        return new JSONObject().put("offerIdToken", token).put("pricingPhases", new JSONArray()
                .put(new JSONObject().put("formattedPrice", price).put("billingPeriod", period)));
    }

    static ProductDetails inapp(String id, String price) throws JSONException {
        return new ProductDetails(new JSONObject().put("productId", id).put("type", "inapp")
                .put("oneTimePurchaseOfferDetails", new JSONObject().put("formattedPrice", price)).toString());
    }

    /** state 0 is purchased, 4 pending (Play's purchase JSON). */
    public static Purchase purchase(String id, String orderId, int state, boolean acknowledged) throws JSONException {
        // The purchase token is derived from the order id, so each purchase has its own token to
        // acknowledge.
        return new Purchase(new JSONObject().put("productId", id).put("orderId", orderId)
                .put("purchaseToken", "token-" + orderId).put("purchaseState", state)
                .put("acknowledged", acknowledged).toString(), "sig");
    }

    private void connect() {
        // The listener ignores the result; the idle afterwards lets the connection finish before
        // the test goes on.
        client.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
            public void onBillingSetupFinished(com.android.billingclient.api.BillingResult r) { }
            public void onBillingServiceDisconnected() { }
        });
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads a string the manager stored in launch_prefs, or null if it was never written.
     */
    static String pref(Context c, String key) {
        return c.getSharedPreferences("launch_prefs", 0).getString(key, null);
    }

    @Test
    public void detailsQueryStoresInAppThenSubscriptionPricesAndCallsBackOnce() throws Exception {
        BillingClient.addTestProduct(inapp(YEARLY, "$29.99"));
        BillingClient.addTestProduct(subs(WEEKLY, "$3.99", "P1M"));
        connect();
        int[] loaded = {0};
        // Both product types are queried, and the count shows the callback fires once, after both
        // prices are stored.
        BillingManager.queryInAppSkuDetails(client, activity, () -> loaded[0]++);
        idle();
        assertEquals(1, loaded[0]);
        assertEquals("$29.99", pref(activity, YEARLY));
        assertEquals("$3.99", pref(activity, WEEKLY));
        // The period of the last offer is stored under the id with the suffix _duration.
        assertEquals("P1M", BillingManager.getStoredPeriod(activity, WEEKLY + "_duration"));
        // One map entry per product, one in-app and one subscription.
        assertEquals(2, BillingManager.getSkuDetailsMap().size());
    }

    @Test
    public void detailsQueryThatFailsNeitherStoresNorCallsBack() throws Exception {
        BillingClient.addTestProduct(inapp(YEARLY, "$29.99"));
        int[] loaded = {0};
        // Without connect the query fails: nothing is stored and the callback never runs.
        BillingManager.queryInAppSkuDetails(client, activity, () -> loaded[0]++); // not connected
        idle();
        assertEquals(0, loaded[0]);
        assertNull(pref(activity, YEARLY));
    }

    @Test
    public void labelsButtonsAndInfoFollowTheStoredPeriod() {
        // Each row holds a period, the price label, the button text and the start of the info
        // text; the labels are format strings filled in with the price. P2W matches none of the
        // other periods and expects weekly wording with its own button text.
        String[][] rows = {
                {"P1W", "$2 / week", "Start free trial now", "After the free trial, $2 per week."},
                {"P1M", "$2 / month", "Subscribe now", "$2 per month."},
                {"P3M", "$2 / 3 months", "Subscribe now", "$2 every 3 months."},
                {"P6M", "$2 / 6 months", "Subscribe now", "$2 every 6 months."},
                {"P1Y", "$2 / year", "Subscribe yearly", "$2 per year."},
                {"P2W", "$2 / week", "Subscribe weekly", "After the free trial, $2 per week."}};
        for (String[] row : rows) {
            assertEquals(row[1], String.format(BillingManager.getPriceLabel(activity, row[0]), "$2"));
            assertEquals(row[2], BillingManager.getButtonText(activity, row[0]));
            // The period is passed as the assertion message, so a failing row is named.
            assertTrue(row[0], String.format(BillingManager.getSubscriptionInfo(activity, row[0]), "$2").startsWith(row[3]));
        }
        // With nothing stored in this test, the weekly product reads as P1W at $4.99 and the
        // yearly product has no price.
        assertEquals("P1W", BillingManager.getStoredPeriod(activity, WEEKLY + "_duration"));
        assertEquals("$4.99", BillingManager.getStoredPrice(activity, WEEKLY));
        assertNull(BillingManager.getStoredPrice(activity, YEARLY));
    }

    @Test
    public void onlyPurchasedUnacknowledgedPurchasesAreAcknowledged() throws Exception {
        Purchase fresh = purchase(WEEKLY, "o1", 0, false);
        Purchase pending = purchase(WEEKLY, "o2", 4, false);
        Purchase done = purchase(WEEKLY, "o3", 0, true);
        Purchase other = purchase(YEARLY, "o4", 0, true);
        for (Purchase p : Arrays.asList(fresh, pending, done, other)) BillingClient.addTestPurchase("subs", p);
        connect();
        // productId selects which purchases are handled, so the YEARLY purchase is left out of the
        // joined order ids.
        BillingManager.productId = WEEKLY;
        // Only the fresh purchase is both purchased (state 0) and unacknowledged, so exactly one
        // acknowledgement with code 0 is expected.
        BillingManager.processPurchases(client, Arrays.asList(fresh, pending, done, other), r -> acks.add(r.getResponseCode()));
        idle();
        assertEquals(Arrays.asList(0), acks);
        // The order ids of the selected product are joined with commas, and the pending purchase
        // is included.
        assertEquals("o1,o2,o3", BillingManager.orderId);
        List<Boolean> acknowledged = new ArrayList<>();
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build(),
                (r, list) -> { for (Purchase p : list) acknowledged.add(p.isAcknowledged()); });
        idle();
        // Purchases come back in the order they were added; only the pending one stays
        // unacknowledged.
        assertEquals(Arrays.asList(true, false, true, true), acknowledged);
    }

    @Test
    public void restoreChecksSubscriptionsThenTheYearlyInAppProduct() throws Exception {
        List<Boolean> results = new ArrayList<>();
        // Not connected: neither callback receives an answer.
        BillingManager.restorePurchases(client, activity, r -> { }, results::add); // not connected: no answer
        idle();
        assertTrue(results.isEmpty());

        connect();
        AppPrefs.setPurchaseActive(activity, true);
        // Connected but with no purchases, the purchase flag set to true just before is cleared
        // and false is reported.
        BillingManager.restorePurchases(client, activity, r -> { }, results::add);
        idle();
        assertEquals(Arrays.asList(false), results);
        assertFalse(AppPrefs.isPurchaseActive(activity));

        // A yearly in-app purchase on its own is enough to restore the user.
        BillingClient.addTestPurchase("inapp", purchase(YEARLY, "y1", 0, true));
        BillingManager.restorePurchases(client, activity, r -> { }, results::add);
        idle();
        assertEquals(Arrays.asList(false, true), results);
        assertTrue(AppPrefs.isPurchaseActive(activity));

        // With only a subscription in the store, restore also reports true, so both product types
        // are checked.
        BillingClient.resetTestStore();
        BillingClient.addTestPurchase("subs", purchase(WEEKLY, "w1", 0, true));
        BillingManager.restorePurchases(client, activity, r -> { }, results::add);
        idle();
        assertEquals(Arrays.asList(false, true, true), results);
    }

    @Test
    public void purchaseFlowRunsOnlyForLoadedOffersOfAnUnpaidUser() throws Exception {
        BillingClient.addTestProduct(subs(WEEKLY, "$3.99", "P1M"));
        connect();
        BillingManager.queryInAppSkuDetails(client, activity, () -> { });
        idle();

        // Neither call reaches the client: the first id is not an offer, and the second id's
        // details were never loaded.
        BillingManager.launchPurchaseFlow(client, activity, "anime.onetime.100avatars.prouser"); // not an offer
        BillingManager.launchPurchaseFlow(client, activity, YEARLY); // details never loaded
        idle();
        assertTrue(updates.isEmpty());

        // With no test purchase queued, the flow ends with response code 1, user cancelled.
        BillingManager.launchPurchaseFlow(client, activity, WEEKLY); // the user cancels
        idle();
        assertEquals(Arrays.asList((Object) 1), updates);

        Purchase bought = purchase(WEEKLY, "w2", 0, false);
        // The next flow returns the queued purchase, and productId records which product was
        // bought.
        BillingClient.setTestPurchaseForNextFlow(bought);
        BillingManager.launchPurchaseFlow(client, activity, WEEKLY);
        idle();
        assertEquals(Arrays.asList(bought), updates.get(1));
        assertEquals(WEEKLY, BillingManager.productId);

        // Once the user has paid, no flow starts, so updates stays at two entries.
        AppPrefs.setPurchaseActive(activity, true);
        BillingManager.launchPurchaseFlow(client, activity, WEEKLY);
        idle();
        assertEquals(2, updates.size());
        assertTrue(BillingManager.isPurchased(activity));
        // checkAlreadyPurchased follows the stored purchase flag in both directions.
        assertTrue(BillingManager.checkAlreadyPurchased(client, activity, r -> { }));
        AppPrefs.setPurchaseActive(activity, false);
        assertFalse(BillingManager.checkAlreadyPurchased(client, activity, r -> { }));
        assertFalse(BillingManager.isPurchased(activity));
    }
}
