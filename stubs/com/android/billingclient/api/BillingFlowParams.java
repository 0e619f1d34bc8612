// Part of the billing-service stand-in (stubs/).
package com.android.billingclient.api;

public final class BillingFlowParams {
    final SkuDetails skuDetails;

    private BillingFlowParams(SkuDetails d) { skuDetails = d; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private SkuDetails d;

        public Builder setSkuDetails(SkuDetails s) { d = s; return this; }

        /**
         * Builds without SkuDetails, where the library throws.
         */
        public BillingFlowParams build() { return new BillingFlowParams(d); }
    }
}
