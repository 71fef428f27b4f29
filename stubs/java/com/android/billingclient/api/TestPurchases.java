// Part of the Play Billing stand-in: the in-memory Play account that BillingClient answers from.
// It starts EMPTY (the user has bought nothing); only tests call add() and clear().
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class TestPurchases {

    private static final List<Purchase> sPurchases = new ArrayList<>();

    private TestPurchases() {
    }

    /** Only tests call this: the account now holds a purchase of sku (BillingClient.SkuType.INAPP or SUBS). */
    public static synchronized void add(String sku, String skuType) {
        sPurchases.add(new Purchase(sku, skuType, "test-token-" + sku + "-" + sPurchases.size()));
    }

    /** Only tests call this: the account holds no purchases again. */
    public static synchronized void clear() {
        sPurchases.clear();
    }

    static synchronized List<Purchase> ofType(String skuType) {
        List<Purchase> result = new ArrayList<>();
        for (Purchase p : sPurchases) {
            if (p.getType().equals(skuType)) {
                result.add(p);
            }
        }
        return result;
    }

    static synchronized Purchase ofSku(String sku) {
        for (Purchase p : sPurchases) {
            if (p.getSku().equals(sku)) {
                return p;
            }
        }
        return null;
    }

    static synchronized Purchase ofToken(String purchaseToken) {
        for (Purchase p : sPurchases) {
            if (p.getPurchaseToken().equals(purchaseToken)) {
                return p;
            }
        }
        return null;
    }
}
