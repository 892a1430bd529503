/* Stand-in for the Play Billing library (com.android.billingclient:billing, not served): real names, only the members this app calls. */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
