/* Stand-in for the Play Billing library (com.android.billingclient:billing, not served): real names, only the members this app calls. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store that answers unpaid: it holds no products and no purchases until a test's own call adds
 * them (the static test hooks at the bottom). Answers reach the listeners on the main looper.
 */
public class BillingClient {
    private static final List<ProductDetails> products = new ArrayList<>();
    private static final Map<String, List<Purchase>> owned = new HashMap<>();
    private static Purchase nextFlowPurchase;

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        handler.post(() -> stateListener.onBillingSetupFinished(result(0, "")));
    }

    public boolean isReady() {
        return ready;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product wanted : params.productList) {
            ProductDetails details = find(wanted.productId);
            if (details != null && details.getProductType().equals(wanted.productType)) {
                found.add(details);
            }
        }
        BillingResult r = ready ? result(0, "") : result(-1, "Service disconnected");
        handler.post(() -> l.onProductDetailsResponse(r, ready ? found : new ArrayList<>()));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        List<Purchase> list = new ArrayList<>();
        if (ready && owned.containsKey(params.productType)) {
            list.addAll(owned.get(params.productType));
        }
        BillingResult r = ready ? result(0, "") : result(-1, "Service disconnected");
        handler.post(() -> l.onQueryPurchasesResponse(r, list));
    }

    /** Marks the owned purchase with this token acknowledged; an unknown token is ITEM_NOT_OWNED (8). */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        int code = ready ? 8 : -1;
        for (List<Purchase> list : owned.values()) {
            for (int i = 0; ready && i < list.size(); i++) {
                if (list.get(i).getPurchaseToken().equals(params.purchaseToken)) {
                    list.set(i, withAcknowledged(list.get(i)));
                    code = 0;
                }
            }
        }
        BillingResult r = result(code, code == 0 ? "" : "Item not owned");
        handler.post(() -> l.onAcknowledgePurchaseResponse(r));
    }

    /**
     * The user is taken as cancelling (USER_CANCELED, 1) unless a test set the purchase that the
     * next flow makes; that one becomes owned and reaches the PurchasesUpdatedListener with OK.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(-1, "Service disconnected");
        }
        ProductDetails details = params.productDetailsParamsList.isEmpty() ? null
                : params.productDetailsParamsList.get(0).productDetails;
        if (details == null || find(details.getProductId()) == null) {
            return result(5, "Unknown product");
        }
        Purchase purchase = nextFlowPurchase;
        nextFlowPurchase = null;
        if (purchase == null) {
            handler.post(() -> listener.onPurchasesUpdated(result(1, "User canceled"), null));
        } else {
            addTestPurchase(details.getProductType(), purchase);
            handler.post(() -> listener.onPurchasesUpdated(result(0, ""), Collections.singletonList(purchase)));
        }
        return result(0, "");
    }

    private static ProductDetails find(String productId) {
        for (ProductDetails details : products) {
            if (details.getProductId().equals(productId)) {
                return details;
            }
        }
        return null;
    }

    private static Purchase withAcknowledged(Purchase purchase) {
        try {
            return new Purchase(new JSONObject(purchase.getOriginalJson()).put("acknowledged", true).toString(), "");
        } catch (JSONException e) {
            return purchase;
        }
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    // ---- Test hooks (not Play Billing API): only a test's own call fills the store. ----

    /** Makes a product known to the store, for queryProductDetailsAsync and launchBillingFlow. */
    public static void addTestProduct(ProductDetails details) {
        products.add(details);
    }

    /** Makes the user own a purchase of the given product type ("subs" or "inapp"). */
    public static void addTestPurchase(String productType, Purchase purchase) {
        if (!owned.containsKey(productType)) {
            owned.put(productType, new ArrayList<>());
        }
        owned.get(productType).add(purchase);
    }

    /** The next launched billing flow completes with this purchase. */
    public static void setTestPurchaseForNextFlow(Purchase purchase) {
        nextFlowPurchase = purchase;
    }

    /** Empties the store. */
    public static void resetTestStore() {
        products.clear();
        owned.clear();
        nextFlowPurchase = null;
    }
}
