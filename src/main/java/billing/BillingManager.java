/*
 * Wraps Google Play Billing for the app's subscriptions and one-time products. It caches product
 * details in a static map and saves prices, billing periods, order ids and a purchased flag in the
 * "launch_prefs" preferences. queryInAppSkuDetails must run first: it creates the map, fills it
 * with one-time products and, on success, chains into querySubscriptions, whose handler adds
 * subscription details and fires the loaded callback. launchPurchaseFlow reads that map and
 * records productId, which processPurchases later uses to collect matching order ids for
 * ServerLogTask to post. restorePurchases checks subscriptions, then one-time purchases, and
 * reports the outcome through PurchaseCallback.
 */
package billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import app.image.AppPrefs;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.km.animeapp.MainActivity;
import com.km.animeapp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class BillingManager {

    /**
     * Set by launchPurchaseFlow to the product being bought; processPurchases matches purchases
     * against it and ServerLogTask reports it.
     */
    public static String productId = null;
    /**
     * Comma-joined order ids of purchases whose first product equals productId, rebuilt by
     * processPurchases; null when none match.
     */
    public static String orderId = null;
    /**
     * Added to the server report by ServerLogTask only when non-null.
     */
    public static String developerPayload = null;

    /**
     * Cache from product id to details. It is null until queryInAppSkuDetails replaces it with a
     * new map, and both query handlers put into it, so the in-app query must have run before
     * subscription details arrive.
     */
    public static HashMap<String, ProductDetails> skuDetailsMap = null;

    /**
     * Delegates to sendRequest, so the result is the parsed server reply or null on any failure.
     */
    public static JSONObject sendPurchaseData(JSONObject jobj) {
        return sendRequest(jobj);
    }



    public static HashMap getSkuDetailsMap() {
        return skuDetailsMap;
    }

    /**
     * Starts only the subscription query; its handler writes into skuDetailsMap, so that map must
     * already exist.
     */
    public static void loadSubscriptions(BillingClient billingClient,Context context, SkuDetailsLoadedListener cb) {
        querySubscriptions(billingClient,context, cb);
    }

    /**
     * Acts only on purchases in state 1 that are not yet acknowledged; anything else is skipped
     * without calling the listener, so callers get no callback for those purchases.
     */
    public static void acknowledgePurchase(BillingClient billingClient, Purchase purchase,AcknowledgePurchaseResponseListener acknowledgeListener) {

        if (purchase.getPurchaseState() == 1 && !purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
        }
    }

    /**
     * Maps an ISO-8601 billing period, as saved by saveSkuDuration, to a price label. Unknown
     * periods, including "P1W", keep the weekly label; for example "P6M" gives the six-month
     * label.
     */
    public static String getPriceLabel(Context context, String period) {
        String label = context.getString(R.string.iap_price_weekly_new);
        switch (period) {
            case "P1M":
                label = context.getString(R.string.txt_iap_monthly_rate_new);
                break;

            case "P1Y":
                label = context.getString(R.string.txt_iap_yearly_rate_tier1_new);
                break;

            case "P6M":
                label = context.getString(R.string.txt_iap_6month_rate_new);
                break;
            case "P3M":
                label = context.getString(R.string.txt_iap_3month_rate_new);
                break;
        }
        return label;
    }

    /**
     * Reads the price that saveSkuPrice stored under the bare product id.
     */
    public static String getStoredPrice(Context context, String id) {
        String price = context.getSharedPreferences("launch_prefs", Context.MODE_PRIVATE)
                .getString(id, null);

        // Only the weekly product has a fallback string; any other id with nothing stored returns
        // null.
        if (price != null)
            return price;
        else {
            // Fallback price
            return (id.equals("anime.subscription.weekly01")) ? context.getString(R.string.rate_4_99) : price;
        }
    }

    /**
     * Builds the subscription query from the fixed weekly product plus, when AppPrefs holds one,
     * an extra product id, all typed "subs". For example, a stored id adds a second product to the
     * query.
     */
    public static void querySubscriptions(BillingClient billingClient, Context context, SkuDetailsLoadedListener cb) {
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add("anime.subscription.weekly01");
        if (AppPrefs.getProductId(context) != null) {
            skuList.add(AppPrefs.getProductId(context));
        }
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String data : skuList) {
            productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(data).setProductType("subs").build());
        }
        // The result goes to handleSubscriptionDetails, which fills the cache and calls cb.
        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(ImmutableList.copyOf(productList)).build(),
                (billingResult, skuDetailsList) -> handleSubscriptionDetails(context, cb, billingResult, skuDetailsList));

    }

    /**
     * Queries the one-time products. The yearly id is queried here as "inapp", and the restore
     * path also looks for it among in-app purchases.
     */
    public static void queryInAppSkuDetails(BillingClient billingClient, Context context, SkuDetailsLoadedListener cb) {
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add("anime.subscription.yearly");

        skuList.add("anime.onetime.100avatars.prouser");
        skuList.add("anime.onetime.100avatars5animations.prouser");

        skuList.add("anime.onetime.100avatars.guestuser");
        skuList.add("anime.onetime.100avatars5animations.guestuser");
        // Replaces the cache before querying, so details from an earlier load are dropped and both
        // handlers have a map to write into.
        skuDetailsMap = new HashMap<>();

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String data : skuList) {
            productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(data).setProductType("inapp").build());
        }
        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(ImmutableList.copyOf(productList)).build(), new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> skuDetailsList) {
                int responseCode = billingResult.getResponseCode();
                String debugMessage = billingResult.getDebugMessage();
                // Only code 0 fills the cache and continues to the subscription step; every other
                // code is just logged, at a level chosen by the code, and cb never fires.
                switch (responseCode) {
                    case -1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        Log.e("KM", "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                        break;
                    case 1:
                        Log.i("KM", "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                        break;
                    case 0:
                        if (skuDetailsList != null) {
                            for (ProductDetails data : skuDetailsList) {
                                getSkuDetailsMap().put(data.getProductId(), data);
                                String id = data.getProductId();
                                // Uses the one-time offer because every product in this query was
                                // requested as "inapp".
                                String price = data.getOneTimePurchaseOfferDetails().getFormattedPrice();
                                saveSkuPrice(context, id, price);
                            }
                            // Chained here so subscription details are added after the in-app
                            // entries; this happens only when the list is non-null.
                            loadSubscriptions(billingClient,context, cb);
                        }
                        break;
                    default:
                        Log.wtf("KM", "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                        break;

                }
            }
        });

    }

    /**
     * handleSubscriptionDetails writes the period under the product id plus "_duration", so id
     * must carry that suffix to find it; "P1W" is returned when nothing is stored.
     */
    public static String getStoredPeriod(Context context, String id) {
        String period = context.getSharedPreferences("launch_prefs", Context.MODE_PRIVATE)
                .getString(id, "P1W");

        return period;
    }

    /**
     * Uses the same period mapping as getPriceLabel, but for the info text; weekly text is the
     * default.
     */
    public static String getSubscriptionInfo(Context context, String period) {
        String info = context.getString(R.string.week_subscription_info);
        switch (period) {
            case "P1M":
                info = context.getString(R.string.monthly_subscription_info);
                break;

            case "P1Y":
                info = context.getString(R.string.yearly_subscription_info);
                break;

            case "P6M":
                info = context.getString(R.string.half_yearly_subscription_info);
                break;
            case "P3M":
                info = context.getString(R.string.quarterly_subscription_info);
                break;
        }
        return info;
    }

    /**
     * "P1W" is overridden explicitly with the free-trial text, so only unknown periods keep the
     * weekly price default; "P6M", "P3M" and "P1M" share the monthly label.
     */
    public static String getButtonText(Context context, String period) {
        String text = context.getString(R.string.iap_price_weekly);
        switch (period) {
            case "P1W":
                text = context.getString(R.string.start_free_trial_now);
                break;

            case "P1Y":
                text = context.getString(R.string.yearly_subscription);
                break;

            case "P6M":
                text = context.getString(R.string.monthly_subscription);
                break;
            case "P3M":
                text = context.getString(R.string.monthly_subscription);
                break;
            case "P1M":
                text = context.getString(R.string.monthly_subscription);
                break;
        }
        return text;
    }

    /**
     * Returns the flag written by setInAppPurchased; false if it was never written.
     */
    public static boolean isPurchased(Context context) {
        boolean isPurchased = false;
        isPurchased = context.getSharedPreferences("launch_prefs", 0).getBoolean("inapppurchase", false);
        return isPurchased;
    }

    /**
     * Does nothing when the client is not ready, and cb is not called in that case. Otherwise it
     * starts the two-stage check in PurchaseListener: subscriptions first, then one-time
     * purchases.
     */
    public static void restorePurchases(BillingClient billingClient, Activity activity, AcknowledgePurchaseResponseListener acknowledgeListener, final PurchaseCallback cb) {
        if (billingClient.isReady()) {
            billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType("subs").build(),
                    new PurchaseListener(
                            billingClient,
                            acknowledgeListener,
                            activity,
                            cb
                    )
            );
        }
    }

    /**
     * Builds a JSON report from the static productId, orderId and developerPayload plus the codes
     * given to the constructor, and sends it off the main thread.
     */
    public static class ServerLogTask extends AsyncTask<Void, Void, JSONObject> {
        public final int purchaseResponseCode;
        public final int billingResponseCode;
        public final boolean success;
        public final Context context;

        public ServerLogTask(Context context, int purchaseResponseCode, int billingResponseCode, boolean isSuccess) {
            this.purchaseResponseCode = purchaseResponseCode;
            this.billingResponseCode = billingResponseCode;
            this.success = isSuccess;
            this.context = context;
        }

        @Override
        public JSONObject doInBackground(Void... voids) {
            JSONObject jobj;

            try {
                jobj = new JSONObject();
                // Keys are added only for non-null static fields, so the shape of the report
                // varies.
                if (productId != null) {
                    jobj.put("productId", productId);
                }

                if (orderId != null) {
                    jobj.put("orderId", orderId);
                    // Also saves the order id, replacing the single "orderid" preference.
                    saveOrderId(context,orderId);
                }

                if (developerPayload != null) {
                    jobj.put("developerPayload", developerPayload);
                }

                // The result string and both codes come from the constructor, not from the billing
                // client.
                jobj.put("RESULT", success ? "SUCCESS" : "FAIL");
                jobj.put("purchaseResponseCode", purchaseResponseCode);
                jobj.put("billingResponseCode", billingResponseCode);
                jobj.put("launchNumber", MainActivity.launchCount);

                return sendPurchaseData(jobj);
            } catch (Throwable t) {
                FirebaseCrashlytics.getInstance().recordException(t);
            }

            return null;
        }

        @Override
        public void onPostExecute(JSONObject jobj) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Server response: ");
            stringBuilder.append(jobj);
        }
    }

    /**
     * On code 0, caches each product and saves the price and billing period of the first pricing
     * phase of its last offer. For example, "anime.subscription.weekly01" with period "P1W" stores
     * its price under that id and "P1W" under "anime.subscription.weekly01_duration".
     */
    public static void handleSubscriptionDetails(Context context, SkuDetailsLoadedListener cb, BillingResult billingResult, List<ProductDetails> skuDetailsList) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        switch (responseCode) {
            case 0:
                for (ProductDetails data : skuDetailsList) {
                    skuDetailsMap.put(data.getProductId(), data);
                    // Products with no offers are still cached but no price or period is saved, so
                    // getStoredPrice and getStoredPeriod fall back to their defaults for them.
                    int size = data.getSubscriptionOfferDetails().size();
                    if (size > 0) {
                        String skuId = data.getProductId();
                        // pricing phase of the last offer
                        ProductDetails.PricingPhase pricingPhase =
                                data.getSubscriptionOfferDetails().get(size - 1).getPricingPhases().getPricingPhaseList().get(0);
                        saveSkuPrice(context, skuId, pricingPhase.getFormattedPrice());
                        saveSkuDuration(context, skuId + "_duration", pricingPhase.getBillingPeriod());
                    }
                }
                // cb fires once, after all products are processed, and only on code 0.
                cb.onSkuDetailsLoaded();
                break;
            case 1:
                Log.i("KM", "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case -1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                Log.e("KM", "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            default:
                Log.wtf("KM", "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
        }
    }

    /**
     * First stage of restore. It holds the client, the acknowledge listener, the activity and the
     * callback so the second stage, AcknowledgeListener, can reuse them.
     */
    public static class PurchaseListener implements PurchasesResponseListener {
        public final BillingClient billingClient;
        public final AcknowledgePurchaseResponseListener acknowledgeListener;
        public final Activity activity;
        public final PurchaseCallback callback;

        public PurchaseListener(BillingClient bc, AcknowledgePurchaseResponseListener al, Activity act, final PurchaseCallback cb) {
            billingClient = bc;
            acknowledgeListener = al;
            activity = act;
            callback = cb;
        }

        @Override
        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
            // Acknowledges pending purchases and rebuilds orderId before ownership is checked.
            processPurchases(billingClient, purchases, acknowledgeListener);
            for (Purchase purchase : purchases) {
                String orderId = purchase.getOrderId();
                // Each pass overwrites the stored order id, so the last purchase visited is the
                // one left saved.
                saveOrderId(activity,orderId);
                List<String> data = purchase.getProducts();
                if (data.size() > 0) {
                    String sku = data.get(0);
                    // Checks only the first product of each purchase, ignoring case, against the
                    // weekly id or the product id stored in AppPrefs.
                    if ("anime.subscription.weekly01".equalsIgnoreCase(sku) ||
                            (AppPrefs.getProductId(activity) != null
                                    && AppPrefs.getProductId(activity).equalsIgnoreCase(sku))) {
                        if (callback != null) {
                            callback.onResult(true);
                        }
                        // A matching subscription reports true and skips the in-app query.
                        return;
                    }

                }
            }
            // No subscription matched, so the active flag is cleared; AcknowledgeListener sets it
            // again only if the yearly product is found.
            AppPrefs.setPurchaseActive(activity, false);
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), new AcknowledgeListener(this));


        }

        /**
         * Second stage of restore: looks for the yearly product among one-time purchases.
         */
        public static class AcknowledgeListener implements PurchasesResponseListener {
            public final PurchaseListener purchaseListener;

            public AcknowledgeListener(PurchaseListener pl) {
                this.purchaseListener = pl;
            }

            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {

                processPurchases(purchaseListener.billingClient, purchases, purchaseListener.acknowledgeListener);

                for (Purchase purchase : purchases) {
                    String orderId = purchase.getOrderId();
                    saveOrderId(purchaseListener.activity,orderId);
                    List<String> data = purchase.getProducts();
                    if ((data.size() > 0)) {
                        String sku = data.get(0);
                        // This match is exact and case-sensitive, unlike the first stage.
                        if (("anime.subscription.yearly".equals(sku))) {
                            AppPrefs.setPurchaseActive(purchaseListener.activity, true);
                            if (purchaseListener.callback != null) {
                                purchaseListener.callback.onResult(true);
                            }
                            return;
                        }

                    }
                }
                // Reached when no purchase has the yearly id as its first product, including when
                // the list is empty.
                if (purchaseListener.callback != null) {
                    purchaseListener.callback.onResult(false);
                }
            }
        }
    }

    /**
     * Gets the restore outcome: true when a matching subscription or the yearly product is owned,
     * otherwise false.
     */
    public interface PurchaseCallback {
        void onResult(boolean isPurchased);
    }

    static {
        new ArrayList<>(Arrays.asList("IN"));
    }

    /**
     * commit writes synchronously, and any failure is swallowed, so the flag can stay unchanged
     * without notice.
     */
    public static void setInAppPurchased(Context context, boolean value) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences("launch_prefs", 0).edit();
            editor.putBoolean("inapppurchase", value);
            editor.commit();
        } catch (Throwable e) {
        }

    }

    /**
     * Posts the JSON as the request body and parses the reply body as JSON. Any exception,
     * including a reply that is not JSON, yields null. The call is blocking network I/O, so it has
     * to run off the main thread, as ServerLogTask does.
     */
    public static JSONObject sendRequest(JSONObject jobj) {


        HttpClient hc = new DefaultHttpClient();
        StringEntity se = null;
        JSONObject json = null;
        String url = "https://server.example/adserver/api/2/inapppurcase";

        try {
            se = new StringEntity(jobj.toString());
            HttpPost post = new HttpPost(url);


            post.setEntity(se);
            post.setHeader("Accept", "application/json");
            post.setHeader("Content-type", "application/json");

            HttpResponse resp = null;
            String JSONResp = null;

            resp = hc.execute(post);

            JSONResp = EntityUtils.toString(resp.getEntity());
            json = new JSONObject(JSONResp);

        } catch (Throwable e) {
        }

        return json;
    }

    public static boolean isUnavailable(List<Purchase> purchases) {
        boolean unavailable = false;

        return unavailable;
    }

    /**
     * Uses the single key "orderid", so each save replaces the one before; a null value removes
     * the key.
     */
    public static void saveOrderId(Context context, String value) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences("launch_prefs", Context.MODE_PRIVATE).edit();
            editor.putString("orderid", value);
            editor.commit();
        } catch (Throwable e) {
        }

    }

    /**
     * The price is keyed by the bare product id, in the same preferences file as "orderid",
     * "inapppurchase" and the "_duration" keys.
     */
    public static void saveSkuPrice(Context context, String skuId, String price) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences("launch_prefs", Context.MODE_PRIVATE).edit();
            editor.putString(skuId, price);
            editor.commit();
        } catch (Throwable e) {
        }

    }
 /**
  * Works like saveSkuPrice, but failures are sent to Crashlytics; the key passed in already
  * carries the "_duration" suffix.
  */
 public static void saveSkuDuration(Context context, String skuId, String duration) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences("launch_prefs", Context.MODE_PRIVATE).edit();
            editor.putString(skuId, duration);
            editor.commit();
        } catch (Throwable t) {
            FirebaseCrashlytics.getInstance().recordException(t);
        }
    }

    public static void logAcknowledgementStatus(List<Purchase> list) {
        int ack_yes = 0;
        int ack_no = 0;
        for (Purchase purchase : list) {
            if (purchase.isAcknowledged()) {
                ack_yes++;
            } else {
                ack_no++;
            }
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("logAcknowledgementStatus: acknowledged=");
        stringBuilder.append(ack_yes);
        stringBuilder.append(" unacknowledged=");
        stringBuilder.append(ack_no);
    }

    /**
     * Acknowledges every eligible purchase and rebuilds orderId from the purchases whose first
     * product equals productId. For example, with productId "a" and purchases a/o1, b/o2, a/o3,
     * orderId becomes "o1,o3"; with no match it becomes null.
     */
    public static void processPurchases(BillingClient billingClient, List<Purchase> purchaseHistoryRecordList, AcknowledgePurchaseResponseListener acknowledgeListener) {
        if (null != purchaseHistoryRecordList) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("processPurchases: ");
            stringBuilder.append( purchaseHistoryRecordList.size());
            stringBuilder.append( " purchase(s)");
        }
        if (isUnavailable(purchaseHistoryRecordList)) {
            return;
        }

        if (null != purchaseHistoryRecordList) {
            // Takes a copy of productId so the whole loop matches against one value.
            String tmp_productId = productId;
            String tmp_orderId = null;
            for (Purchase purchase : purchaseHistoryRecordList) {
                acknowledgePurchase(billingClient, purchase, acknowledgeListener);

                if (purchase.getProducts().size() > 0 && purchase.getProducts().get(0).equals(tmp_productId)) {
                    if (TextUtils.isEmpty(tmp_orderId)) {
                        tmp_orderId = purchase.getOrderId();
                    } else {
                        tmp_orderId += "," + purchase.getOrderId();
                    }
                }
            }
            Log.e("KM", "productId:" + tmp_productId + ",orderId:" + tmp_orderId);
            orderId = tmp_orderId;
            logAcknowledgementStatus(purchaseHistoryRecordList);

        }
    }

    /**
     * Decides from the AppPrefs active flag, copies it into the "inapppurchase" flag and shows the
     * already-purchased toast when it is set.
     */
    public static boolean checkAlreadyPurchased(BillingClient billingClient, Activity activity, AcknowledgePurchaseResponseListener acknowledgeListener) {
        boolean isPurchased = false;
        if (AppPrefs.isPurchaseActive(activity)) {
            isPurchased = true;
            BillingManager.setInAppPurchased(activity, true);
            Toast.makeText(activity, activity.getString(R.string.already_purcahsed), Toast.LENGTH_LONG).show();
            return true;
        } else {
            BillingManager.setInAppPurchased(activity, false);
        }
        return isPurchased;
    }

    /**
     * Refuses when a purchase is already active. Otherwise it accepts only the weekly id, the
     * yearly id or the product id stored in AppPrefs, and launches from cached details.
     */
    public static void launchPurchaseFlow(BillingClient billingClient, Activity activity, String mSku) {
        if (AppPrefs.isPurchaseActive(activity)) {
            BillingManager.setInAppPurchased(activity, true);
            Toast.makeText(activity, activity.getString(R.string.already_purcahsed), Toast.LENGTH_LONG).show();
            return;
        }
        if (("anime.subscription.weekly01".equals(mSku)) || ("anime.subscription.yearly".equals(mSku)) || (AppPrefs.getProductId(activity) != null && AppPrefs.getProductId(activity).equalsIgnoreCase(mSku))) {
            // productId is set before the cache is checked, so it changes even when no flow is
            // launched.
            productId = mSku;

            // Nothing happens when details for mSku are not cached yet, for example before the
            // product queries have returned.
            if (skuDetailsMap != null && skuDetailsMap.size() > 0 && skuDetailsMap.get(mSku) != null) {
                BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(skuDetailsMap.get(mSku));
                // Subscriptions launch with the token of their first offer; one-time products have
                // no subscription offers and launch without a token.
                if (skuDetailsMap.get(mSku).getSubscriptionOfferDetails() != null && skuDetailsMap.get(mSku).getSubscriptionOfferDetails().size() > 0 && ((ProductDetails.SubscriptionOfferDetails) skuDetailsMap.get(mSku).getSubscriptionOfferDetails().get(0)).getOfferToken() != null) {
                    productDetailsParamsBuilder.setOfferToken(((ProductDetails.SubscriptionOfferDetails) skuDetailsMap.get(mSku).getSubscriptionOfferDetails().get(0)).getOfferToken());
                }

                ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.copyOf(new BillingFlowParams.ProductDetailsParams[]{productDetailsParamsBuilder.build()});
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
                //launch purchase flow
                billingClient.launchBillingFlow(activity, billingFlowParams);
            }
        }
    }

}
