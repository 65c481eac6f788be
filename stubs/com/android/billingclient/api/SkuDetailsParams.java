/* Stand-in for the billing service's client library (not served here): it answers unpaid. */
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skusList) {
            params.skusList = skusList;
            return this;
        }

        /**
         * The type is dropped in this stub, so every query answers alike; the library's params
         * keep it.
         */
        public Builder setType(String type) {
            return this;
        }

        public SkuDetailsParams build() {
            return params;
        }
    }

    private List<String> skusList;

    public static Builder newBuilder() {
        return new Builder();
    }

    public List<String> getSkusList() {
        return skusList;
    }
}
