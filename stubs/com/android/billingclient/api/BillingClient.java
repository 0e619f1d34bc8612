// Stand-in for the billing service (stubs/), with only what GooglePay calls: it connects and is
// unpaid by default (queries find nothing, every flow ends USER_CANCELED). Only the test-only static
// calls fill its process-wide catalogue and purchases or let the next flow be paid. Listeners run
// directly on the caller's thread. The history keeps the latest purchase of each SKU, also once it is
// consumed; only in-app items can be consumed.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.*;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BillingClient {
    public interface BillingResponseCode { int OK = 0; int USER_CANCELED = 1; int DEVELOPER_ERROR = 5; int ITEM_NOT_OWNED = 8; }

    public interface SkuType { String INAPP = "inapp"; String SUBS = "subs"; }

    public interface FeatureType { String SUBSCRIPTIONS = "subscriptions"; }

    private static final Object LOCK = new Object();
    private static final Map<String, String> PRICES = new HashMap<>();        // type/sku -> price
    private static final Map<String, String[]> OWNED = new LinkedHashMap<>(); // token -> {type, sku}
    private static final Map<String, String[]> HISTORY = new LinkedHashMap<>(); // token -> {type, sku}, latest per sku
    private static final Set<String> ACKNOWLEDGED = new HashSet<>();
    private static final List<String> CONSUMED = new ArrayList<>();
    private static boolean payNext;

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    /**
     * The context is ignored in this stub, while the library uses it to reach the Play Store
     * service.
     */
    public static Builder newBuilder(Context context) { return new Builder(); }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener l) { listener = l; return this; }

        public Builder enablePendingPurchases() { return this; }

        /**
         * A missing listener or a skipped enablePendingPurchases call is accepted here, whereas
         * the library's build() throws for either.
         */
        public BillingClient build() { return new BillingClient(listener); }
    }

    // ---- test-only calls ----

    public static void addProduct(String type, String sku, String price) {
        synchronized (LOCK) { PRICES.put(type + "/" + sku, price); }
    }

    /** A PURCHASED, unacknowledged purchase; returns its fresh token. */
    public static String addPurchase(String type, String sku) {
        String token = "token-" + UUID.randomUUID();
        String[] item = {type, sku};
        synchronized (LOCK) {
            OWNED.put(token, item);
            HISTORY.values().removeIf(i -> Arrays.equals(i, item));
            HISTORY.put(token, item);
        }
        return token;
    }

    /** Whether the next flow ends paid; the flag resets after that flow. */
    public static void payNextFlow(boolean paid) { synchronized (LOCK) { payNext = paid; } }

    public static boolean isAcknowledged(String token) { synchronized (LOCK) { return ACKNOWLEDGED.contains(token); } }

    public static List<String> consumedTokens() { synchronized (LOCK) { return new ArrayList<>(CONSUMED); } }

    public static void reset() {
        synchronized (LOCK) { PRICES.clear(); OWNED.clear(); HISTORY.clear(); ACKNOWLEDGED.clear(); CONSUMED.clear(); payNext = false; }
    }

    // ---- the client ----

    public void startConnection(BillingClientStateListener l) { l.onBillingSetupFinished(result(0, "")); }

    /**
     * Every feature is answered OK, whatever its name or the device, where the library reports
     * features it cannot serve as FEATURE_NOT_SUPPORTED.
     */
    public BillingResult isFeatureSupported(String feature) { return result(0, ""); }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
        List<SkuDetails> found = new ArrayList<>();
        synchronized (LOCK) {
            for (String sku : params.skus) {
                String price = PRICES.get(params.type + "/" + sku);
                if (price != null) found.add(new SkuDetails(sku, price, params.type));
            }
        }
        l.onSkuDetailsResponse(result(0, ""), found);
    }

    /**
     * The activity is ignored and no purchase screen opens; the returned result is always OK, and
     * the payNextFlow flag alone, not any user, decides how the flow ends.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        boolean paid;
        synchronized (LOCK) { paid = payNext; payNext = false; }
        SkuDetails d = params.skuDetails;
        if (paid) {
            String token = addPurchase(d.type, d.getSku());
            listener.onPurchasesUpdated(result(0, ""), Collections.singletonList(purchase(token, d.getSku())));
        } else {
            listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled"), null);
        }
        return result(0, "");
    }

    public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener l) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (Purchase p : purchases(HISTORY, type)) records.add(new PurchaseHistoryRecord(p));
        l.onPurchaseHistoryResponse(result(0, ""), records);
    }

    public void queryPurchasesAsync(String type, PurchasesResponseListener l) {
        l.onQueryPurchasesResponse(result(0, ""), purchases(OWNED, type));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        synchronized (LOCK) { ACKNOWLEDGED.add(params.purchaseToken); }
        l.onAcknowledgePurchaseResponse(result(0, ""));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        String token = params.purchaseToken;
        String[] item;
        boolean inApp;
        synchronized (LOCK) {
            item = OWNED.get(token);
            inApp = item != null && SkuType.INAPP.equals(item[0]);
            if (inApp) { OWNED.remove(token); CONSUMED.add(token); }
        }
        l.onConsumeResponse(item == null ? result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned")
                : inApp ? result(0, "") : result(BillingResponseCode.DEVELOPER_ERROR, "Only in-app items can be consumed"), token);
    }

    private static BillingResult result(int code, String message) { return new BillingResult(code, message); }

    private static List<Purchase> purchases(Map<String, String[]> tokens, String type) {
        List<Purchase> list = new ArrayList<>();
        synchronized (LOCK) {
            for (Map.Entry<String, String[]> e : tokens.entrySet())
                if (e.getValue()[0].equals(type)) list.add(purchase(e.getKey(), e.getValue()[1]));
        }
        return list;
    }

    private static Purchase purchase(String token, String sku) {
        try {
            JSONObject o = new JSONObject().put("productIds", new JSONArray().put(sku)).put("purchaseToken", token)
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED);
            synchronized (LOCK) { o.put("acknowledged", ACKNOWLEDGED.contains(token)); }
            return new Purchase(o.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
