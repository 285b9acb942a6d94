package com.dorrito.hqmh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: a short example host that plays the uni-app runtime's part under Robolectric. It
 * loads the modules that dcloud_uniplugins.json registers into one instance on an Activity, then
 * runs the calls file named on its command line, one call a line:
 * {@code <module> <method> <JSON array of arguments>}, or {@code settings <name> <value>} to put a
 * Settings.Secure value; lines starting with # are comments.
 */
public class ExampleHost {
    private static final String CALLS = "exampleHost.calls";

    public static void main(String[] args) {
        System.setProperty(CALLS, args[0]);
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Robolectric runs only under JUnit, so the host runs as this one JUnit method. */
    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void run() throws Exception {
            ShadowLog.stream = System.out;
            Activity activity = startActivity();
            Map<String, UniModule> modules = loadModules(new UniSDKInstance(activity,
                    (event, params) -> System.out.println("global " + event + " -> " + JSON.toJSONString(params))));
            for (String line : Files.readAllLines(Paths.get(System.getProperty(CALLS)))) {
                String[] words = line.trim().split(" ", 3);
                if (words[0].isEmpty() || words[0].startsWith("#")) {
                    continue;
                }
                if (words[0].equals("settings")) {
                    Settings.Secure.putString(activity.getContentResolver(), words[1], words[2]);
                } else {
                    call(words[0], modules.get(words[0]), words[1], JSON.parseArray(words.length > 2 ? words[2] : "[]"));
                }
                settle();
            }
            for (UniModule module : modules.values()) {
                if (module instanceof UniDestroyableModule) {
                    ((UniDestroyableModule) module).destroy();
                }
            }
        }
    }

    /** An Activity holding the permissions that the manifest declares, as a device grants them at install. */
    public static Activity startActivity() throws PackageManager.NameNotFoundException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[] permissions = activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(activity.getApplication()).grantPermissions(permissions);
        return activity;
    }

    /** Creates each module that the plugin registration names, on the given instance. */
    public static Map<String, UniModule> loadModules(UniSDKInstance instance) throws Exception {
        Context context = instance.getContext();
        JSONObject registration;
        try (InputStream in = context.getAssets().open("dcloud_uniplugins.json")) {
            registration = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        Map<String, UniModule> modules = new LinkedHashMap<>();
        for (Object plugins : registration.getJSONArray("nativePlugins")) {
            for (Object plugin : ((JSONObject) plugins).getJSONArray("plugins")) {
                JSONObject entry = (JSONObject) plugin;
                UniModule module = (UniModule) Class.forName(entry.getString("class")).getConstructor().newInstance();
                module.mUniSDKInstance = instance;
                modules.put(entry.getString("name"), module);
            }
        }
        return modules;
    }

    /** Calls a module's JS method: the arguments in order, a printing callback for each UniJSCallback. */
    static void call(String name, UniModule module, String methodName, JSONArray args) throws IllegalAccessException {
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(methodName) || !method.isAnnotationPresent(UniJSMethod.class)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            int next = 0;
            for (int i = 0; i < types.length; i++) {
                values[i] = types[i] == UniJSCallback.class ? new Callback(name + "." + methodName) : args.getObject(next++, types[i]);
            }
            try {
                Object returned = method.invoke(module, values);
                if (method.getReturnType() != void.class) {
                    System.out.println(name + "." + methodName + " = " + JSON.toJSONString(returned));
                }
            } catch (InvocationTargetException e) {
                System.out.println(name + "." + methodName + " threw " + e.getCause());
            }
            return;
        }
        System.out.println(name + "." + methodName + ": no such JS method");
    }

    /** Lets the main looper, its delayed tasks and background work settle. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** What JavaScript receives: printed, and kept for those who look. */
    public static class Callback implements UniJSCallback {
        public final List<Object> received = new ArrayList<>();
        private final String name;
        private boolean released;

        public Callback(String name) {
            this.name = name;
        }

        /** As in the runtime, the JavaScript function is released after it: later calls are lost. */
        @Override
        public void invoke(Object data) {
            invokeAndKeepAlive(data);
            released = true;
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            if (!released) {
                received.add(data);
                System.out.println(name + " -> " + JSON.toJSONString(data));
            }
        }
    }
}
