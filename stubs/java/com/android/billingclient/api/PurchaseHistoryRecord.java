// Stand-in for the Play Billing library's PurchaseHistoryRecord.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class PurchaseHistoryRecord {

    private final String mSku;

    PurchaseHistoryRecord(String sku) {
        mSku = sku;
    }

    /**
     * Always exactly one sku here, unlike the library, which reads its list from the purchase
     * JSON.
     */
    public List<String> getSkus() {
        return Collections.singletonList(mSku);
    }
}
