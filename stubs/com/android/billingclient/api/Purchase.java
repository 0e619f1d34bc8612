// Part of the billing-service stand-in (stubs/).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Parsed from JSON: productIds, purchaseToken, purchaseState (a PurchaseState value), acknowledged. */
public final class Purchase {
    public interface PurchaseState { int UNSPECIFIED_STATE = 0; int PURCHASED = 1; int PENDING = 2; }

    final String json;
    final String signature;
    private final JSONObject o;

    public Purchase(String json, String signature) throws JSONException {
        this.json = json;
        this.signature = signature;
        this.o = new JSONObject(json);
    }

    public int getPurchaseState() { return o.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE); }

    public boolean isAcknowledged() { return o.optBoolean("acknowledged"); }

    public String getPurchaseToken() { return o.optString("purchaseToken"); }

    /**
     * Reads only the productIds array, where the library falls back to a single productId field.
     */
    public List<String> getSkus() {
        List<String> skus = new ArrayList<>();
        JSONArray a = o.optJSONArray("productIds");
        for (int i = 0; a != null && i < a.length(); i++) skus.add(a.optString(i));
        return skus;
    }
}
