/*
 * Wraps one Google Play Billing client behind a process-wide singleton. connect builds the client
 * and opens the connection, and pay, queryVip and queryDetail return without calling back unless
 * that setup succeeded. Purchase results arrive through purchasesUpdatedListener into
 * purchasesUpdated, which reports to the callback stored by the latest pay call, acknowledges the
 * purchase and schedules a consume. After each successful setup, and after a delayed consume that
 * fails with a server error, queryAndConsumePurchase scans the in-app purchase history and
 * consumes purchased items. Every result given to caller callbacks is posted to the main-thread
 * handler.
 */
package com.solvevio.google;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.bridanix.library.base.YyInter;
import com.bridanix.library.base.log.YyLog;
import com.bridanix.library.base.singleton.Singleton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public final class GooglePay {

    /**
     * Holds a product id and its price as the display text from SkuDetails.getPrice, not a number;
     * queryDetail returns a list of these.
     */
    public static class GoogleShopDetail{
        public String id;
        public String price;
    }

    /**
     * create supplies the instance that get() hands out; the private constructor keeps other code
     * from building its own.
     */
    private static final Singleton<GooglePay> ISingleton=new Singleton<GooglePay>() {
        @Override
        protected GooglePay create() {
            return new GooglePay();
        }
    };
    public static GooglePay get(){
        return ISingleton.get();
    }

    /**
     * Bound to the main looper, so every caller callback posted through it runs on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Mode flags for consumePuchase; only a failed consume with consumeDelay can schedule a retry.
     */
    private final int consumeImmediately = 0;   //立即消费
    private final int consumeDelay = 1;         //延迟消费

    /**
     * Rebuilt by connect whenever isConnect is false; pay, queryVip and queryDetail only use it
     * after checking isConnect.
     */
    private BillingClient billingClient;
    /**
     * Set true only when setup returns OK, and cleared on a failed setup or a disconnect.
     */
    private boolean isConnect;
    /**
     * Overwritten by each pay call, so overlapping pay calls share whichever callback was stored
     * last.
     */
    private GooglePayCallback googlePayCallback;


    /**
     * Given to the client builder in connect, so every purchase update, including ones not started
     * by pay, reaches purchasesUpdated.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener =   //update回调监听
            this::purchasesUpdated;

    private GooglePay(){}

    /**
     * When already connected, the callback gets true at once and no client is built. Otherwise a
     * new client is built on the application context with pending purchases enabled. onConnect can
     * then fire twice: once with the setup result and again with false if the service later
     * disconnects.
     */
    public void connect(final GooglePayConnectCallback googlePayConnectCallback) {
        if(!isConnect) {
            billingClient = BillingClient.newBuilder(YyInter.application)
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases()
                    .build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                        isConnect = true;
                        // The history query is asynchronous, so onConnect is not delayed until
                        // leftover purchases are consumed.
                        queryAndConsumePurchase();
                        if (googlePayConnectCallback != null) {   //连接成功
                            googlePayConnectCallback.onConnect(true, GooglePay.this);
                        }
                    } else {
                        isConnect = false;
                        if (googlePayConnectCallback != null){
                            googlePayConnectCallback.onConnect(false, GooglePay.this);
                        }
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // With isConnect cleared, the next connect builds a new client, and the public
                    // queries return early until then.
                    isConnect = false;
                    if (googlePayConnectCallback != null){
                        googlePayConnectCallback.onConnect(false, GooglePay.this);
                    }
                    YyLog.e("google 支付 链接失败");
                }
            });
        }else{
            if (googlePayConnectCallback != null) {   //连接成功
                googlePayConnectCallback.onConnect(true, this);
            }
        }
    }

    /**
     * Looks up the details of the single id with the type chosen by isSub, then launches the
     * billing flow. Success is not reported here; it comes later through purchasesUpdated. Returns
     * without calling google when not connected.
     */
    public void pay(final Activity activity, String id, boolean isSub, GooglePayCallback google) {
        if (!isConnect) {
            return;
        }
        // Stored before the lookup so purchasesUpdated can reach it once the flow finishes.
        googlePayCallback = google;
        List<String> skuList = new ArrayList<>();
        skuList.add(id);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList);
        if(isSub) {
            params.setType(BillingClient.SkuType.SUBS);
        }else{
            params.setType(BillingClient.SkuType.INAPP);
        }

        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        if (billingResult.getResponseCode() == BillingResponseCode.OK && skuDetailsList.size() > 0) {
                            // Only the first returned SkuDetails is used to build the flow.
                            SkuDetails skuDetails = skuDetailsList.get(0);
                            if (skuDetails != null) {

                                BillingResult b = null;
                                // The flow is launched only when the device reports SUBSCRIPTIONS
                                // support, for both product types. Otherwise b stays null and
                                // control falls through to onPayErr.
                                if (billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingResponseCode.OK) {
                                    BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                                    b = billingClient.launchBillingFlow(activity, flowParams);
                                }
                                // Returning here skips the error path. A non-OK launch result,
                                // missing details or a failed query all end in onPayErr below.
                                if (b != null && b.getResponseCode() == BillingResponseCode.OK) {
                                    return;
                                }
                            }
                        }
                        YyLog.e("pay querySkuDetailsAsync err");
                        handler.post(() -> {
                            if (google != null) {   //支付失败
                                google.onPayErr();
                            }
                        });
                    }
                });
    }

    /**
     * The callback gets true for the first id found in in-app history, checked first, or in owned
     * subscriptions. Returns without calling back when not connected.
     */
    public void queryVip(List<String> vipIdList, GoogleQueryVipCallback callback) {
        if (!isConnect) {
            return;
        }
        queryInApp(vipIdList, callback);

    }

    public void queryDetail(List<String> idList, boolean isSub, GoogleQueryDetailCallback googleQueryDetailCallback) {
        if (!isConnect) {
            return;
        }
        // Copying idList means later changes by the caller cannot alter the request.
        List<String> temp=new ArrayList<>(idList);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(temp);
        if(isSub) {
            params.setType(BillingClient.SkuType.SUBS);
        }else{
            params.setType(BillingClient.SkuType.INAPP);
        }
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                            List<GoogleShopDetail> list=new ArrayList<>();
                            // Builds one GoogleShopDetail for each returned SkuDetails, in the
                            // order the library returns them.
                            for(SkuDetails skuDetails:skuDetailsList){
                                GoogleShopDetail googleShopDetail=new GoogleShopDetail();
                                googleShopDetail.id=skuDetails.getSku();
                                googleShopDetail.price=skuDetails.getPrice();
                                list.add(googleShopDetail);
                            }
                            handler.post(()->{
                                if (googleQueryDetailCallback != null) {
                                    googleQueryDetailCallback.onResult(list);
                                }
                            });
                            // Returning prevents the empty-list error post below from also
                            // reaching the caller.
                            return;
                        }
                        YyLog.e("pay querySkuDetailsAsync err");
                        handler.post(() -> {
                            if (googleQueryDetailCallback != null) {   //查询失败
                                // An empty list means either a failed query or no returned
                                // details, and the caller cannot tell which.
                                googleQueryDetailCallback.onResult(new ArrayList<>());
                            }
                        });
                    }
                });
    }

    /**
     * Compares only the first sku of each history record with vipIdList. For example, with
     * ["a","b"] and a record for "b", true is posted and the chain ends. With no match, querySubs
     * runs next. A failed query posts false without checking subscriptions.
     */
    private void queryInApp(final List<String> vipIdList, GoogleQueryVipCallback callback) {
        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, (billingResult, purchaseHistoryRecordList) -> {
            if (billingResult.getResponseCode() == BillingResponseCode.OK && purchaseHistoryRecordList != null) {
                for (PurchaseHistoryRecord purchase : purchaseHistoryRecordList) {
                    for (String vipId : vipIdList) {
                        if (TextUtils.equals(vipId, purchase.getSkus().get(0))) {   //是Vip
                            handler.post(() -> {
                                if (callback != null) {
                                    callback.onResult(true);
                                }
                            });
                            // Returning stops both loops so the callback receives a single true.
                            return;
                        }
                    }
                }
                querySubs(vipIdList, callback);
            } else {
                handler.post(() -> {
                    if (callback != null) {
                        callback.onResult(false);
                    }
                });
            }
        });
    }

    /**
     * Checks purchases the account currently owns, not history, again comparing only each
     * purchase's first sku. Both a non-OK result and the lack of a match post false.
     */
    private void querySubs(final List<String> vipIdList, GoogleQueryVipCallback callback) {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (billingResult, purchaseList) -> {
            if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                for (Purchase purchase : purchaseList) {
                    for (String vipId : vipIdList) {
                        if (TextUtils.equals(vipId, purchase.getSkus().get(0))) {   //是Vip
                            handler.post(() -> {
                                if (callback != null) {
                                    callback.onResult(true);
                                }
                            });
                            return;
                        }
                    }
                }
            }
            handler.post(() -> {
                if (callback != null) {
                    callback.onResult(false);
                }
            });
        });
    }

    /**
     * For an OK result, each PURCHASED item is acknowledged if needed, consumed 2000 ms later with
     * consumeDelay, and reported by its first sku. PENDING items are reported the same way but are
     * neither acknowledged nor consumed, and other states are ignored. A list holding two
     * purchased items posts two onPaySuccess calls.
     */
    private void purchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.d("GooglePay","onPurchasesUpdated");
        if (billingResult.getResponseCode() == BillingResponseCode.OK && purchases != null) {
            for (final Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {   //支付成功
                    YyLog.e("GooglePay Purchase success");

                    if (!purchase.isAcknowledged()) {   //尚未确认
                        acknowledgePurchase(purchase);
                    }

                    // The consume runs 2000 ms after the acknowledge request has been sent.
                    handler.postDelayed(() -> {
                        consumePuchase(purchase,consumeDelay);
                    }, 2000);

                    // Posted at once, so the caller hears of success before the consume finishes,
                    // whatever its outcome.
                    handler.post(() -> {
                        if (googlePayCallback != null){
                            googlePayCallback.onPaySuccess(purchase.getSkus().get(0));
                        }
                    });
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {     //准备中，需要查询
                    YyLog.e("GooglePay Purchase pending,need to check");
                    handler.post(() -> {
                        if (googlePayCallback != null){
                            googlePayCallback.onPaySuccess(purchase.getSkus().get(0));
                        }
                    });
                }
            }
        }else if (billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED) {   //用户取消支付
            YyLog.e("GooglePay  Purchase cancel");
            handler.post(()->{
                if (googlePayCallback != null) {   //支付失败
                    googlePayCallback.onPayErr();
                }
            });
        }else {  //支付失败
            YyLog.e("GooglePay Pay result error,code=" + billingResult.getResponseCode()
                    + "\nerrorMsg="+ billingResult.getDebugMessage());
            handler.post(()->{
                if (googlePayCallback != null) {   //支付失败
                    googlePayCallback.onPayErr();
                }
            });
        }
    }

    /*以下情况需要重新消费:
    1.延迟消费时提示server error
     */
    private void consumePuchase(final Purchase purchase,final int delay) {
        // The consume result is only logged. A retry happens only for a consumeDelay consume whose
        // debug message contains the server-error text. It reruns the full history scan after 5000
        // ms, not just this purchase.
        ConsumeParams.Builder params = ConsumeParams.newBuilder();
        params.setPurchaseToken(purchase.getPurchaseToken());
        billingClient.consumeAsync(params.build(), (billingResult, s) -> {
            YyLog.e("GooglePay onConsumeResponse, code=" + billingResult.getResponseCode());
            if (billingResult.getResponseCode() == BillingResponseCode.OK) { //消费成功
                YyLog.e("GooglePay onConsumeResponse,code=BillingResponseCode.OK");
            } else {  //消费失败
                YyLog.e("GooglePay onConsumeResponse=getDebugMessage==" + billingResult.getDebugMessage());
                if(delay==consumeDelay){     //延后再次消费的 失败重试
                    // This is a substring match on the message text, so any other wording or
                    // response code is not retried. The rerun scan consumes with
                    // consumeImmediately, so it cannot schedule a further retry.
                    if(billingResult.getDebugMessage().contains("Server error, please try again")){
                        handler.postDelayed(this::queryAndConsumePurchase,5000);
                    }
                }
            }
        });
    }

    /**
     * Rebuilds a Purchase from each history record's JSON and signature, and skips records whose
     * JSON fails to parse. Each PURCHASED item is consumed with no retry, and the consume is
     * requested before the acknowledge, the reverse of purchasesUpdated. A failed or null history
     * result does nothing and informs no caller.
     */
    private void queryAndConsumePurchase() {
        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, (billingResult, purchaseHistoryRecordList) -> {
            if (billingResult.getResponseCode() == BillingResponseCode.OK && purchaseHistoryRecordList != null) {
                for (PurchaseHistoryRecord recordItem : purchaseHistoryRecordList) {
                    try {
                        Purchase purchase=new Purchase(recordItem.getOriginalJson(),recordItem.getSignature());
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {  //已购买
                            consumePuchase(purchase,consumeImmediately);   //消费掉
                            if (!purchase.isAcknowledged()) {   //尚未确认，确认
                                acknowledgePurchase(purchase);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    /**
     * The outcome is only logged; a failed acknowledge is neither retried nor reported to any
     * callback.
     */
    private void acknowledgePurchase(Purchase purchase) {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        AcknowledgePurchaseResponseListener listener = billingResult -> {
            if (billingResult.getResponseCode() == BillingResponseCode.OK) {   //确认成功
                YyLog.e("GooglePay Acknowledge purchase success");
            } else {   //确认失败
                YyLog.e("GooglePay Acknowledge purchase failed,code=" + billingResult.getResponseCode() + ",\nerrorMsg=" + billingResult.getDebugMessage());
            }
        };
        billingClient.acknowledgePurchase(params, listener);
    }

    /**
     * google is always the singleton instance, passed back so the caller can go on to pay or
     * query.
     */
    public interface GooglePayConnectCallback {
        void onConnect(boolean isSuccess, GooglePay google);
    }

    /**
     * onPaySuccess receives the purchase's first sku on the main thread. onPayErr carries no
     * reason, whether the user cancelled or the lookup, launch or purchase failed.
     */
    public interface GooglePayCallback {
        void onPaySuccess(String id);
        void onPayErr();
    }

    /**
     * isVip is false both when nothing matches and when a query fails.
     */
    public interface GoogleQueryVipCallback{
        void onResult(boolean isVip);
    }

    /**
     * The list is never null; on failure it is empty.
     */
    public interface GoogleQueryDetailCallback{
        void onResult(List<GoogleShopDetail> list);
    }
}
