// Part of the billing-service stand-in (stubs/).
package com.android.billingclient.api;

import java.util.List;

public final class SkuDetailsParams {
    final List<String> skus;
    final String type;

    private SkuDetailsParams(List<String> s, String t) { skus = s; type = t; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private List<String> skus;
        private String type;

        public Builder setSkusList(List<String> s) { skus = s; return this; }

        public Builder setType(String t) { type = t; return this; }

        /**
         * Accepts a null type or list; the library's build() throws.
         */
        public SkuDetailsParams build() { return new SkuDetailsParams(skus, type); }
    }
}
