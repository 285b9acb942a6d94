/*
 * Tests AdjustModule against the Adjust SDK inside Robolectric: each test gets a new Activity, a
 * module loaded through ExampleHost whose global events are recorded in globalEvents, and an SDK
 * torn down by test options. capturePackages replaces the SDK's package handler through
 * AdjustFactory so the packages it would send are collected in sent instead, and must be called
 * before init to take effect. Tests then call the module's JS methods, settle the main looper and
 * background work, and check the queued packages, the Callbacks' received data or the global
 * events. Listener tests read the module's private AdjustConfig to fire the SDK's callbacks
 * directly.
 */
package com.leo.ad_attribution;

import static com.dorrito.hqmh.ExampleHost.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import com.adjust.sdk.ActivityKind;
import com.adjust.sdk.ActivityPackage;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustEventSuccess;
import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.AdjustTestOptions;
import com.adjust.sdk.IActivityHandler;
import com.adjust.sdk.IPackageHandler;
import com.adjust.sdk.SessionParameters;
import com.adjust.sdk.network.IActivityPackageSender;
import com.alibaba.fastjson.JSON;
import com.dorrito.hqmh.ExampleHost;
import com.dorrito.hqmh.ExampleHost.Callback;

import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdjustModuleTest {
    /**
     * Packages in the order the SDK queued them; after init the first is the session package.
     */
    private final List<ActivityPackage> sent = new ArrayList<>();
    /**
     * Each entry is the event name and params given to the instance's global-event listener.
     */
    private final List<Object[]> globalEvents = new ArrayList<>();
    private Activity activity;
    private AdjustModule module;

    /** Adjust keeps one SDK per process: each test starts from a torn-down one, on its own Activity. */
    @Before
    public void loadModule() throws Exception {
        activity = ExampleHost.startActivity();
        module = load(activity);
        AdjustTestOptions teardown = new AdjustTestOptions();
        teardown.teardown = true;
        teardown.context = activity;
        Adjust.setTestOptions(teardown);
    }

    /**
     * Any Context can be given; the last test passes the Application to cover the case without an
     * Activity.
     */
    private AdjustModule load(Context context) throws Exception {
        return (AdjustModule) ExampleHost.loadModules(new UniSDKInstance(context,
                (event, params) -> globalEvents.add(new Object[]{event, params}))).get("Adjust");
    }

    /** The packages the SDK queues for Adjust's server, which can't be reached from here. */
    private void capturePackages() {
        AdjustFactory.setPackageHandler(new IPackageHandler() {
            public void init(IActivityHandler handler, Context context, boolean startsSending, IActivityPackageSender sender) {
            }

            // Only addPackage records anything; the other methods are empty, so nothing is sent or
            // retried.
            public void addPackage(ActivityPackage activityPackage) {
                sent.add(activityPackage);
            }

            public void sendFirstPackage() {
            }

            public void pauseSending() {
            }

            public void resumeSending() {
            }

            public void updatePackages(SessionParameters sessionParameters) {
            }

            public void flush() {
            }

            public void teardown() {
            }
        });
    }

    /**
     * Fails the test if the latest queued package is not an event, for example when only the
     * session was queued.
     */
    private Map<String, String> lastEvent() {
        ActivityPackage event = sent.get(sent.size() - 1);
        assertEquals(ActivityKind.EVENT, event.getActivityKind());
        return event.getParameters();
    }

    @Test
    public void initStartsTheSdkInTheGivenEnvironment() throws InterruptedException {
        capturePackages();
        module.init("abcdefghijkl", "sandbox");
        settle();
        assertTrue(Adjust.isEnabled());
        Map<String, String> session = sent.get(0).getParameters();
        assertEquals("abcdefghijkl", session.get("app_token"));
        assertEquals("sandbox", session.get("environment"));
        // startActivity granted the manifest's permissions, so the SDK should log no missing
        // permission.
        assertFalse(ShadowLog.getLogsForTag("Adjust").stream().anyMatch(log -> log.msg.contains("Missing permission")));
    }

    @Test
    public void trackEventSendsEveryGivenValue() throws InterruptedException {
        capturePackages();
        module.init("abcdefghijkl", "sandbox");
        // One event carries every option: callbackId, orderId as a deduplication id, callback and
        // partner parameters, and revenue with currency.
        module.trackEvent("ev1234", JSON.parseObject("{\"callbackId\":\"cb-9\",\"orderId\":\"ord-5\",\"callbackParameters\":{\"level\":3},"
                + "\"partnerParams\":{\"source\":\"mail\"},\"revenue\":{\"revenue\":1.99,\"currency\":\"USD\"}}"));
        settle();
        Map<String, String> event = lastEvent();
        assertEquals("ev1234", event.get("event_token"));
        assertEquals("cb-9", event.get("event_callback_id"));
        assertEquals("ord-5", event.get("deduplication_id"));
        // Worked case: the number 3 in callbackParameters arrives as the string "3".
        assertEquals("{\"level\":\"3\"}", event.get("callback_params"));
        assertEquals("{\"source\":\"mail\"}", event.get("partner_params"));
        // Revenue 1.99 is sent formatted with five decimals, as "1.99000".
        assertEquals("1.99000", event.get("revenue"));
        assertEquals("USD", event.get("currency"));
    }

    @Test
    public void sessionCallbackParametersGoWithLaterEvents() throws InterruptedException {
        capturePackages();
        module.init("abcdefghijkl", "sandbox");
        module.addSessionCallbackParameter("user", "u-77");
        module.addSessionCallbackParameter("tmp", "x");
        // tmp is added and then removed, so only user remains in later events.
        module.removeSessionCallbackParameter("tmp");
        module.trackEvent("ev1234", JSON.parseObject("{}"));
        settle();
        assertEquals("{\"user\":\"u-77\"}", lastEvent().get("callback_params"));

        module.resetSessionCallbackParameters();
        module.trackEvent("ev1234", JSON.parseObject("{}"));
        settle();
        // After reset, the event has no callback_params entry at all, not an empty object.
        assertNull(lastEvent().get("callback_params"));
    }

    @Test
    public void gettersHandTheSdksValuesToTheCallback() throws InterruptedException {
        // Put before init so the SDK reads this value as the Amazon advertising id.
        Settings.Secure.putString(activity.getContentResolver(), "advertising_id", "amz-4242");
        module.init("abcdefghijkl", "sandbox");
        Callback version = new Callback("getSdkVersion");
        module.getSdkVersion(version);
        Callback amazon = new Callback("getAmazonAdId");
        module.getAmazonAdId(amazon);
        Callback google = new Callback("getGoogleAdId");
        module.getGoogleAdId(google);
        Callback adid = new Callback("getAdid");
        module.getAdid(adid);
        Callback attribution = new Callback("getAttribution");
        module.getAttribution(attribution);
        settle();
        // Exact version string, so it changes whenever the SDK version does.
        assertEquals("[\"android4.32.0\"]", JSON.toJSONString(version.received));
        assertEquals("[\"amz-4242\"]", JSON.toJSONString(amazon.received));
        // These values depend on the SDK's state, so only the single answer is checked.
        assertEquals(1, google.received.size());
        assertEquals(1, adid.received.size());
        assertEquals(1, attribution.received.size());
    }

    @Test
    public void theSdksLaterAnswersReachTheCallbacksAndTheGlobalEvent() throws Exception {
        module.init("abcdefghijkl", "sandbox");
        Callback attribution = new Callback("setOnAttributionChangedListener");
        module.setOnAttributionChangedListener(attribution);
        Callback failure = new Callback("setOnEventTrackingFailedListener");
        module.setOnEventTrackingFailedListener(failure);
        Callback session = new Callback("setOnSessionTrackingSucceededListener");
        module.setOnSessionTrackingSucceededListener(session);
        module.setOnEventTrackingSucceededListener();

        // The config is private; reading it lets the test fire the SDK's listeners without a
        // server.
        Field field = AdjustModule.class.getDeclaredField("config");
        field.setAccessible(true);
        AdjustConfig config = (AdjustConfig) field.get(module);
        AdjustAttribution changed = new AdjustAttribution();
        AdjustEventFailure failed = new AdjustEventFailure();
        AdjustSessionSuccess tracked = new AdjustSessionSuccess();
        // Each listener fires twice and each callback records both, so the module answers through
        // invokeAndKeepAlive; Callback.invoke would drop the second.
        for (int time = 0; time < 2; time++) {
            config.onAttributionChangedListener.onAttributionChanged(changed);
            config.onEventTrackingFailedListener.onFinishedEventTrackingFailed(failed);
            config.onSessionTrackingSucceededListener.onFinishedSessionTrackingSucceeded(tracked);
        }
        AdjustEventSuccess succeeded = new AdjustEventSuccess();
        // Event success is not answered through a callback but sent as a global event.
        config.onEventTrackingSucceededListener.onFinishedEventTrackingSucceeded(succeeded);

        assertEquals(List.of(changed, changed), attribution.received);
        assertEquals(List.of(failed, failed), failure.received);
        assertEquals(List.of(tracked, tracked), session.received);
        assertEquals("OnEventTrackingSucceeded", globalEvents.get(0)[0]);
        // The params map holds the same success object under data.
        assertSame(succeeded, ((Map<?, ?>) globalEvents.get(0)[1]).get("data"));
    }

    @Test
    public void testSyncFuncAnswersAtOnce() {
        // Answered synchronously as a return value; the exact JSON string is compared.
        assertEquals("{\"code\":\"success\",\"name\":\"success\"}", module.testSyncFunc().toJSONString());
    }

    @Test
    public void withoutAnActivityNothingIsDoneOrAnswered() throws Exception {
        // Without an Activity every call below does nothing: no callback answer and no queued
        // package, even for trackEvent with null options.
        AdjustModule outside = load(RuntimeEnvironment.getApplication());
        Callback callback = new Callback("outside");
        capturePackages();
        outside.init("abcdefghijkl", "sandbox");
        outside.trackEvent("ev1234", null);
        outside.addSessionCallbackParameter("user", "u-77");
        outside.removeSessionCallbackParameter("user");
        outside.resetSessionCallbackParameters();
        outside.getAttribution(callback);
        outside.getAdid(callback);
        outside.getAmazonAdId(callback);
        outside.getGoogleAdId(callback);
        outside.getSdkVersion(callback);
        outside.setOnAttributionChangedListener(callback);
        outside.setOnEventTrackingFailedListener(callback);
        outside.setOnSessionTrackingSucceededListener(callback);
        outside.setOnEventTrackingSucceededListener();
        settle();
        assertTrue(callback.received.isEmpty());
        assertTrue(sent.isEmpty());
    }
}
