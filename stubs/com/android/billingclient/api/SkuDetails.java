// Part of the billing-service stand-in (stubs/).
package com.android.billingclient.api;

public final class SkuDetails {
    private final String sku;
    private final String price;
    /**
     * The library's SkuDetails offers getType; here type is only package-visible.
     */
    final String type;

    SkuDetails(String sku, String price, String type) {
        this.sku = sku;
        this.price = price;
        this.type = type;
    }

    public String getSku() { return sku; }

    public String getPrice() { return price; }
}
