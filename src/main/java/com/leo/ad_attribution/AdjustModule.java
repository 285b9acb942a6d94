/*
 * Bridges a uni-app JavaScript front end to the Adjust attribution SDK. JS calls the exposed
 * methods, which build Adjust objects from their arguments and pass them to the static Adjust API.
 * Every exposed method except testSyncFunc first checks that the module's context is an Activity
 * and does nothing otherwise, so its callbacks never fire in that case. init creates the shared
 * AdjustConfig field that the four listener setters later modify, so init must run before any of
 * them. Results reach JS through one-shot callbacks, through callbacks kept alive for repeated
 * events, or through a named global event.
 */
package com.leo.ad_attribution;

import android.app.Activity;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustEventSuccess;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnDeviceIdsRead;
import com.adjust.sdk.OnEventTrackingFailedListener;
import com.adjust.sdk.OnEventTrackingSucceededListener;
import com.adjust.sdk.OnSessionTrackingSucceededListener;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.Map;

public class AdjustModule extends UniModule {

    private static final String APP_TOKEN = "your_app_token";

    final String TAG = "AdjustModule";
    /**
     * Assigned only by init, and only when the context is an Activity; the listener setters write
     * into this same object and therefore rely on init having run first.
     */
    private AdjustConfig config;

    @UniJSMethod(uiThread = false)
    public void init(String token, String environment) {
        //初始化
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Log.i(TAG, token);
            // The environment string is passed to Adjust unchanged; Adjust uses it to choose
            // sandbox or production tracking.
            config = new AdjustConfig(mUniSDKInstance.getContext(), token, environment);
            config.setLogLevel(LogLevel.VERBOSE);
            // onCreate starts the SDK with this config, and onResume follows at once so the SDK
            // treats the app as in the foreground and can begin a session.
            Adjust.onCreate(config);
            Adjust.onResume();
        }
        Log.i(TAG, token);
    }

    @UniJSMethod(uiThread = false)
    public void trackEvent(String eventToken, JSONObject jsonObj) {
        if (mUniSDKInstance.getContext() instanceof Activity) {
            AdjustEvent adjustEvent = new AdjustEvent(eventToken);
            Log.i(TAG, eventToken);
            Log.i(TAG, jsonObj.toString());
            //记录用户行为
            if (jsonObj.containsKey("callbackId")){
                adjustEvent.callbackId = jsonObj.getString("callbackId");
            }
            if (jsonObj.containsKey("orderId")){
                adjustEvent.orderId = jsonObj.getString("orderId");
            }
            if (jsonObj.containsKey("callbackParameters")) {
                JSONObject jsonObject = jsonObj.getJSONObject("callbackParameters");
                // Every value is stringified, so numbers and nested objects reach Adjust as text;
                // for example {"level": 3} becomes the parameter level = "3".
                for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
                    adjustEvent.addCallbackParameter(entry.getKey(), entry.getValue().toString());
                }
            }
            if (jsonObj.containsKey("partnerParams")) {
                JSONObject jsonObject = jsonObj.getJSONObject("partnerParams");
                for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
                    adjustEvent.addPartnerParameter(entry.getKey(), entry.getValue().toString());
                }
            }
            // Revenue is read from a nested object rather than a plain number:
            // {"revenue":{"revenue":1.99,"currency":"USD"}} becomes setRevenue(1.99, "USD").
            if (jsonObj.containsKey("revenue")) {
                JSONObject jsonObject = jsonObj.getJSONObject("revenue");
                adjustEvent.setRevenue(jsonObject.getFloat("revenue"), jsonObject.getString("currency"));
            }
            // Nothing is returned to JS here; success or failure of the event is reported only
            // through the tracking listeners registered further down.
            Adjust.trackEvent(adjustEvent);
        }
    }

    @UniJSMethod(uiThread = false)
    public void addSessionCallbackParameter(String token, String name) {
        //添加会话回调参数
        if (mUniSDKInstance.getContext() instanceof Activity) {
            // Adjust treats the first argument as the parameter key and the second as its value,
            // then attaches the pair to later sessions and events, whatever the argument names
            // suggest.
            Adjust.addSessionCallbackParameter(token, name);
        }
    }

    @UniJSMethod(uiThread = false)
    public void removeSessionCallbackParameter(String token) {
        //移除会话回调参数
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Adjust.removeSessionCallbackParameter(token);
        }
    }

    @UniJSMethod(uiThread = false)
    public void resetSessionCallbackParameters() {
        //重置会话回调参数
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Adjust.resetSessionCallbackParameters();
        }
    }

    @UniJSMethod(uiThread = false)
    public void getAttribution(UniJSCallback callback) {
        //获取应用渠道信息
        if (mUniSDKInstance.getContext() instanceof Activity) {
            // The attribution object is handed to the callback as is, and it can be null before
            // Adjust has received any attribution.
            callback.invoke(Adjust.getAttribution());
        }
    }

    @UniJSMethod(uiThread = false)
    public void getAdid(UniJSCallback callback) {
        //获取adid
        if (mUniSDKInstance.getContext() instanceof Activity) {
            String adid = Adjust.getAdid();
            // String.valueOf turns a null adid into the text "null", so the log call still
            // succeeds before the SDK has an adid.
            Log.i(TAG, String.valueOf(adid));
            callback.invoke(adid);
        }
    }

    @UniJSMethod(uiThread = false)
    public void getAmazonAdId(UniJSCallback callback) {
        //获取AmazonAdId
        if (mUniSDKInstance.getContext() instanceof Activity) {
            String amazonAdId = Adjust.getAmazonAdId(mUniSDKInstance.getContext());
            Log.i(TAG, String.valueOf(amazonAdId));
            callback.invoke(amazonAdId);
        }
    }

    @UniJSMethod(uiThread = false)
    public void getSdkVersion(UniJSCallback callback) {
        //获取SDK版本
        if (mUniSDKInstance.getContext() instanceof Activity) {
            String sdkVersion = Adjust.getSdkVersion();
            Log.i(TAG, sdkVersion);
            callback.invoke(sdkVersion);
        }
    }

    @UniJSMethod(uiThread = false)
    public void getGoogleAdId(UniJSCallback callback) {
        //获取GoogleAdId
        if (mUniSDKInstance.getContext() instanceof Activity) {
            // The Google ad id is read asynchronously, so this method returns before JS gets the
            // value; the callback fires later from onGoogleAdIdRead.
            Adjust.getGoogleAdId(mUniSDKInstance.getContext(), new OnDeviceIdsRead() {
                @Override
                public void onGoogleAdIdRead(String googleAdId) {
                    Log.i(TAG, String.valueOf(googleAdId));
                    callback.invoke(googleAdId);
                }
            });
        }
    }

    /**
     * 归因信息变化的监听器
     */
    @UniJSMethod(uiThread = false)
    public void setOnAttributionChangedListener(UniJSCallback callback) {
        if (mUniSDKInstance.getContext() instanceof Activity) {
            config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
                @Override
                public void onAttributionChanged(AdjustAttribution attribution) {
                    Log.i(TAG, attribution.toString());
                    // invokeAndKeepAlive keeps the JS callback registered, so it fires on every
                    // attribution change rather than only the first.
                    callback.invokeAndKeepAlive(attribution);
                }
            });
        }
    }

    /**
     * 事件跟踪失败的监听器
     */
    @UniJSMethod(uiThread = false)
    public void setOnEventTrackingFailedListener(UniJSCallback callback) {
        if (mUniSDKInstance.getContext() instanceof Activity) {
            config.setOnEventTrackingFailedListener(new OnEventTrackingFailedListener() {

                @Override
                public void onFinishedEventTrackingFailed(AdjustEventFailure eventFailure) {
                    Log.i(TAG, eventFailure.toString());
                    // The callback is kept alive, so each failed event reaches the same JS
                    // function in turn.
                    callback.invokeAndKeepAlive(eventFailure);
                }
            });
        }
    }

    /**
     * 跟踪会话成功的监听器
     */
    @UniJSMethod(uiThread = false)
    public void setOnSessionTrackingSucceededListener(UniJSCallback callback) {
        if (mUniSDKInstance.getContext() instanceof Activity) {
            config.setOnSessionTrackingSucceededListener(new OnSessionTrackingSucceededListener() {
                @Override
                public void onFinishedSessionTrackingSucceeded(AdjustSessionSuccess adjustSessionSuccess) {
                    Log.i(TAG, adjustSessionSuccess.toString());
                    // The callback is kept alive, so each successful session reaches the same JS
                    // function.
                    callback.invokeAndKeepAlive(adjustSessionSuccess);
                }
            });
        }
    }

    /**
     * 跟踪事件成功的监听器
     */
    @UniJSMethod(uiThread = false)
    public void setOnEventTrackingSucceededListener() {
        if (mUniSDKInstance.getContext() instanceof Activity) {
            // This setter takes no callback. Instead it sends a global event named
            // OnEventTrackingSucceeded with the success object under the key "data", and JS must
            // subscribe to that event name to receive it.
            config.setOnEventTrackingSucceededListener(new OnEventTrackingSucceededListener() {
                @Override
                public void onFinishedEventTrackingSucceeded(AdjustEventSuccess adjustEventSuccess) {
                    Log.i(TAG, adjustEventSuccess.toString());
                    //返回
                    Map<String, Object> data = new HashMap<>();
                    data.put("data", adjustEventSuccess);
                    /**
                     *  OnEventTrackingSucceeded触发之后就将数据返回给前端的方法，类似于通知的功能
                     */
                    mUniSDKInstance.fireGlobalEventCallback("OnEventTrackingSucceeded", data);
                }
            });
        }
    }

    @UniJSMethod(uiThread = false)
    public JSONObject testSyncFunc() {
        // Returns synchronously to JS with the fixed object {"code":"success","name":"success"};
        // it makes no SDK call and does not check the context.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code", "success");
        jsonObject.put("name", "success");
        return jsonObject;
    }
}
