// Stand-in for the Play Billing library's BillingClient (+ Builder, SkuType, BillingResponseCode).
// Answers from TestPurchases (empty unless a test adds a purchase); listeners run on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BillingClient {

    public static final class SkuType {

        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    public static final class BillingResponseCode {

        public static final int OK = 0;
        public static final int USER_CANCELED = 1;

        private BillingResponseCode() {
        }
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener mPurchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener listener) {
        mPurchasesUpdatedListener = listener;
    }

    /**
     * The context is ignored here; the Play Billing client uses it to reach the Play Store.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener listener) {
        // Setup always reports OK, and onBillingServiceDisconnected is never called, whereas Play
        // Billing can report setup errors or a lost connection.
        mMainHandler.post(() -> listener.onBillingSetupFinished(ok()));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        // This makes a detail for every requested sku, known or not; Play Billing returns only
        // products set up in the store.
        for (String sku : params.getSkus()) {
            details.add(new SkuDetails(sku, params.getType()));
        }
        mMainHandler.post(() -> listener.onSkuDetailsResponse(ok(), details));
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        final List<Purchase> purchases = TestPurchases.ofType(skuType);
        mMainHandler.post(() -> listener.onQueryPurchasesResponse(ok(), purchases));
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener) {
        final List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (Purchase p : TestPurchases.ofType(skuType)) {
            records.add(new PurchaseHistoryRecord(p.getSku()));
        }
        mMainHandler.post(() -> listener.onPurchaseHistoryResponse(ok(), records));
    }

    /**
     * Returns OK, then tells the builder's listener: OK with the account's purchase of that sku when
     * a test added one, otherwise USER_CANCELED with null (the flow ends without a purchase).
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails details = params.getSkuDetails();
        final Purchase purchase = details == null ? null : TestPurchases.ofSku(details.getSku());
        if (mPurchasesUpdatedListener != null) {
            mMainHandler.post(() -> {
                if (purchase != null) {
                    mPurchasesUpdatedListener.onPurchasesUpdated(ok(),
                            Collections.singletonList(purchase));
                } else {
                    mPurchasesUpdatedListener.onPurchasesUpdated(
                            new BillingResult(BillingResponseCode.USER_CANCELED), null);
                }
            });
        }
        return ok();
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    final AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = TestPurchases.ofToken(params.getPurchaseToken());
        if (purchase != null) {
            purchase.setAcknowledged();
        }
        // This answers OK even when no purchase has that token, where Play Billing reports an
        // error.
        mMainHandler.post(() -> listener.onAcknowledgePurchaseResponse(ok()));
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK);
    }

    public static final class Builder {

        private PurchasesUpdatedListener mListener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }
}
