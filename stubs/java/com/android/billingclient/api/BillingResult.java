// Stand-in for the Play Billing library's BillingResult (com.android.billingclient:billing).
// Only the members the app calls.
package com.android.billingclient.api;

public final class BillingResult {

    private final int mResponseCode;

    BillingResult(int responseCode) {
        mResponseCode = responseCode;
    }

    public int getResponseCode() {
        return mResponseCode;
    }
}
