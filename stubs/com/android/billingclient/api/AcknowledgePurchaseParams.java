/* Stand-in for the billing service's client library (not served here): it answers unpaid. */
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    public static class Builder {
        private final AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * Returns params even with no token set, unlike the billing library, whose build() throws.
         */
        public AcknowledgePurchaseParams build() {
            return params;
        }
    }

    private String purchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
