// Stand-in for the uni-app runtime: the page instance behind UniModule.mUniSDKInstance.
package io.dcloud.feature.uniapp.common;

import android.content.Context;

import java.util.Map;

public class UniSDKInstance {
    /** The JavaScript side that receives global events. */
    public interface GlobalEventListener {
        void onGlobalEvent(String eventName, Map<String, Object> params);
    }

    private final Context context;
    private final GlobalEventListener globalEventListener;

    public UniSDKInstance(Context context, GlobalEventListener globalEventListener) {
        this.context = context;
        this.globalEventListener = globalEventListener;
    }

    public Context getContext() {
        return context;
    }

    /** Hands a global event to every JavaScript listener of that name. */
    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        globalEventListener.onGlobalEvent(eventName, params);
    }
}
