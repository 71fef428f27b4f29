// Stand-in for the Play Billing library's Purchase: one purchased sku held by TestPurchases.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {

    public static final class PurchaseState {

        public static final int PURCHASED = 1;

        private PurchaseState() {
        }
    }

    private final String mSku;
    private final String mType;
    private final String mPurchaseToken;
    private volatile boolean mAcknowledged;

    Purchase(String sku, String type, String purchaseToken) {
        mSku = sku;
        mType = type;
        mPurchaseToken = purchaseToken;
    }

    public int getPurchaseState() {
        // This is always PURCHASED; Play Billing can also report a pending purchase.
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return mAcknowledged;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    public List<String> getSkus() {
        return Collections.singletonList(mSku);
    }

    String getType() {
        return mType;
    }

    String getSku() {
        return mSku;
    }

    void setAcknowledged() {
        mAcknowledged = true;
    }
}
