// Part of the billing-service stand-in (stubs/).
package com.android.billingclient.api;

import java.util.List;

public final class PurchaseHistoryRecord {
    private final Purchase purchase;

    /**
     * The library's record is built from JSON text and a signature.
     */
    PurchaseHistoryRecord(Purchase purchase) { this.purchase = purchase; }

    public List<String> getSkus() { return purchase.getSkus(); }

    public String getOriginalJson() { return purchase.json; }

    public String getSignature() { return purchase.signature; }
}
