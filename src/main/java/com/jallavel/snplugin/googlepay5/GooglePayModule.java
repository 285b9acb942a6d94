/*
 * Connects a uni-app JavaScript page to the Google Play Billing client. The exposed methods
 * connect, look up products, start purchases, and consume, acknowledge or list purchases, and each
 * answers with a JSON object that carries a code and a message. init must run first, because it
 * creates the one BillingClient that every other method uses and registers the listener that
 * reports setup and disconnects to the stored init callback. querySku caches product details, and
 * pay or payAll can start a purchase only for a product found in that cache. The purchase outcome
 * arrives later through the purchases-updated listener, which answers the callback that pay or
 * payAll stored and then clears it.
 */
package com.jallavel.snplugin.googlepay5;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class GooglePayModule extends UniDestroyableModule {
    /**
     * Created once, lazily, by init and reused after that; every other method dereferences it, so
     * they all need init to have run first.
     */
    private BillingClient billingClient;

    /**
     * Product details from the last successful querySku; pay and payAll search it by product id,
     * and destroy empties it.
     */
    private List<ProductDetails> productDetailsList = new ArrayList<ProductDetails>();

    /**
     * Read from the autoReconnect option on each init; when true, a disconnect schedules reconnect
     * after 500 ms.
     */
    private boolean isAutoReconnect;

    /**
     * Kept from the latest init so the connection listener can report both the setup result and
     * any later disconnects to it.
     */
    private UniJSCallback initCallback;
    /**
     * Holds at most one pending purchase callback: set only when launchBillingFlow returns OK,
     * invoked by the purchases-updated listener, then cleared; a second successful launch before
     * the result arrives replaces the first.
     */
    private UniJSCallback payCallback;


    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() { // PurchasesUpdatedListener 接口实现，当用户完成购买后由 BillingClient 内部进行回调
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            // Success needs both an OK code and a non-null list; any other combination is reported
            // with the billing code and debug message.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                // 购买成功
                handlePurchase(purchases);
            } else {
                // 通过 billingResult.getDebugMessage() 获取详细信息，在此依据 billingResult.getResponseCode() 来判断错误码
                if (payCallback != null) {
                    payCallback.invoke(new JSONObject() {{
                        put("code", billingResult.getResponseCode());
                        put("msg", billingResult.getDebugMessage());
                    }});
                }
            }
            // Cleared on every outcome, so a later update that no new pay call started has no
            // callback to answer.
            payCallback = null;
        }

        // Answers with code 0 and, for a non-empty list, a data array in which each purchase's
        // original JSON is parsed back into an object and paired with its signature, the two
        // values acknowledge later takes.
        private void handlePurchase(List<Purchase> purchases) {
            if (payCallback != null) {
                payCallback.invoke(new JSONObject() {{
                    put("code", 0);
                    put("msg", "success");
                    if (purchases != null && purchases.size() > 0) {
                        put("data", new JSONArray() {{
                            for (Purchase purchase : purchases) {
                                add(new JSONObject() {{
                                    put("original", JSON.parseObject(purchase.getOriginalJson()));
                                    put("signature", purchase.getSignature());
                                }});
                            }
                        }});
                    }
                }});
            }
        }
    };

    /**
     * Bound to the main looper, so the delayed reconnect runs on the UI thread whichever thread
     * reported the disconnect.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Expects initCallback to be set; init assigns it before calling startConnection, and that
     * order is what guarantees it here.
     */
    BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            // invokeAndKeepAlive rather than invoke, because the same callback receives this setup
            // result and possibly later disconnect notices.
            initCallback.invokeAndKeepAlive(new JSONObject() {{
                put("code", billingResult.getResponseCode());
                put("msg", billingResult.getDebugMessage());
            }});
        }

        @Override
        public void onBillingServiceDisconnected() {
            initCallback.invokeAndKeepAlive(new JSONObject() {{
                // -1 is this module's own code for a lost connection, separate from the billing
                // response codes.
                put("code", -1);
                put("msg", "Service connection is disconnected, please reconnect.");
            }});
            if (isAutoReconnect) {
                // Reconnects with the same listener, so while the flag stays true each further
                // disconnect schedules another retry 500 ms later.
                mHandler.postDelayed(() -> reconnect(), 500);
            }
        }
    };


    /**
     * 初始化
     *
     * @param options  参数
     * @param callback 回调
     */
    @UniJSMethod
    public void init(JSONObject options, UniJSCallback callback) {
        // getBooleanValue yields false when the key is missing, so auto-reconnect is off unless
        // requested.
        isAutoReconnect = options.getBooleanValue("autoReconnect");
        // A repeated init keeps the existing client and only refreshes the flag and callback
        // before connecting again.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(mUniSDKInstance.getContext())
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases()
                    .build();
        }
        // Must come before startConnection, since the connection listener invokes this callback.
        initCallback = callback;
        billingClient.startConnection(billingClientStateListener);
    }

    /**
     * 重连
     */
    @UniJSMethod
    public void reconnect() {
        // Precondition: init must already have created billingClient.
        billingClient.startConnection(billingClientStateListener);
    }

    /**
     * 获取连接状态
     *
     * @param callback 回调
     */
    @UniJSMethod
    public void getConnectionState(UniJSCallback callback) {
        // Before init there is no client, so the reply is code -1 with "not init" instead of a
        // state.
        if (billingClient != null) {
            callback.invoke(new JSONObject() {{
                put("code", 0);
                put("state", billingClient.getConnectionState()); //DISCONNECTED 0  CONNECTING 1  CONNECTED 2
            }});
        } else {
            callback.invoke(new JSONObject() {{
                put("code", -1);
                put("msg", "not init");
            }});
        }
    }

    /**
     * Builds a product query from options. The inapp key wins when present, and any subs key is
     * then ignored; otherwise subs is used; with neither key the query list is empty and the
     * reported type is an empty string. For example, {"subs":["p1","p2"]} queries two SUBS
     * products and answers with type "subs" and, on OK, a list holding both products' details.
     */
    @UniJSMethod
    public void querySku(JSONObject options, UniJSCallback callback) {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        String type = "inapp";
        if (options.containsKey(BillingClient.ProductType.INAPP)) {
            JSONArray json_inapp = options.getJSONArray(BillingClient.ProductType.INAPP);
            for (int i = 0; i < json_inapp.size(); i++) {
                String skuId = json_inapp.getString(i);
                productList.add(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(skuId)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build());
            }
        } else {
            if (options.containsKey(BillingClient.ProductType.SUBS)) {
                JSONArray json_subs = options.getJSONArray(BillingClient.ProductType.SUBS);
                for (int i = 0; i < json_subs.size(); i++) {
                    String skuId = json_subs.getString(i);
                    productList.add(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(skuId)
                                    .setProductType(BillingClient.ProductType.SUBS)
                                    .build());
                }
                type = "subs";
            } else {
                type = "";
            }
        }
        // The lambda needs an effectively final copy of type, which is reassigned above.
        String finalType = type;
        billingClient.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build(),
                (billingResult, list) -> callback.invoke(new JSONObject() {{
                    put("code", billingResult.getResponseCode());
                    put("type", finalType);
                    put("msg", billingResult.getDebugMessage());
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // The cache is replaced only on OK, so a failed query leaves the earlier
                        // details available to pay.
                        productDetailsList = list;
                        put("list", parseList(list));
                    }
                }}));


    }

    /**
     * Opens the purchase screen for a product cached by querySku. A missing productId is answered
     * with -100 and an uncached one with -1. Otherwise the result comes back later through the
     * purchases-updated listener, or right away if the launch itself fails.
     */
    @UniJSMethod
    public void pay(JSONObject options, UniJSCallback payCallback) {
        // launchBillingFlow needs an Activity, so the SDK context is cast to one.
        Activity activity = (Activity) mUniSDKInstance.getContext();
        String offerToken = options.getString("offerToken");
        String productId = options.getString("productId");
        if (TextUtils.isEmpty(productId)) {
            payCallback.invoke(new JSONObject() {{
                put("code", -100);
                put("msg", "params [productId] is required.");
            }});
            return;
        }
        ProductDetails productDetails = null;
        // Linear search by id; the first match wins.
        for (ProductDetails sk : productDetailsList) {
            if (sk.getProductId().equals(productId)) {
                productDetails = sk;
                break;
            }
        }
        if (productDetails == null) {
            payCallback.invoke(new JSONObject() {{
                put("code", -1);
                put("msg", "productId not found,please querySku.");
            }});
            return;
        }
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(newFlowParams(offerToken, productDetails));

        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList);
        String externalTransactionId = options.getString("externalTransactionId");
        String oldPurchaseToken = options.getString("oldPurchaseToken");
        // Missing keys fall back to full-price defaults; both values are used only when an old
        // purchase token turns this purchase into a subscription change.
        int replacementMode = options.containsKey("replacementMode") ? options.getIntValue("replacementMode") : BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.CHARGE_FULL_PRICE;
        int prorationMode = options.containsKey("prorationMode") ? options.getIntValue("prorationMode") : BillingFlowParams.ProrationMode.IMMEDIATE_AND_CHARGE_FULL_PRICE;
        // Only a non-empty oldPurchaseToken adds subscription update params; without it the
        // replacement, proration and external transaction id options have no effect.
        if (!TextUtils.isEmpty(oldPurchaseToken)) {
            BillingFlowParams.SubscriptionUpdateParams.Builder subscriptionUpdateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder();
            subscriptionUpdateParams.setOldPurchaseToken(oldPurchaseToken);
            subscriptionUpdateParams.setReplaceSkusProrationMode(prorationMode);
            if (!TextUtils.isEmpty(externalTransactionId))
                subscriptionUpdateParams.setOriginalExternalTransactionId(externalTransactionId);
            subscriptionUpdateParams.setSubscriptionReplacementMode(replacementMode);
            builder.setSubscriptionUpdateParams(subscriptionUpdateParams.build());
        }


        BillingResult billingResult = billingClient.launchBillingFlow(activity, builder.build());
        // 购买结果通过第一个构建时调用的.setListener(purchasesUpdatedListener)传入的监听接口中返回给客户端
        // 代码参考上方的 PurchasesUpdatedListener 接口
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // The field is set only after a successful launch, so the listener answers this
            // caller; on failure the caller is answered right here and the field keeps its
            // previous value.
            this.payCallback = payCallback;
        } else {
            payCallback.invoke(new JSONObject() {{
                put("code", billingResult.getResponseCode());
                put("msg", billingResult.getDebugMessage());
            }});
        }
    }

    /**
     * Follows the same flow as pay and also passes a non-empty accountId and profileId into the
     * billing flow; any exception while building or launching is caught and answered with -100
     * "json error".
     */
    @UniJSMethod
    public void payAll(JSONObject options, UniJSCallback payCallback) {
        Activity activity = (Activity) mUniSDKInstance.getContext();
        String offerToken = options.getString("offerToken");
        String productId = options.getString("productId");
        if (TextUtils.isEmpty(productId)) {
            payCallback.invoke(new JSONObject() {{
                put("code", -100);
                put("msg", "params [productId] is required.");
            }});
            return;
        }
        ProductDetails productDetails = null;
        for (ProductDetails sk : productDetailsList) {
            if (sk.getProductId().equals(productId)) {
                productDetails = sk;
                break;
            }
        }
        if (productDetails == null) {
            payCallback.invoke(new JSONObject() {{
                put("code", -1);
                put("msg", "productId not found,please querySku.");
            }});
            return;
        }
        // Read before the try block, but attached to the builder only when non-empty.
        String accountId = options.getString("accountId");
        String profileId = options.getString("profileId");
        try {
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            productDetailsParamsList.add(newFlowParams(offerToken, productDetails));
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList);
            String externalTransactionId = options.getString("externalTransactionId");
            String oldPurchaseToken = options.getString("oldPurchaseToken");
            int replacementMode = options.containsKey("replacementMode") ? options.getIntValue("replacementMode") : BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.CHARGE_FULL_PRICE;
            int prorationMode = options.containsKey("prorationMode") ? options.getIntValue("prorationMode") : BillingFlowParams.ProrationMode.IMMEDIATE_AND_CHARGE_FULL_PRICE;
            if (!TextUtils.isEmpty(oldPurchaseToken)) {
                BillingFlowParams.SubscriptionUpdateParams.Builder subscriptionUpdateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder();
                subscriptionUpdateParams.setOldPurchaseToken(oldPurchaseToken);
                subscriptionUpdateParams.setReplaceSkusProrationMode(prorationMode);
                if (!TextUtils.isEmpty(externalTransactionId))
                    subscriptionUpdateParams.setOriginalExternalTransactionId(externalTransactionId);
                subscriptionUpdateParams.setSubscriptionReplacementMode(replacementMode);
                builder.setSubscriptionUpdateParams(subscriptionUpdateParams.build());
            }
            if (!TextUtils.isEmpty(accountId)) {
                builder.setObfuscatedAccountId(accountId);
            }
            if (!TextUtils.isEmpty(profileId)) {
                builder.setObfuscatedProfileId(profileId);
            }

            BillingResult billingResult = billingClient.launchBillingFlow(activity, builder.build());
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                this.payCallback = payCallback;
            } else {
                payCallback.invoke(new JSONObject() {{
                    put("code", billingResult.getResponseCode());
                    put("msg", billingResult.getDebugMessage());
                }});
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Whatever was thrown, the caller gets the same -100 reply, and no pending callback is
            // stored.
            payCallback.invoke(new JSONObject() {{
                put("code", -100);
                put("msg", "json error");
            }});
        }
    }

    /**
     * Builds the per-product entry for a billing flow, setting the offer token and the details
     * only when they are present; for example, a null or empty offerToken leaves the token unset.
     */
    private static BillingFlowParams.ProductDetailsParams newFlowParams(String offerToken, ProductDetails productDetails) {

        BillingFlowParams.ProductDetailsParams.Builder productBuilder = BillingFlowParams.ProductDetailsParams.newBuilder();
        if (!TextUtils.isEmpty(offerToken))
            productBuilder.setOfferToken(offerToken);
        if (productDetails != null)
            productBuilder.setProductDetails(productDetails);
        return productBuilder.build();
    }


    /**
     * Consumes a purchase by token, making a one-time product purchasable again, and reports the
     * billing code and message.
     */
    @UniJSMethod
    public void consume(JSONObject options, UniJSCallback callback) {
        // The purchaseToken is not checked; whatever string is supplied goes to consumeAsync, and
        // the token returned to the listener is ignored.
        String purchaseToken = options.getString("purchaseToken");
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        ConsumeResponseListener listener = (billingResult, s) -> callback.invoke(new JSONObject() {{
            put("code", billingResult.getResponseCode());
            put("msg", billingResult.getDebugMessage());
        }});
        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Acknowledges a purchase described by the original object and signature that the purchase
     * callbacks produced.
     */
    @UniJSMethod
    public void acknowledge(JSONObject options, UniJSCallback callback) {
        Purchase purchase;
        try {
            // The Purchase constructor throws JSONException when the JSON cannot be parsed, and
            // the catch below turns that into -100.
            purchase = new Purchase(options.getJSONObject("original").toJSONString(), options.getString("signature"));
            // Only the PURCHASED state, value 1, may be acknowledged; pending or unknown states
            // get -1 with the actual state in the message.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // When the purchase is already acknowledged, no request is sent and the callback
                // is not invoked.
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            callback.invoke(new JSONObject() {{
                                put("code", billingResult.getResponseCode());
                                put("msg", billingResult.getDebugMessage());
                            }});
                        }
                    };
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                }
            } else {
                callback.invoke(new JSONObject() {{
                    put("code", -1);
                    put("msg", "[purchaseState] is " + purchase.getPurchaseState() + ", not 1.");
                }});
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callback.invoke(new JSONObject() {{
                put("code", -100);
                put("msg", "json error");
            }});
        }

    }


    /**
     * Lists the purchases the billing client reports for skuType, which is passed straight through
     * as the product type, inapp or subs.
     */
    @UniJSMethod
    public void queryPurchases(JSONObject options, UniJSCallback callback) {
        String skuType = options.getString("skuType");
        PurchasesResponseListener listener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                JSONObject jsonData = new JSONObject();
                if (billingResult != null) {
                    // Code 0 only means a billing result arrived; the billing outcome itself sits
                    // in the nested billingResult object.
                    jsonData.put("code", 0);
                    jsonData.put("billingResult", new JSONObject() {{
                        put("code", billingResult.getResponseCode());
                        put("msg", billingResult.getDebugMessage());
                    }});
                    // purchasesList is left out, rather than sent empty, when there are no
                    // purchases.
                    if (list != null && !list.isEmpty()) {
                        jsonData.put("purchasesList", new JSONArray() {{
                            for (Purchase purchase : list) {
                                add(new JSONObject() {{
                                    put("original", JSON.parseObject(purchase.getOriginalJson()));
                                    put("signature", purchase.getSignature());
                                }});
                            }
                        }});
                    }
                } else {
                    jsonData.put("code", -1);
                    jsonData.put("msg", "暂无交易");
                }
                if (callback != null)
                    callback.invoke(jsonData);
            }
        };
        //SkuType.INAPP 或 SkuType.SUBS
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(skuType).build(), listener);
    }

    /**
     * Works like queryPurchases but returns history records, and each entry also carries its
     * token, time, product ids as skus, and quantity.
     */
    @UniJSMethod
    public void queryPurchaseHistory(JSONObject options, UniJSCallback callback) {
        String skuType = options.getString("skuType");
        PurchaseHistoryResponseListener listener = new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                JSONObject jsonData = new JSONObject();
                if (billingResult != null) {
                    jsonData.put("code", 0);
                    jsonData.put("billingResult", new JSONObject() {{
                        put("code", billingResult.getResponseCode());
                        put("msg", billingResult.getDebugMessage());
                    }});
                    if (list != null && !list.isEmpty()) {
                        jsonData.put("purchasesList", new JSONArray() {{
                            for (PurchaseHistoryRecord purchase : list) {
                                add(new JSONObject() {{
                                    put("original", JSON.parseObject(purchase.getOriginalJson()));
                                    put("purchaseToken", purchase.getPurchaseToken());
                                    put("purchaseTime", purchase.getPurchaseTime());
                                    // skus is left out when the record has no product list.
                                    if (purchase.getProducts() != null) {
                                        JSONArray skus = new JSONArray();
                                        for (String sku : purchase.getProducts()) {
                                            skus.add(sku);
                                        }
                                        put("skus", skus);
                                    }
                                    put("quantity", purchase.getQuantity());
                                    put("signature", purchase.getSignature());
                                }});
                            }
                        }});
                    }
                } else {
                    jsonData.put("code", -1);
                    jsonData.put("msg", "暂无历史交易");
                }
                if (callback != null)
                    callback.invoke(jsonData);
            }
        };

        //SkuType.INAPP 或 SkuType.SUBS
        billingClient.queryPurchaseHistoryAsync(QueryPurchaseHistoryParams.newBuilder().setProductType(skuType).build(), listener);
    }

    /**
     * Turns each ProductDetails into a plain JSON object by serializing it with fastjson and
     * parsing the result back, so the JS side receives whatever properties fastjson finds on the
     * object.
     */
    private JSONArray parseList(List<ProductDetails> productDetailsList) {
        return new JSONArray() {{
            for (ProductDetails pd : productDetailsList) {
                add(JSON.parseObject(JSON.toJSONString(pd)));
            }
        }};
    }

    @Override
    public void destroy() {
        // After destroy, pay and payAll answer -1 until querySku fills the cache again.
        productDetailsList.clear();
    }
}
