/* Stand-in for the Play Billing library (com.android.billingclient:billing, not served): real names, only the members this app calls. */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
