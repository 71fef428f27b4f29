// Stand-in for the Play Billing library's SkuDetailsParams (+ Builder).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class SkuDetailsParams {

    private final List<String> mSkus;
    private final String mType;

    private SkuDetailsParams(List<String> skus, String type) {
        mSkus = skus;
        mType = type;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    List<String> getSkus() {
        return mSkus;
    }

    String getType() {
        return mType;
    }

    public static final class Builder {

        private List<String> mSkus = new ArrayList<>();
        private String mType;

        private Builder() {
        }

        public Builder setSkusList(List<String> skus) {
            mSkus = new ArrayList<>(skus);
            return this;
        }

        public Builder setType(String type) {
            mType = type;
            return this;
        }

        public SkuDetailsParams build() {
            // This builds with no type set, where Play Billing throws IllegalArgumentException for
            // a missing type or sku list.
            return new SkuDetailsParams(mSkus, mType);
        }
    }
}
