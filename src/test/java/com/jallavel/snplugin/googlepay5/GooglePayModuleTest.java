/*
 * Tests GooglePayModule as the uni-app runtime would drive it: each test loads the module through
 * ExampleHost from the plugin registration, calls its JS methods with fastjson options and
 * recording Callbacks, and checks what those callbacks received. The billing client here answers
 * through the main looper, so answers arrive only once settle() has run the looper; where a test
 * asserts without settling, the module must have answered synchronously. lastFlow() reads what the
 * billing client logged for a launched flow, which is how the tests see the parameters the module
 * built. Every flow is answered as canceled, so pay and payAll end with code 1 unless a test feeds
 * the purchase listener itself.
 */
package com.jallavel.snplugin.googlepay5;

import static com.dorrito.hqmh.ExampleHost.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.dorrito.hqmh.ExampleHost;
import com.dorrito.hqmh.ExampleHost.Callback;

import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GooglePayModuleTest {
    private GooglePayModule module;

    @Before
    public void loadModule() throws Exception {
        // loadModules creates every module in dcloud_uniplugins.json on one instance and this
        // keeps only the one registered as "GooglePay"; the instance gets null as its global-event
        // listener.
        module = (GooglePayModule) ExampleHost.loadModules(new UniSDKInstance(ExampleHost.startActivity(), null)).get("GooglePay");
    }

    private static JSONObject options(String json) {
        return JSON.parseObject(json);
    }

    /**
     * Throws if the callback received nothing, and the cast fails if the latest answer is not a
     * JSONObject.
     */
    private static JSONObject last(Callback callback) {
        return (JSONObject) callback.received.get(callback.received.size() - 1);
    }

    /**
     * querySku is called while the billing client is still CONNECTING, because the connection only
     * completes when settle() runs the posted task, so the tests using this rely on the module
     * accepting a query before init has been answered.
     */
    private void initAndQuery(String skus) throws InterruptedException {
        module.init(options("{}"), new Callback("init"));
        module.querySku(options(skus), new Callback("querySku"));
        settle();
    }

    /**
     * Settles before returning, so the posted purchase update (always a cancel here) has already
     * reached the callback.
     */
    private Callback pay(String json) throws InterruptedException {
        Callback callback = new Callback("pay");
        module.pay(options(json), callback);
        settle();
        return callback;
    }

    @Test
    public void initConnectsAndReconnectsAfterEveryDisconnectOnlyWhenAsked() throws InterruptedException {
        Callback state = new Callback("getConnectionState");
        module.getConnectionState(state);
        assertEquals("{\"msg\":\"not init\",\"code\":-1}", JSON.toJSONString(state.received.get(0)));

        Callback manual = new Callback("init");
        module.init(options("{}"), manual);
        settle();
        assertEquals(0, last(manual).getIntValue("code"));
        // Simulates the service dropping by calling the module's state listener directly; with no
        // autoReconnect the init callback gets a second answer with code -1 and nothing more.
        module.billingClientStateListener.onBillingServiceDisconnected();
        settle();
        assertEquals(2, manual.received.size());
        assertEquals(-1, last(manual).getIntValue("code"));

        Callback auto = new Callback("init");
        module.init(options("{\"autoReconnect\":true}"), auto);
        settle();
        module.billingClientStateListener.onBillingServiceDisconnected();
        settle();
        // With autoReconnect the same callback sees connect (0), disconnect (-1) and the automatic
        // reconnect (0), in that order.
        assertEquals("[0,-1,0]", JSON.toJSONString(auto.received.stream().map(r -> ((JSONObject) r).get("code")).toArray()));
        // reconnect() adds a fourth answer to the latest init's callback, while the first init's
        // callback stays at two, so events after the second init reach only the newest callback.
        module.reconnect();
        settle();
        assertEquals(4, auto.received.size());
        assertEquals(2, manual.received.size());

        Callback connected = new Callback("getConnectionState");
        module.getConnectionState(connected);
        // State 2 is CONNECTED in the client's numbering.
        assertEquals(2, last(connected).getIntValue("state"));
    }

    @Test
    public void querySkuQueriesInappBeforeSubsAndNothingWithoutEither() throws InterruptedException {
        module.init(options("{}"), new Callback("init"));
        Callback both = new Callback("querySku");
        // Three queries are issued before one settle; each callback is checked only through its
        // latest answer.
        module.querySku(options("{\"inapp\":[\"coins_100\",\"coins_500\"],\"subs\":[\"vip\"]}"), both);
        Callback subs = new Callback("querySku");
        module.querySku(options("{\"subs\":[\"vip\"]}"), subs);
        Callback none = new Callback("querySku");
        module.querySku(options("{}"), none);
        settle();
        assertEquals("inapp", last(both).getString("type"));
        assertEquals("[\"coins_100\",\"coins_500\"]", JSON.toJSONString(last(both).getJSONArray("list").stream().map(p -> ((JSONObject) p).getString("productId")).toArray()));
        assertEquals("subs", last(subs).getString("type"));
        assertEquals("vip", last(subs).getJSONArray("list").getJSONObject(0).getString("productId"));
        // With neither list, the answer is still code 0, with an empty type and an empty list.
        assertEquals(0, last(none).getIntValue("code"));
        assertEquals("", last(none).getString("type"));
        assertTrue(last(none).getJSONArray("list").isEmpty());
    }

    @Test
    public void payNeedsAQueriedProductAndAnswersOnceThroughThePurchaseListener() throws InterruptedException {
        initAndQuery("{\"subs\":[\"vip\"]}");
        // An empty productId gives code -100, and an id that was never queried gives the message
        // asking for querySku.
        assertEquals(-100, last(pay("{\"productId\":\"\"}")).getIntValue("code"));
        assertEquals("productId not found,please querySku.", last(pay("{\"productId\":\"gold\"}")).getString("msg"));

        // vip was queried, so the flow launches and the client's cancel arrives as exactly one
        // answer with code 1 (USER_CANCELED).
        Callback canceled = pay("{\"productId\":\"vip\"}");
        assertEquals(1, canceled.received.size());
        assertEquals(1, last(canceled).getIntValue("code"));

        // Worked case: replacementMode 2 is passed as given, and the update params the module
        // builds also carry prorationMode 5; the old token and external id appear unchanged.
        pay("{\"productId\":\"vip\",\"oldPurchaseToken\":\"old-1\",\"externalTransactionId\":\"ext-2\",\"replacementMode\":2}");
        assertTrue(lastFlow().endsWith("oldPurchaseToken=old-1 originalExternalTransactionId=ext-2 prorationMode=5 replacementMode=2"));
    }

    @Test
    public void payAllSetsOnlyTheAccountAndProfileIdsGiven() throws InterruptedException {
        initAndQuery("{\"inapp\":[\"coins_100\"]}");
        Callback callback = new Callback("payAll");
        module.payAll(options("{\"productId\":\"coins_100\",\"accountId\":\"a-1\",\"profileId\":\"p-2\"}"), callback);
        settle();
        // The flow launched and was canceled, hence code 1.
        assertEquals(1, last(callback).getIntValue("code"));
        // An in-app product has no offer token, so the log shows offerToken=null.
        assertTrue(lastFlow().endsWith("productId=coins_100 offerToken=null accountId=a-1 profileId=p-2"));

        // No settle is needed because launchBillingFlow logs synchronously; an empty accountId and
        // a missing profileId both reach the flow as null.
        module.payAll(options("{\"productId\":\"coins_100\",\"accountId\":\"\"}"), new Callback("payAll"));
        assertTrue(lastFlow().endsWith("accountId=null profileId=null"));

        Callback missing = new Callback("payAll");
        // An unqueried id is refused with -1 synchronously, before any settle.
        module.payAll(options("{\"productId\":\"coins_999\"}"), missing);
        assertEquals(-1, last(missing).getIntValue("code"));
    }

    /**
     * The billing client logs each launched flow under this tag, and ShadowLog keeps those logs
     * for the current test; fails if no flow was launched.
     */
    private static String lastFlow() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BillingClient");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void aPaidPurchaseReachesThePayCallbackOnce() throws Exception {
        initAndQuery("{\"inapp\":[\"coins_100\"]}");
        // The listener is private, so it is read by reflection to deliver purchases the client
        // never produces.
        Field field = GooglePayModule.class.getDeclaredField("purchasesUpdatedListener");
        field.setAccessible(true);
        PurchasesUpdatedListener listener = (PurchasesUpdatedListener) field.get(module);
        Callback callback = new Callback("pay");
        // pay is not settled here, so the two OK updates below are delivered before the client's
        // posted cancel runs.
        module.pay(options("{\"productId\":\"coins_100\"}"), callback);

        Purchase purchase = new Purchase("{\"purchaseToken\":\"tok-1\",\"purchaseState\":1}", "sig-1");
        listener.onPurchasesUpdated(new BillingResult(0, ""), Collections.singletonList(purchase));
        listener.onPurchasesUpdated(new BillingResult(0, ""), Collections.singletonList(purchase));
        settle();
        // Two OK updates and the posted cancel still leave exactly one answer, the first OK one.
        assertEquals(1, callback.received.size());
        JSONObject paid = last(callback);
        assertEquals(0, paid.getIntValue("code"));
        // The answer exposes the purchase's JSON under original and its signature beside it.
        assertEquals("tok-1", paid.getJSONArray("data").getJSONObject(0).getJSONObject("original").getString("purchaseToken"));
        assertEquals("sig-1", paid.getJSONArray("data").getJSONObject(0).getString("signature"));
    }

    @Test
    public void consumeAndAcknowledgeFindNothingOwned() throws InterruptedException {
        module.init(options("{}"), new Callback("init"));
        Callback consume = new Callback("consume");
        module.consume(options("{\"purchaseToken\":\"tok-1\"}"), consume);
        Callback purchased = new Callback("acknowledge");
        // A purchaseState of 1 passes the module's check and reaches the client, which reports
        // ITEM_NOT_OWNED (8) with the token in the message.
        module.acknowledge(options("{\"original\":{\"purchaseState\":1,\"purchaseToken\":\"tok-2\"},\"signature\":\"s\"}"), purchased);
        Callback pending = new Callback("acknowledge");
        module.acknowledge(options("{\"original\":{\"purchaseState\":2,\"purchaseToken\":\"tok-3\"},\"signature\":\"s\"}"), pending);
        settle();
        assertEquals(8, last(consume).getIntValue("code"));
        assertTrue(last(consume).getString("msg").contains("tok-1"));
        assertEquals(8, last(purchased).getIntValue("code"));
        assertTrue(last(purchased).getString("msg").contains("tok-2"));
        // A purchaseState of 2 is refused by the module with -1 and a message naming the state.
        assertEquals(-1, last(pending).getIntValue("code"));
        assertEquals("[purchaseState] is 2, not 1.", last(pending).getString("msg"));
    }

    @Test
    public void queryPurchasesAndHistoryAnswerWithTheBillingResult() throws InterruptedException {
        module.init(options("{}"), new Callback("init"));
        Callback purchases = new Callback("queryPurchases");
        module.queryPurchases(options("{\"skuType\":\"inapp\"}"), purchases);
        Callback history = new Callback("queryPurchaseHistory");
        module.queryPurchaseHistory(options("{\"skuType\":\"subs\"}"), history);
        settle();
        for (Callback callback : new Callback[]{purchases, history}) {
            assertEquals(0, last(callback).getIntValue("code"));
            assertEquals(0, last(callback).getJSONObject("billingResult").getIntValue("code"));
            // The client returns empty lists, and the answers carry no purchasesList key at all.
            assertFalse(last(callback).containsKey("purchasesList"));
        }
    }

    @Test
    public void destroyDropsTheQueriedProducts() throws InterruptedException {
        initAndQuery("{\"inapp\":[\"coins_100\"]}");
        // After destroy, paying for a product queried before fails with -1, so the queried
        // products are gone.
        module.destroy();
        assertEquals(-1, last(pay("{\"productId\":\"coins_100\"}")).getIntValue("code"));
    }
}
