// Stand-in for the Play Billing library's SkuDetails: only carries the sku and its type
// from querySkuDetailsAsync to BillingFlowParams.
package com.android.billingclient.api;

public final class SkuDetails {

    private final String mSku;
    private final String mType;

    SkuDetails(String sku, String type) {
        mSku = sku;
        mType = type;
    }

    String getSku() {
        return mSku;
    }

    String getType() {
        return mType;
    }
}
