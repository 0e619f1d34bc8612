/*
 * Robolectric tests for GooglePay, the singleton over the Play billing client: connecting, product
 * detail queries, VIP checks and purchase flows. BillingClient here has test hooks to reset state,
 * add products and purchases, let the next purchase flow pay, and report consumed and acknowledged
 * tokens. connect runs before each test and must answer true at once. The other calls answer on
 * the main looper, so helpers idle it and check that exactly one callback came.
 */
package com.solvevio.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.SkuType;
import com.bridanix.library.SdkTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GooglePayTest extends SdkTest {

    /**
     * Callbacks append here so a test can check which fired, in what order and how often; helpers
     * clear it after checking.
     */
    private final List<String> events = new ArrayList<>();
    private GooglePay pay;

    @Before
    public void connect() {
        // BillingClient is reset before the singleton connects, so each test starts from the same
        // billing state.
        BillingClient.reset();
        pay = GooglePay.get();
        pay.connect((ok, google) -> events.add("connect:" + ok));
        assertEquals(Collections.singletonList("connect:true"), events);
        events.clear();
    }

    private static ShadowLooper main() {
        return Shadows.shadowOf(Looper.getMainLooper());
    }

    private final GooglePay.GooglePayCallback payCallback = new GooglePay.GooglePayCallback() {
        @Override
        public void onPaySuccess(String id) { events.add("paid:" + id); }

        @Override
        public void onPayErr() { events.add("err"); }
    };

    private List<String> details(List<String> ids, boolean isSub) {
        List<String> out = new ArrayList<>();
        pay.queryDetail(ids, isSub, list -> {
            // Each product becomes id=price, in the order the callback delivers them.
            for (GooglePay.GoogleShopDetail d : list) out.add(d.id + "=" + d.price);
            events.add("detail");
        });
        main().idle();
        assertEquals(Collections.singletonList("detail"), events);
        events.clear();
        return out;
    }

    private boolean vip() {
        boolean[] result = new boolean[1];
        // Both vip.month and vip.life are checked, so a purchase of either one counts.
        pay.queryVip(Arrays.asList("vip.month", "vip.life"), isVip -> {
            result[0] = isVip;
            events.add("vip");
        });
        main().idle();
        assertEquals(Collections.singletonList("vip"), events);
        events.clear();
        return result[0];
    }

    @Test
    public void connectAnswersTrueAndSecondConnectAnswersAtOnce() {
        GooglePay[] seen = new GooglePay[2];
        pay.connect((ok, google) -> { events.add("connect:" + ok); seen[0] = google; });
        // This purchase is added after connecting; the second connect must not open a new
        // connection, and so must not consume it.
        BillingClient.addPurchase(SkuType.INAPP, "coins");
        pay.connect((ok, google) -> { events.add("connect:" + ok); seen[1] = google; });
        assertEquals(Arrays.asList("connect:true", "connect:true"), events);
        assertSame(pay, seen[0]);
        assertSame(pay, seen[1]);
        // Two seconds covers the delay after which a consume would otherwise run.
        main().idleFor(Duration.ofSeconds(2));
        assertTrue("no new connection, so no consume", BillingClient.consumedTokens().isEmpty());
    }

    @Test
    public void queryDetailGivesProductsOfThatType() {
        BillingClient.addProduct(SkuType.INAPP, "coins", "$1");
        BillingClient.addProduct(SkuType.INAPP, "gems", "$2");
        BillingClient.addProduct(SkuType.SUBS, "vip.month", "$3");
        List<String> all = Arrays.asList("coins", "gems", "vip.month");
        // A non-subscription query returns only INAPP products and a subscription query only SUBS
        // products; ids of the other type are left out.
        assertEquals(Arrays.asList("coins=$1", "gems=$2"), details(all, false));
        assertEquals(Collections.singletonList("vip.month=$3"), details(all, true));
    }

    @Test
    public void queryDetailOfUnknownIdsIsEmpty() {
        BillingClient.addProduct(SkuType.INAPP, "coins", "$1");
        assertEquals(Collections.emptyList(), details(Arrays.asList("nope", "none"), false));
    }

    @Test
    public void queryVip() {
        // No purchases, or only a non-VIP purchase, give false; either VIP id, bought as INAPP or
        // as SUBS, gives true.
        assertFalse(vip());
        BillingClient.addPurchase(SkuType.INAPP, "coins");
        assertFalse(vip());
        BillingClient.addPurchase(SkuType.INAPP, "vip.life");
        assertTrue(vip());
        BillingClient.reset();
        BillingClient.addPurchase(SkuType.SUBS, "vip.month");
        assertTrue(vip());
    }

    @Test
    public void payIsUnpaidByDefault() {
        BillingClient.addProduct(SkuType.INAPP, "coins", "$1");
        // Without payNextFlow(true) the purchase flow does not pay, and the callback reports err.
        pay.pay(null, "coins", false, payCallback);
        main().idleFor(Duration.ofSeconds(2));
        assertEquals(Collections.singletonList("err"), events);
        assertTrue(BillingClient.consumedTokens().isEmpty());
    }

    @Test
    public void paidFlowSucceedsIsAcknowledgedConsumedLaterAndStaysVip() {
        BillingClient.addProduct(SkuType.INAPP, "vip.life", "$1");
        BillingClient.payNextFlow(true);
        pay.pay(null, "vip.life", false, payCallback);
        main().idle();
        assertEquals(Collections.singletonList("paid:vip.life"), events);
        events.clear();
        assertTrue(vip());
        assertTrue("not consumed yet", BillingClient.consumedTokens().isEmpty());
        // The consume runs exactly 2000 ms after the purchase: it has not happened at 1999 ms, and
        // it happens once the last millisecond passes.
        main().idleFor(Duration.ofMillis(1999));
        assertTrue("not consumed yet", BillingClient.consumedTokens().isEmpty());
        main().idleFor(Duration.ofMillis(1));
        List<String> consumed = BillingClient.consumedTokens();
        assertEquals(1, consumed.size());
        // The consumed purchase has also been acknowledged.
        assertTrue(BillingClient.isAcknowledged(consumed.get(0)));
        main().idleFor(Duration.ofSeconds(1));
        // vip still reads true after the consume, because the purchase history keeps the purchase.
        assertTrue("the history keeps a consumed purchase", vip());

        BillingClient.reset();
        BillingClient.addProduct(SkuType.SUBS, "vip.month", "$3");
        BillingClient.payNextFlow(true);
        pay.pay(null, "vip.month", true, payCallback);
        // Three seconds passes the 2 s consume delay, yet a subscription must stay unconsumed.
        main().idleFor(Duration.ofSeconds(3));
        assertEquals(Collections.singletonList("paid:vip.month"), events);
        events.clear();
        assertTrue("a subscription is not consumed", BillingClient.consumedTokens().isEmpty());
        assertTrue(vip());
    }

    @Test
    public void payOfUnknownProductErrs() {
        BillingClient.payNextFlow(true);
        // An unknown product id ends in err even when the next flow would pay.
        pay.pay(null, "nope", false, payCallback);
        main().idleFor(Duration.ofSeconds(2));
        assertEquals(Collections.singletonList("err"), events);
    }

    @Test
    public void beforeConnectNothingHappens() throws Exception {
        // A fresh instance made through the private constructor, bypassing get, so it has never
        // connected.
        Constructor<GooglePay> c = GooglePay.class.getDeclaredConstructor();
        c.setAccessible(true);
        pay = c.newInstance();
        BillingClient.addProduct(SkuType.INAPP, "coins", "$1");
        BillingClient.addPurchase(SkuType.INAPP, "vip.life");
        BillingClient.payNextFlow(true);
        pay.pay(null, "coins", false, payCallback);
        pay.queryVip(Collections.singletonList("vip.life"), isVip -> events.add("vip"));
        pay.queryDetail(Collections.singletonList("coins"), false, list -> events.add("detail"));
        main().idleFor(Duration.ofSeconds(5));
        // Without a connection no call answers at all, not even with an error.
        assertEquals(Collections.emptyList(), events);
        assertTrue(BillingClient.consumedTokens().isEmpty());
    }
}
